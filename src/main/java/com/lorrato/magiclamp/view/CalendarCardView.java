package com.lorrato.magiclamp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lorrato.magiclamp.domain.CustomDate;
import com.lorrato.magiclamp.domain.GreenPoint;
import com.lorrato.magiclamp.utils.CommonUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * One month of days in a grid of 6 rows by 7 columns, weeks starting on Sunday. Days with an
 * uploaded sleep report (CommonUtil.gpList) get a green dot. A tap on a day reports that date.
 * <p>
 * The cards of the calendar pager page through one shared month: the card that slides into view
 * moves it one month back (leftSlide) or on (rightSlide) and shows it. Creating a card resets the
 * shared month to the current one.
 */
public class CalendarCardView extends View {
	private static final int ROWS = 6;
	private static final int COLS = 7;

	//所有卡片共用的当前月份
	private static CustomDate sShowMonth;
	//本卡片显示的月份
	private CustomDate mShowDate;
	private OnCellClickListener mCellClickListener;
	//是否已经报告过初始月份
	private boolean mReported;
	private float mDownX, mDownY;
	private int mTouchSlop;
	private Paint mTextPaint;
	private Paint mPointPaint;

	public CalendarCardView(Context context, OnCellClickListener listener) {
		super(context);
		mCellClickListener = listener;
		Calendar c = Calendar.getInstance();
		sShowMonth = new CustomDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 1);
		mShowDate = new CustomDate(sShowMonth.year, sShowMonth.month, 1);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Align.CENTER);
		mTextPaint.setColor(Color.WHITE);
		mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPointPaint.setColor(0xFF3FD13F);
	}

	/** 显示上一个月 */
	public void leftSlide() {
		moveMonth(-1);
	}

	/** 显示下一个月 */
	public void rightSlide() {
		moveMonth(1);
	}

	private void moveMonth(int step) {
		int months = sShowMonth.year * 12 + sShowMonth.month - 1 + step;
		sShowMonth = new CustomDate(months / 12, months % 12 + 1, 1);
		mShowDate = new CustomDate(sShowMonth.year, sShowMonth.month, 1);
		mCellClickListener.changeDate(mShowDate);
		invalidate();
	}

	//本月1号是星期几，星期日为0
	private int firstWeekday() {
		return new GregorianCalendar(mShowDate.year, mShowDate.month - 1, 1)
				.get(Calendar.DAY_OF_WEEK) - 1;
	}

	private int daysInMonth() {
		return new GregorianCalendar(mShowDate.year, mShowDate.month - 1, 1)
				.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The day shown in the cell under this point, or 0 for a blank cell or a point outside.
	 */
	private int dayAt(float x, float y) {
		if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
			return 0;
		}
		int col = (int) (x / (getWidth() / (float) COLS));
		int row = (int) (y / (getHeight() / (float) ROWS));
		int day = row * COLS + col - firstWeekday() + 1;
		return day >= 1 && day <= daysInMonth() ? day : 0;
	}

	/**
	 * Whether this day of the shown month has an uploaded report ("yyyy-MM-dd" in gpList).
	 */
	boolean isMarked(int day) {
		String date = String.format(Locale.US, "%04d-%02d-%02d", mShowDate.year,
				mShowDate.month, day);
		for (GreenPoint gp : CommonUtil.gpList) {
			if (date.equals(gp.upLoadDate)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first measured size means the card is about to show: report its month once.
		if (!mReported && w > 0 && h > 0) {
			mReported = true;
			mCellClickListener.changeDate(mShowDate);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellWidth = getWidth() / (float) COLS;
		float cellHeight = getHeight() / (float) ROWS;
		mTextPaint.setTextSize(Math.min(cellWidth, cellHeight) / 3);
		FontMetrics fm = mTextPaint.getFontMetrics();
		int first = firstWeekday();
		int days = daysInMonth();
		for (int day = 1; day <= days; day++) {
			int index = first + day - 1;
			float cx = (index % COLS + 0.5f) * cellWidth;
			float cy = (index / COLS + 0.5f) * cellHeight;
			canvas.drawText(String.valueOf(day), cx, cy - (fm.ascent + fm.descent) / 2,
					mTextPaint);
			if (isMarked(day)) {
				canvas.drawCircle(cx, cy + cellHeight * 0.3f, cellHeight / 14, mPointPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Only a tap counts; a drag belongs to the pager.
			if (Math.abs(event.getX() - mDownX) < mTouchSlop
					&& Math.abs(event.getY() - mDownY) < mTouchSlop) {
				int day = dayAt(mDownX, mDownY);
				if (day > 0) {
					mCellClickListener.clickDate(
							new CustomDate(mShowDate.year, mShowDate.month, day));
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	public interface OnCellClickListener {
		/** 点击了某一天 */
		void clickDate(CustomDate date);

		/** 显示的月份改变了 */
		void changeDate(CustomDate date);
	}
}
