package com.lorrato.magiclamp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker drawn on a canvas: the selected item in the middle, two neighbours above and
 * two below, the list wrapping round at both ends. Dragging moves the items with the finger; when
 * the finger lifts the picker settles on the item nearest the middle, selects it and tells the
 * listener.
 */
public class PickerView extends View {
	//可见的行数：选中项和上下各两项
	private static final int VISIBLE_ROWS = 5;

	private List<String> mDataList = new ArrayList<String>();
	//选中项的下标
	private int mCurrentSelected;
	//手指拖动的偏移（像素），向下为正，始终在半行之内
	private float mMoveLen;
	private float mLastDownY;
	private Paint mPaint;
	private onSelectListener mSelectListener;

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Align.CENTER);
		mPaint.setColor(Color.WHITE);
	}

	public void setOnSelectListener(onSelectListener listener) {
		mSelectListener = listener;
	}

	/**
	 * Sets the items and selects the middle one. The listener is not told.
	 */
	public void setData(List<String> datas) {
		mDataList = datas;
		mCurrentSelected = datas.size() / 2;
		mMoveLen = 0;
		invalidate();
	}

	/**
	 * Selects the item at this index. The listener is not told.
	 */
	public void setSelected(int selected) {
		mCurrentSelected = selected;
		mMoveLen = 0;
		invalidate();
	}

	private float itemHeight() {
		return getHeight() / (float) VISIBLE_ROWS;
	}

	//下标为index的项（首尾相接）
	private String itemAt(int index) {
		int size = mDataList.size();
		return mDataList.get(((index % size) + size) % size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDataList.isEmpty()) {
			return;
		}
		float itemHeight = itemHeight();
		float centerY = getHeight() / 2f;
		float x = getWidth() / 2f;
		for (int i = -VISIBLE_ROWS / 2; i <= VISIBLE_ROWS / 2; i++) {
			float y = centerY + i * itemHeight + mMoveLen;
			// Items shrink and fade with their distance from the middle.
			float scale = 1 - Math.min(1f, Math.abs(y - centerY) / (centerY + itemHeight / 2));
			mPaint.setTextSize(itemHeight * (0.3f + 0.35f * scale));
			mPaint.setAlpha((int) (60 + 195 * scale));
			FontMetrics fm = mPaint.getFontMetrics();
			float baseline = y - (fm.ascent + fm.descent) / 2;
			canvas.drawText(itemAt(mCurrentSelected + i), x, baseline, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDataList.isEmpty()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mMoveLen += event.getY() - mLastDownY;
			mLastDownY = event.getY();
			// Once the drag passes half a row the next item takes the middle: dragging down brings
			// in the item above, dragging up the item below.
			float itemHeight = itemHeight();
			int size = mDataList.size();
			while (mMoveLen > itemHeight / 2) {
				mCurrentSelected = (mCurrentSelected - 1 + size) % size;
				mMoveLen -= itemHeight;
			}
			while (mMoveLen < -itemHeight / 2) {
				mCurrentSelected = (mCurrentSelected + 1) % size;
				mMoveLen += itemHeight;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Settle on the item nearest the middle, which is already the selected one.
			mMoveLen = 0;
			if (mSelectListener != null) {
				mSelectListener.onSelect(itemAt(mCurrentSelected));
			}
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	public interface onSelectListener {
		void onSelect(String text);
	}
}
