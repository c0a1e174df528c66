/*
 * Draws a bar filled from the left over current/total of the width; setCurrentCount stores both
 * numbers and invalidates so onDraw repaints.
 */
package com.lorrato.magiclamp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress bar: fills current/total of its width with colour, from the left.
 */
public class FillColorView extends View {
	private int current;
	private int total;
	private Paint paint;

	public FillColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF3FD1B9);
	}

	public void setCurrentCount(int current, int total) {
		this.current = current;
		this.total = total;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A total of zero or less draws nothing, which also keeps the division below from dividing
		// by zero.
		if (total <= 0) {
			return;
		}
		// Clamped to 0..1: 150 of 100 fills the full width, -5 fills none.
		float share = Math.max(0f, Math.min(1f, current / (float) total));
		canvas.drawRect(0, 0, getWidth() * share, getHeight(), paint);
	}
}
