/*
 * Offers whole-number weights from a single PickerView and returns the last one chosen. The
 * listener parses each selected string, and getWeight returns the stored int without touching the
 * view.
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

public class SettingWeightFragment extends BaseFragment {

	private View view;
	private PickerView pv_settingweight_weight;
	private int selectedWeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_settingweight, null);
		init();
		return view;
	}

	private void init() {
		pv_settingweight_weight = (PickerView) view
				.findViewById(R.id.pv_settingweight_weight);
		List<String> weight = new ArrayList<String>();
		// Weights 40 to 119 give 80 entries, so the untouched default at index 40 is 80.
		for (int i = 40; i < 120; i++) {
			weight.add(i + "");
		}
		// Until the picker is touched, its value is the middle item it shows.
		selectedWeight = Integer.parseInt(weight.get(weight.size() / 2));
		pv_settingweight_weight.setData(weight);
		pv_settingweight_weight
				.setOnSelectListener(new PickerView.onSelectListener() {

					@Override
					public void onSelect(String text) {
						selectedWeight = Integer.parseInt(text);
					}
				});
	}

	/**
	 * Returns 0 if called before onCreateView, because init is what sets the default.
	 */
	public int getWeight() {
		return selectedWeight;
	}
}
