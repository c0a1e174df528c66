/*
 * Shows an editable nickname prefilled from the USER_NICK entry in CommonUtil's shared
 * preferences, and returns the trimmed text on request.
 */
package com.lorrato.magiclamp.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseFragment;
import com.lorrato.magiclamp.utils.CommonUtil;

public class SettingNameFragment extends BaseFragment {
	
	private View view;
	private EditText et_setting_name;
	private SharedPreferences sp;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_settingname, null);
		init();
		return view;
	}
	private void init() {
		et_setting_name = (EditText) view.findViewById(R.id.et_setting_name);
		sp = CommonUtil.getSp();
		String nick = sp.getString("USER_NICK", "");
		et_setting_name.setText(nick);
	}
	public String getName() {
		// Before onCreateView the field is null, so an empty string is returned instead.
		if(et_setting_name != null){
			return et_setting_name.getText().toString().trim();
		}else{
			return "";
		}
	}

}
