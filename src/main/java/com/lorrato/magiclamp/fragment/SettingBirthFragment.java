/*
 * Lets the user pick a birth year and month from two PickerView wheels and keeps the latest choice
 * of each as text. The listeners overwrite timeYear and timeMonth on every selection, and getYandM
 * joins them, so it can be read any time after onCreateView.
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

public class SettingBirthFragment extends BaseFragment {
	private View view;
	private PickerView pv_settingbirth_year,pv_settingbirth_mouth;
	private String timeYear,timeMonth;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_settingbirth, null);
		init();
		return view;
	}
	private void init() {
		pv_settingbirth_year = (PickerView) view.findViewById(R.id.pv_settingbirth_year);
		pv_settingbirth_mouth = (PickerView) view.findViewById(R.id.pv_settingbirth_mouth);
		List<String> year = new ArrayList<String>();
		List<String> months = new ArrayList<String>();
		// Years run from 1900 to 2014, which is 115 entries, so the untouched default is index 57,
		// 1957.
		for(int i=1900; i<2015; i++){
			year.add(i + "");
		}
		for(int i=1; i<13; i++){
			// Months are zero-padded to two digits. The default at index 6 is 07, so an untouched
			// form yields 1957-07.
			months.add(i < 10 ? "0" + i : i + "");
		}
		// Until a picker is touched, its value is the middle item it shows.
		timeYear = year.get(year.size() / 2);
		timeMonth = months.get(months.size() / 2);
		pv_settingbirth_year.setData(year);
		pv_settingbirth_year.setOnSelectListener(new PickerView.onSelectListener() {
			
			@Override
			public void onSelect(String text) {
				timeYear = text;
			}
		});
		pv_settingbirth_mouth.setData(months);
		pv_settingbirth_mouth.setOnSelectListener(new PickerView.onSelectListener() {
			
			@Override
			public void onSelect(String text) {
				timeMonth = text;
			}
		});
	}
	/**
	 * Yields year-month text such as 1990-05, as PersonalActivity reads the birth.
	 */
	public String getYandM() {
		return timeYear + "-" + timeMonth;
	}

}
