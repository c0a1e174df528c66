/*
 * Collects height from two PickerView wheels, one for whole metres and one for 0 to 99
 * centimetres, and getHeight combines them. Each listener parses the picked text to an int, so the
 * lists must hold only digits.
 */
package com.lorrato.magiclamp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseFragment;
import com.lorrato.magiclamp.view.PickerView;

import java.util.ArrayList;
import java.util.List;

public class SettingHeightFragment extends BaseFragment {

	private View view;
	private PickerView pv_settingheight_m, pv_settingheight_cm;
	private int cMeter, meter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_settingheight, null);
		init();
		return view;
	}

	private void init() {
		pv_settingheight_cm = (PickerView) view
				.findViewById(R.id.pv_settingheight_cm);
		pv_settingheight_m = (PickerView) view
				.findViewById(R.id.pv_settingheight_m);
		List<String> cm = new ArrayList<String>();
		List<String> m = new ArrayList<String>();
		for (int i = 0; i < 100; i++) {
			cm.add(i + "");
		}
		// Metre entries are in the order 2, 0, 1, so the middle default is 0. The untouched height
		// is then just the centimetre default, 50.
		m.add("2");
		m.add("0");
		m.add("1");
		// Until a picker is touched, its value is the middle item it shows.
		cMeter = Integer.parseInt(cm.get(cm.size() / 2));
		meter = Integer.parseInt(m.get(m.size() / 2));
		pv_settingheight_cm.setData(cm);
		pv_settingheight_cm
				.setOnSelectListener(new PickerView.onSelectListener() {

					@Override
					public void onSelect(String text) {
						cMeter = Integer.parseInt(text);
					}
				});
		pv_settingheight_m.setData(m);
		pv_settingheight_m
				.setOnSelectListener(new PickerView.onSelectListener() {

					@Override
					public void onSelect(String text) {
						meter = Integer.parseInt(text);
					}
				});
	}

	/**
	 * Height in centimetres: meter 1 and cMeter 75 give 175, and with meter 0 only the centimetre
	 * picker counts.
	 */
	public double getHeight() {
		double height;
		// Metre 2 with 5 cm gives 205; metre 0 with 68 gives 68.
		if (meter == 0) {
			height = cMeter;
		} else {
			height = meter * 100 + cMeter;
		}
		return height;
	}

}
