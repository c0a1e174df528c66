/*
 * Shows a duration in seconds as zero-padded hours, minutes and seconds in three text views. A
 * caller may store the value with setTime before the view exists, and init then renders it once.
 * Later calls to initTime update the text directly. The null checks let initTime run before
 * onCreateView without failing.
 */
package com.lorrato.magiclamp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseFragment;

public class CloseTimeFragment extends BaseFragment {
	
	private View view;
	private TextView tv_closetime_hour,tv_closetime_minute,tv_closetime_second;
	private int time;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_closetime, null);
		init();
		return view;
	}
	private void init() {
		tv_closetime_hour = (TextView) view.findViewById(R.id.tv_closetime_hour);
		tv_closetime_minute = (TextView) view.findViewById(R.id.tv_closetime_minute);
		tv_closetime_second = (TextView) view.findViewById(R.id.tv_closetime_second);
		
		initTime(time);
	}
	/**
	 * Needs onCreateView to have run, since view is assigned only there.
	 */
	public void hideCloseTimeFragment() {
		view.setVisibility(View.GONE);
	}
	/**
	 * Splits seconds into parts: 3725 gives 1 h, 2 min and 5 s, shown as 01, 02, 05. Hours do not
	 * wrap, so 90000 shows 25.
	 */
	public void initTime(int time) {
		int second = time % 60;
		int minute = time / 60 % 60;
		int hour = time / 60 / 60;
		
		if (tv_closetime_second != null) {
			if (second < 10) {
				tv_closetime_second.setText("0" + second);
			} else {
				tv_closetime_second.setText(second + "");
			}
		}
		if (tv_closetime_minute != null) {
			if (minute < 10) {
				tv_closetime_minute.setText("0" + minute);
			} else {
				tv_closetime_minute.setText(minute + "");
			}
		}
		if (tv_closetime_hour != null) {
			if (hour < 10) {
				tv_closetime_hour.setText("0" + hour);
			} else {
				tv_closetime_hour.setText(hour + "");
			}
		}
	}
	public void setTime(int time) {
		this.time = time;
	}
}
