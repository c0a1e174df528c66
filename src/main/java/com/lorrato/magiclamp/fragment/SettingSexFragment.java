/*
 * Toggles between a male and a female image button and reports the choice as text through getSex.
 * isMale starts false, so the female value is returned until the male button is tapped. Each
 * accepted tap flips the flag, then sets the selected state and swaps images on both buttons so
 * exactly one appears chosen.
 */
package com.lorrato.magiclamp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseFragment;

public class SettingSexFragment extends BaseFragment {
	private View view;
	private ImageButton ib_settingsex_mail, ib_settingsex_femail;
	private boolean isMale;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_settingsex, container, false);
		init();
		return view;
	}

	private void init() {
		ib_settingsex_femail = (ImageButton) view
				.findViewById(R.id.ib_settingsex_femail);
		ib_settingsex_mail = (ImageButton) view
				.findViewById(R.id.ib_settingsex_mail);
		// The fragment itself is passed as the listener, so taps on both buttons arrive in onClick
		// below.
		ib_settingsex_femail.setOnClickListener(this);
		ib_settingsex_mail.setOnClickListener(this);
	}

	/**
	 * Tapping the button that is already chosen returns early, so isMale flips only when the other
	 * option is tapped.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_settingsex_femail:
			if (!isMale) {
				return;
			}
			break;
		case R.id.ib_settingsex_mail:
			if (isMale) {
				return;
			}
			break;
		default:
			break;
		}
		// Clicks from any other view id fall through the default case and also flip the choice.
		isMale = !isMale;
		ib_settingsex_femail.setSelected(!isMale);
		ib_settingsex_mail.setSelected(isMale);
		if (isMale) {
			ib_settingsex_femail
					.setImageResource(R.drawable.ic_settingsex_femail_normal);
			ib_settingsex_mail
					.setImageResource(R.drawable.ic_settingsex_mail_select);
		} else {
			ib_settingsex_femail
					.setImageResource(R.drawable.ic_settingsex_femail_select);
			ib_settingsex_mail
					.setImageResource(R.drawable.ic_settingsex_mail_normal);
		}
	}

	/**
	 * Returns the male or female text depending on isMale.
	 */
	public String getSex() {
		return isMale ? "男" : "女";
	}

}
