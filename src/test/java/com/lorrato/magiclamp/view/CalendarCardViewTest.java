/*
 * Drives one calendar card laid out as 100 x 100 cells and records what it reports to its
 * listener. Each test starts from the current month, because creating a card resets the shared
 * month. Paging, taps on cells and the green dots for days in CommonUtil.gpList are each checked
 * against fixed dates.
 */
package com.lorrato.magiclamp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.lorrato.magiclamp.domain.CustomDate;
import com.lorrato.magiclamp.domain.GreenPoint;
import com.lorrato.magiclamp.utils.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarCardViewTest {
	/**
	 * One "year-month" entry for each changeDate call; clicked holds one "year-month-day" entry
	 * for each tapped day.
	 */
	private final List<String> changed = new ArrayList<String>();
	private final List<String> clicked = new ArrayList<String>();
	private CalendarCardView card;
	private int year, month;

	@Before
	public void setUp() {
		Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR);
		month = now.get(Calendar.MONTH) + 1;
		card = new CalendarCardView(RuntimeEnvironment.getApplication(),
				new CalendarCardView.OnCellClickListener() {
					@Override
					public void clickDate(CustomDate date) {
						clicked.add(date.year + "-" + date.month + "-" + date.day);
					}

					@Override
					public void changeDate(CustomDate date) {
						changed.add(date.year + "-" + date.month);
					}
				});
		// The first non-zero size makes the card report its month once. 700/7 and 600/6 give cells
		// of 100 x 100.
		card.layout(0, 0, 700, 600);// cells of 100 x 100
	}

	@After
	public void tearDown() {
		CommonUtil.gpList.clear();
	}

	// Pages back from the current month to September 2024, whose 1st is a Sunday (top left cell).
	private void showSeptember2024() {
		// This counts the months between now and September 2024. For January 2025 it gives
		// 2025*12+1 - (2024*12+9) = 4 slides.
		for (int i = year * 12 + month - (2024 * 12 + 9); i > 0; i--) {
			card.leftSlide();
		}
	}

	private void tap(float x, float y) {
		card.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		card.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void startsOnTheCurrentMonthAndSlidesAcrossTheYear() {
		// Sliding back `month` times always reaches December of last year. For March: Feb, Jan,
		// Dec; the rightSlide then gives January.
		for (int i = 0; i < month; i++) {
			card.leftSlide();
		}
		card.rightSlide();
		int n = changed.size();
		assertEquals(year + "-" + month, changed.get(0));// reported on first layout
		assertEquals(Arrays.asList((year - 1) + "-12", year + "-1"), changed.subList(n - 2, n));
	}

	@Test
	public void tapOnADayCellGivesThatDate() {
		showSeptember2024();
		// The 1st falls in column 0, so the cell at row 2, column 0 holds day 2*7+0+1 = 15. The
		// cell at row 5, column 6 would be day 42, which is more than 30, so it is blank and
		// reports nothing.
		tap(50, 250);// row 2, column 0: the 15th
		tap(650, 550);// row 5, column 6: past the 30th, blank
		assertEquals(Arrays.asList("2024-9-15"), clicked);
	}

	@Test
	public void daysWithAReportAreMarked() {
		showSeptember2024();
		GreenPoint gp = new GreenPoint();
		gp.reportID = "1";
		gp.upLoadDate = "2024-09-05";
		CommonUtil.gpList.add(gp);
		// isMarked zero-pads the day, so day 5 gives "2024-09-05" and matches this upLoadDate.
		assertTrue(card.isMarked(5));
		assertFalse(card.isMarked(6));
	}
}
