package com.lorrato.magiclamp.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickerViewTest {
	private PickerView picker;
	private final List<String> selected = new ArrayList<String>();

	@Before
	public void setUp() {
		picker = new PickerView(RuntimeEnvironment.getApplication(), null);
		picker.layout(0, 0, 100, 500);// five rows of 100 px
		List<String> data = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			data.add(String.valueOf(i));
		}
		picker.setData(data);
		picker.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				selected.add(text);
			}
		});
	}

	private void drag(float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		picker.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		picker.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, toY, 0));
		picker.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	@Test
	public void setDataSelectsTheMiddleItem() {
		drag(250, 250);
		assertEquals(Arrays.asList("5"), selected);
	}

	@Test
	public void dragSettlesOnTheNearestItemAndReportsIt() {
		picker.setSelected(3);
		drag(250, 90);// 1.6 rows up: two items on
		drag(250, 280);// 0.3 row down: stays
		assertEquals(Arrays.asList("5", "5"), selected);
	}

	@Test
	public void dragWrapsRoundTheEnds() {
		picker.setSelected(0);
		drag(250, 350);// one row down brings in the item above the first: the last
		assertEquals(Arrays.asList("9"), selected);
	}
}
