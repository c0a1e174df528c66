package com.lorrato.magiclamp.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Pages through a few views over and over: position p shows views[p % length]. The count is
 * large enough that position 498 is the middle, so the pager can go far both ways.
 */
public class CalendarViewAdapter<V extends View> extends PagerAdapter {

	private V[] views;

	public CalendarViewAdapter(V[] views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return 997;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		V view = views[position % views.length];
		// The same view serves several positions; take it off the page it showed before.
		ViewParent parent = view.getParent();
		if (parent != null) {
			((ViewGroup) parent).removeView(view);
		}
		container.addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The views are reused: instantiateItem moves them, so nothing is removed here.
	}

	public V[] getAllItems() {
		return views;
	}
}
