/*
 * Shows an elapsed-sleep clock as HH:MM:SS and, when a nap ("respite") alarm is set, counts down
 * its remaining seconds. onResume rebuilds the elapsed time from the stored sleep-start time and
 * the current time, allowing for midnight wrap, and trims the nap countdown by the time since the
 * nap was saved. It then posts the shared CommonUtil.timer runnable, which init must already have
 * created. Each tick calls showTime, which increments second, renders it and publishes it to
 * CommonUtil.respiteSleepTime. The runnable reposts itself every 1000 ms until the 24-hour cap or
 * the end of the nap countdown, and onPause or a click on the content removes it.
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

public class TimeFragment extends BaseFragment {

	private View view;
	private TextView tv_fragmenttime_hour;
	private TextView tv_fragmenttime_minute;
	private TextView tv_fragmenttime_second;
	private LinearLayout ll_fragmenttime_content;
	private HomepageActivity homepageActivity;
	/**
	 * The value displayed, in seconds; showTime increments it before rendering.
	 */
	private int second;// 计时
	/**
	 * Remaining nap seconds, decremented once per tick only while hasRouse is true.
	 */
	private int waketime;// 闹钟时间
	private boolean hasRouse;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_time, null);
		init();
		return view;
	}

	public void hideTimeFragment() {
		view.setVisibility(View.GONE);
	}

	private void init() {
		ll_fragmenttime_content = (LinearLayout) view
				.findViewById(R.id.ll_fragmenttime_content);
		tv_fragmenttime_hour = (TextView) view
				.findViewById(R.id.tv_fragmenttime_hour);
		tv_fragmenttime_minute = (TextView) view
				.findViewById(R.id.tv_fragmenttime_minute);
		tv_fragmenttime_second = (TextView) view
				.findViewById(R.id.tv_fragmenttime_second);
		tv_fragmenttime_hour.setText("00");
		tv_fragmenttime_minute.setText("00");
		tv_fragmenttime_second.setText("00");

		// Kept in a static CommonUtil field so other code can remove it by reference; each
		// onCreateView replaces the previous runnable.
		CommonUtil.timer = new Runnable() {

			public void run() {
				// Caps at one day: second 86400 is reset to 86399, and showTime raises it back to
				// 86400 and shows "24:00:00". No repost follows, so the timer stops.
				if (second >= 24 * 60 * 60) {

					// 计时就此不在增加。若从计时界面滑动到闹钟界面timer继续等1s后又有增加
					second = 24 * 60 * 60 - 1;
					showTime();
					System.out.println("TimeFragment:大于等于24 Time");

				} else {

					// 若该次进入是小睡模式情况
					if (CommonUtil.setRouseJust) {
						waketime = CommonUtil.getSp().getInt(
								"LAST_RESPITE_TIME", 0);
						if (waketime > 0) {
							hasRouse = true;
						} else {
							hasRouse = false;
						}
						CommonUtil.setRouseJust = false;
					}

					showTime();

					if (hasRouse) {
						waketime--;
						// Reaching zero returns without reposting, so the clock stops at the alarm
						// moment.
						if (waketime <= 0) {
							System.out.println("TimeFragment:闹钟响起，waketime="
									+ waketime);
							return;
						}
					}

					CommonUtil.getHandler().postDelayed(this, 1000);
				}
			}
		};

		ll_fragmenttime_content.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Offline, only a toast appears; online, the host switches state and this clock
				// stops.
				if (!CommonUtil.connectionState) {
					CommonUtil.runInMainThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(CommonUtil.getContext(), "已脱机", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					homepageActivity = (HomepageActivity) getActivity();
					homepageActivity.changeCurrentState();
					// 计时界面timer停止
					CommonUtil.getHandler().removeCallbacks(CommonUtil.timer);
				}

			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {

		CommonUtil.respiteSleepTime = 0;

		String begin = CommonUtil.getSp().getString("LAST_SLEEP_BEGIN",
				"");

		System.out.println("begin=" + begin);
		String now = CommonUtil.getHMS();

		System.out.println("now=" + now);
		// Both strings must be H:M:S or parseInt throws.
		String[] nowParts = now.split(":");
		String[] beginParts = begin.split(":");
		int nowSeconds = Integer.parseInt(nowParts[0]) * 60 * 60
				+ Integer.parseInt(nowParts[1]) * 60 + Integer.parseInt(nowParts[2]);
		int beginSeconds = Integer.parseInt(beginParts[0]) * 60 * 60
				+ Integer.parseInt(beginParts[1]) * 60 + Integer.parseInt(beginParts[2]);
		// Midnight wrap example: begin 23:00:00 (82800) and now 01:00:00 (3600) give 86400 - 82800
		// + 3600 = 7200 seconds.
		int elapsedSeconds = beginSeconds > nowSeconds ? 24 * 60 * 60 - beginSeconds + nowSeconds : nowSeconds - beginSeconds;

		waketime = CommonUtil.getSp().getInt("LAST_RESPITE_TIME", 0);

		// 如果有小睡模式闹钟时间
		if (waketime > 0) {
			hasRouse = true;

			String respiteSaved = CommonUtil.getSp().getString(
					"LAST_SAVE_RESPITE_TIME", "");
			if (!TextUtils.isEmpty(respiteSaved)) {
				String[] respiteSavedParts = respiteSaved.split(":");
				int respiteSavedSeconds = Integer.parseInt(respiteSavedParts[0]) * 60 * 60
						+ Integer.parseInt(respiteSavedParts[1]) * 60
						+ Integer.parseInt(respiteSavedParts[2]);
				int secondsSinceRespiteSaved = respiteSavedSeconds > nowSeconds ? 24 * 60 * 60 - respiteSavedSeconds + nowSeconds : nowSeconds - respiteSavedSeconds;

				// 闹钟时间>=已小睡时间
				if (waketime >= secondsSinceRespiteSaved) {
					waketime -= secondsSinceRespiteSaved;
				} else {
					int secondsBeforeRespiteSaved = respiteSavedSeconds >= beginSeconds ? respiteSavedSeconds - beginSeconds : 24 * 60 * 60 - beginSeconds + respiteSavedSeconds;
					elapsedSeconds = waketime + secondsBeforeRespiteSaved;

					waketime = 0;
				}
			}
		} else {
			hasRouse = false;
		}

		// Offsets cancel the first tick's second++ and waketime--, so the first display equals
		// elapsedSeconds.
		second = elapsedSeconds - 1;
		// When waketime was reduced to 0, this makes it 1, so the first tick renders once, drops
		// it to 0 and stops.
		waketime++;

		System.out.println("TimeFragment:onResume()中second=" + second);

		if (CommonUtil.timer != null) {
			// timer开始
			CommonUtil.getHandler().post(CommonUtil.timer);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (CommonUtil.timer != null) {
			// 从计时界面滑动到闹钟界面：timer停止
			CommonUtil.getHandler().removeCallbacks(CommonUtil.timer);
			System.out.println("移除计时器");
		}
		super.onPause();
	}

	private void showTime() {
		second++;
		if (second % 10 == 0) {
			System.out.println("TimeFragment:waketime=" + waketime);
		}

		// Hours are not wrapped, and every field is zero-padded to two digits: 3725 seconds shows
		// as 01:02:05.
		int hour = second / 3600;
		int minute = second / 60 % 60;
		int secondOfMinute = second % 60;
		if (hour < 10) {
			tv_fragmenttime_hour.setText("0" + hour);
		} else {
			tv_fragmenttime_hour.setText(String.valueOf(hour));
		}
		if (minute < 10) {
			tv_fragmenttime_minute.setText("0" + minute);
		} else {
			tv_fragmenttime_minute.setText(String.valueOf(minute));
		}
		if (secondOfMinute < 10) {
			tv_fragmenttime_second.setText("0" + secondOfMinute);
		} else {
			tv_fragmenttime_second.setText(String.valueOf(secondOfMinute));
		}

		// Published after every tick so other code can read the current elapsed sleep time.
		CommonUtil.respiteSleepTime = second;

	}

}
