/*
 * Displays a time in seconds as padded hours, minutes and seconds, and turns a tap on its content
 * area into a state change on the hosting HomepageActivity. Before changing state it checks the
 * saved device address and the connection flags shared in CommonUtil. It shows a toast for each
 * case that blocks the change. setTime stores the value that init renders when the view is
 * created, and initTime can be called later to refresh it.
 */
package com.lorrato.magiclamp.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.base.BaseFragment;
import com.lorrato.magiclamp.utils.CommonUtil;

public class RespiteFragment extends BaseFragment {
	
	private View view;
	private LinearLayout ll_fragmentrespite_content;
	private TextView tv_fragmenttime_hour,tv_fragmenttime_minute,tv_fragmenttime_second;
	private int time;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_respite, null);
		init();
		return view;
	}
	
	private void init() {
		ll_fragmentrespite_content = (LinearLayout) view.findViewById(R.id.ll_fragmentrespite_content);
		tv_fragmenttime_hour = (TextView) view.findViewById(R.id.tv_fragmenttime_hour);
		tv_fragmenttime_minute = (TextView) view.findViewById(R.id.tv_fragmenttime_minute);
		tv_fragmenttime_second = (TextView) view.findViewById(R.id.tv_fragmenttime_second);
		
		initTime(time);
		ll_fragmentrespite_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast requires this fragment to be hosted by HomepageActivity.
				HomepageActivity homepageActivity = (HomepageActivity) getActivity();
				String deviceAddress = CommonUtil.getSp().getString("DEVICE_ADDRESS", "");
				if (TextUtils.isEmpty(deviceAddress)) {
					Toast.makeText(homepageActivity, "请到系统设定界面，绑定设备", Toast.LENGTH_SHORT).show();
				} else {
					// With an address saved but no connection, CommonUtil.reconnect picks the
					// message. When it is set, the device is reported out of range; when it is
					// unset, the user is asked to power the device on and rebind it.
					if (!CommonUtil.connectionState) {
						if (CommonUtil.reconnect) {
							Toast.makeText(homepageActivity, "眼罩不在范围内，请在蓝牙范围内使用", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(homepageActivity, "请开启设备后，重新打开应用或在系统设置界面重新绑定设备", Toast.LENGTH_SHORT).show();
						}
					} else {
						homepageActivity.changeCurrentState();
					}
				}
			}
		});
	}
	/**
	 * For example, 59 shows 00, 00, 59 and 3600 shows 01, 00, 00. The null checks skip views that
	 * are not yet inflated.
	 */
	public void initTime(int time) {
		int second = time % 60;
		int minute = time / 60 % 60;
		int hour = time / 60 / 60;
		if (tv_fragmenttime_second != null) {
			if (second < 10) {
				tv_fragmenttime_second.setText("0" + second);
			} else {
				tv_fragmenttime_second.setText(second + "");
			}
		}
		if (tv_fragmenttime_minute != null) {
			if (minute < 10) {
				tv_fragmenttime_minute.setText("0" + minute);
			} else {
				tv_fragmenttime_minute.setText(minute + "");
			}
		}
		if (tv_fragmenttime_hour != null) {
			if (hour < 10) {
				tv_fragmenttime_hour.setText("0" + hour);
			} else {
				tv_fragmenttime_hour.setText(hour + "");
			}
		}
	}

	public void setTime(int respiteSleepTime) {
		time = respiteSleepTime;
	}

}
