/*
 * Main screen that switches sleep mode on and off, shows the saved report of the last night, and
 * opens the side menu, sleep report, calendar and sharing. currentState picks the content
 * fragment: TimeFragment in sleep mode (2) or RespiteFragment otherwise (1). showStateFragment
 * also restarts a one-second wake-up countdown drawn by CloseTimeFragment. Lamp commands are not
 * sent directly; they are broadcast as the SEND_DATA extra of a RETURN_DATA intent. Three
 * receivers are registered in onCreate and removed in onDestroy; between them they refresh and
 * upload the report, show the activity-push dialog and follow Bluetooth state. Night data passes
 * to other screens through SharedPreferences keys such as LAST_SLEEP_BEGIN, DEEP_SLEEP and
 * HAS_SLEEP_REPORT.
 */
package com.lorrato.magiclamp.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.fragment.CloseTimeFragment;
import com.lorrato.magiclamp.fragment.RespiteFragment;
import com.lorrato.magiclamp.fragment.SlideFragment;
import com.lorrato.magiclamp.fragment.TimeFragment;
import com.lorrato.magiclamp.receiver.BlueToothStateReceiver;
import com.lorrato.magiclamp.receiver.CheckShowReceiver;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.utils.StringUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import mobi.brisatia.mobile.sdk.shared.SocialProvider;
import mobi.brisatia.mobile.sdk.shared.SocialSharedProvider;

/**
 * 首页：开启/关闭睡眠模式，显示上一夜的睡眠报告，侧边栏、日历、分享和活动推送的入口
 */
public class HomepageActivity extends BaseActivity {

	// 1-未开启睡眠模式，2-睡眠模式中
	public int currentState = 1;
	private LinearLayout ll_homepage_bg;
	private FrameLayout fl_fragmentside_menu;
	private TextView tv_homepage_date;
	private TextView tv_homepage_week;
	private TextView rpb_homepage_score;
	private TextView tv_homepage_deepsleephour;
	private TextView tv_homepage_deepsleepminute;
	private TextView tv_homepage_dreamhour;
	private TextView tv_homepage_dreamminute;
	private SlideFragment slideFragment;
	private CloseTimeFragment closeTimeFragment;
	/**
	 * Holds the countdown task currently posted, so it can be removed from the shared handler
	 * before a new one starts and when the activity is destroyed.
	 */
	private Runnable rouseCountdown;
	private SharedPreferences sp;
	/**
	 * One intent reused for every command; each sendCMD overwrites its SEND_DATA extra before
	 * broadcasting it.
	 */
	private Intent dataIntent = new Intent("com.lorrato.magiclamp.RETURN_DATA");
	private CheckShowReceiver checkShowReceiver = new CheckShowReceiver();
	private BlueToothStateReceiver blueToothStateReceiver;
	/**
	 * Registered for FRUSH_HOMEPAGE and the push-dialog action. Any action other than
	 * FRUSH_HOMEPAGE is handled as a push-dialog request.
	 */
	private BroadcastReceiver homepageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (StringUtils.FRUSH_HOMEPAGE.equals(intent.getAction())) {
				// Redraws from the stored values first, then uploads those same stored values.
				showReport();
				uploadReport();
			} else {
				showActivityPush();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homepage);
		CommonUtil.ha = this;
		add2list(this);
		sp = CommonUtil.getSp();
		// 读回setPicToView保存的头像
		File head = CommonUtil.headFile();
		// The head is decoded only when the file exists; otherwise CommonUtil.headBitmap keeps
		// whatever it held before.
		if (head.exists()) {
			CommonUtil.headBitmap = BitmapFactory.decodeFile(head.getPath());
		}
		ll_homepage_bg = (LinearLayout) findViewById(R.id.ll_homepage_bg);
		fl_fragmentside_menu = (FrameLayout) findViewById(R.id.fl_fragmentside_menu);
		tv_homepage_date = (TextView) findViewById(R.id.tv_homepage_date);
		tv_homepage_week = (TextView) findViewById(R.id.tv_homepage_week);
		rpb_homepage_score = (TextView) findViewById(R.id.rpb_homepage_score);
		tv_homepage_deepsleephour = (TextView) findViewById(R.id.tv_homepage_deepsleephour);
		tv_homepage_deepsleepminute = (TextView) findViewById(R.id.tv_homepage_deepsleepminute);
		tv_homepage_dreamhour = (TextView) findViewById(R.id.tv_homepage_dreamhour);
		tv_homepage_dreamminute = (TextView) findViewById(R.id.tv_homepage_dreamminute);
		((ImageButton) findViewById(R.id.ib_homepage_openside)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.ib_homepage_share)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.ib_homepage_sleepreport)).setOnClickListener(this);
		tv_homepage_date.setOnClickListener(this);
		tv_homepage_date.setText(CommonUtil.getDate());
		tv_homepage_week.setText(CommonUtil.getWeekDay());

		slideFragment = new SlideFragment();
		// The side menu is added once here; onClick only toggles its container's visibility.
		getSupportFragmentManager().beginTransaction().add(R.id.fl_fragmentside_menu, slideFragment).commit();
		// currentState is still 1 at this point, so the respite screen is shown first.
		showStateFragment();

		registerReceiver(checkShowReceiver, new IntentFilter(StringUtils.CHECK_SHOW));
		blueToothStateReceiver = new BlueToothStateReceiver(this);
		registerReceiver(blueToothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		IntentFilter filter = new IntentFilter(StringUtils.FRUSH_HOMEPAGE);
		// A second action on the same receiver; it leads to showActivityPush in onReceive.
		filter.addAction("COM.LORRATO.MAGICLAMP.SHOW_PAUSH_DIALOG");
		registerReceiver(homepageReceiver, filter);

		showReport();
		showActivityPush();
		// The side menu's name and grade are filled only in this callback, after the user data has
		// been fetched.
		CommonUtil.getUser(this, new Runnable() {
			@Override
			public void run() {
				slideFragment.setName();
				slideFragment.setGrade();
			}
		});
		CommonUtil.getShareData();
		SocialProvider.getInstance(this).configPlatforms(false);
		// The auto-connect service is started only when CommonUtil reports no connection.
		if (!CommonUtil.connectionState) {
			CommonUtil.startAutoConnectService(this);
		}
	}

	@Override
	protected void onResume() {
		CommonUtil.changeSkin(ll_homepage_bg);
		// 回到前台时按唤醒界面设置的闹钟重新倒计时
		if (currentState == 2) {
			showRouseCountdown();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Removing the pending countdown first stops the runnable from re-posting itself and
		// touching closeTimeFragment after the activity is gone.
		CommonUtil.getHandler().removeCallbacks(rouseCountdown);
		unregisterReceiver(checkShowReceiver);
		unregisterReceiver(blueToothStateReceiver);
		unregisterReceiver(homepageReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_homepage_openside:
			// Flips the side menu between VISIBLE and GONE on each tap.
			fl_fragmentside_menu.setVisibility(fl_fragmentside_menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.ib_homepage_sleepreport:
			Intent intent = new Intent(this, SleepReportActivity.class);
			// Value 1 makes SleepReportActivity show the locally stored report; the calendar path
			// uses 2.
			intent.putExtra("WHO_OPEN_SLEEPREPORT", 1);
			startActivity(intent);
			break;
		case R.id.tv_homepage_date:
			startActivity(new Intent(this, CalendarActivity.class));
			break;
		case R.id.ib_homepage_share:
			SocialSharedProvider provider = SocialProvider.getInstance(this).getSocialSharedProvider();
			// Empty strings are passed for any share field that has not been saved yet.
			provider.setShareContent(this, sp.getString("SHARE_TITLE", ""), sp.getString("SHARE_DES", ""),
					sp.getString("SHARE_URL", ""), sp.getString("SHARE_IMG", ""));
			provider.openShare(this);
			break;
		default:
			break;
		}
	}

	/**
	 * 点击计时界面切换睡眠模式：开启时记录开始时间，关闭时记录本夜信息并请求睡眠报告
	 */
	public void changeCurrentState() {
		// Entering sleep mode: stores the start time with commit, broadcasts the frame through
		// sendCMD and switches to state 2.
		if (currentState != 2) {
			sp.edit().putString("LAST_SLEEP_BEGIN", CommonUtil.getHMS()).commit();
			sendCMD(new byte[] { (byte) 0xAE, 0x01, 0x03, (byte) 0xAA });
			currentState = 2;
		} else {
			String rouseTime = "";
			if (sp.contains("PRE_SETHOUR")) {
				// rouseTime stays empty when no alarm hour is stored; e.g. hour 7 and minute 5
				// give "07:05".
				rouseTime = String.format("%02d:%02d", sp.getInt("PRE_SETHOUR", 0), sp.getInt("PRE_SETMINUTE", 0));
			}
			// Snapshot of the finished night, read later by uploadReport and SleepReportActivity.
			// LAST_LAST_SCORE is reset to 0 here.
			sp.edit().putString("LAST_SLEEP_DATE", CommonUtil.getDate())
					.putString("LAST_SLEEP_END", CommonUtil.getHMS())
					.putString("LAST_ROUSE_TIME", rouseTime)
					.putBoolean("LAST_OPEN_IMPROVE", CommonUtil.openSleepImprove)
					.putBoolean("LAST_OPEN_DREAM", CommonUtil.openDreamControl)
					.putInt("LAST_LAST_SCORE", 0).commit();
			CommonUtil.reportState = 1;
			sendCMD(new byte[] { (byte) 0xAE, 0x01, 0x04, (byte) 0xAA });
			currentState = 1;
		}
		showStateFragment();
	}

	/**
	 * 设备已处于睡眠模式时，不发指令，只显示睡眠模式
	 */
	public void monitoring() {
		// Keeps any start time already stored, so calling this again while the device is already
		// sleeping does not move the start forward.
		if (!sp.contains("LAST_SLEEP_BEGIN")) {
			sp.edit().putString("LAST_SLEEP_BEGIN", CommonUtil.getHMS()).commit();
		}
		currentState = 2;
		showStateFragment();
	}

	private void sendCMD(byte[] cmd) {
		// Replaces the previous command in the shared intent before broadcasting it.
		dataIntent.putExtra("SEND_DATA", cmd);
		sendBroadcast(dataIntent);
	}

	/**
	 * 睡眠模式中显示计时，否则显示休息界面；有唤醒闹钟时倒计时
	 */
	private void showStateFragment() {
		Fragment fragment;
		if (currentState == 2) {
			fragment = new TimeFragment();
		} else {
			RespiteFragment respiteFragment = new RespiteFragment();
			respiteFragment.setTime(CommonUtil.respiteSleepTime);
			fragment = respiteFragment;
		}
		// replace drops the previous state fragment, so only one of TimeFragment and
		// RespiteFragment is ever attached.
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_homepage_content, fragment).commit();
		// The countdown is re-checked after every switch, so leaving sleep mode zeroes it and
		// hides it.
		showRouseCountdown();
	}

	private void showRouseCountdown() {
		// Removes the old runnable first, so two tasks never decrement the same counter.
		CommonUtil.getHandler().removeCallbacks(rouseCountdown);
		// Outside sleep mode the countdown is forced to 0 even when an alarm is set.
		CommonUtil.rouseTime = currentState == 2 ? CommonUtil.getRouseTime() : 0;
		if (CommonUtil.rouseTime > 0) {
			closeTimeFragment = new CloseTimeFragment();
			closeTimeFragment.setTime(CommonUtil.rouseTime);
			getSupportFragmentManager().beginTransaction().replace(R.id.ll_homepage_content, closeTimeFragment).commit();
			rouseCountdown = new Runnable() {
				@Override
				public void run() {
					closeTimeFragment.initTime(CommonUtil.rouseTime);
					// Shows the value first, then decrements it. Starting from 3, the screen shows
					// 3, 2, 1, 0 and then stops, leaving rouseTime at -1.
					if (CommonUtil.rouseTime-- > 0) {
						CommonUtil.getHandler().postDelayed(this, 1000);
					}
				}
			};
			CommonUtil.getHandler().post(rouseCountdown);
		} else if (closeTimeFragment != null) {
			// Hides a countdown left over from an earlier state; nothing is done if it was never
			// created.
			closeTimeFragment.hideCloseTimeFragment();
		}
	}

	/**
	 * 显示本地保存的上一夜睡眠报告
	 */
	private void showReport() {
		// Values are treated as minutes, and the cast happens before the division: 135.5 becomes
		// 135, shown as 2 hours 15 minutes.
		float deepSleep = sp.getFloat("DEEP_SLEEP", 0);
		float dreamTime = sp.getFloat("DREAM_TIME", 0);
		rpb_homepage_score.setText(String.valueOf(sp.getInt("LAST_LAST_SCORE", 0)));
		tv_homepage_deepsleephour.setText(String.valueOf((int) deepSleep / 60));
		tv_homepage_deepsleepminute.setText(String.valueOf((int) deepSleep % 60));
		tv_homepage_dreamhour.setText(String.valueOf((int) dreamTime / 60));
		tv_homepage_dreamminute.setText(String.valueOf((int) dreamTime % 60));
	}

	/**
	 * 上传本夜的睡眠报告，日历据此标记日期
	 */
	private void uploadReport() {
		ArrayList<Integer> stages = CommonUtil.readSleepReport();
		// Nothing is uploaded unless the report flag is set and stored stages could be read.
		if (!sp.getBoolean("HAS_SLEEP_REPORT", false) || stages == null) {
			return;
		}
		RequestParams params = new RequestParams("utf-8");
		params.addBodyParameter("Token", CommonUtil.token);
		// The upload date is the stored sleep date plus the end time, separated by one space.
		params.addBodyParameter("uploaddate", sp.getString("LAST_SLEEP_DATE", "") + " " + sp.getString("LAST_SLEEP_END", ""));
		params.addBodyParameter("starttime", sp.getString("LAST_SLEEP_BEGIN", ""));
		params.addBodyParameter("endtime", sp.getString("LAST_SLEEP_END", ""));
		params.addBodyParameter("wakeuptime", sp.getString("LAST_ROUSE_TIME", ""));
		params.addBodyParameter("sleepimprovement", sp.getBoolean("LAST_OPEN_IMPROVE", false) ? "1" : "0");
		params.addBodyParameter("Dreammanipulation", sp.getBoolean("LAST_OPEN_DREAM", false) ? "1" : "0");
		// Stages are joined with commas, e.g. [1, 4, 2] becomes "1,4,2". This is the same format
		// SleepReportActivity splits when it gets a report from the calendar.
		params.addBodyParameter("Sleepreport", TextUtils.join(",", stages));
		params.addBodyParameter("score", String.valueOf(sp.getInt("LAST_LAST_SCORE", 0)));
		CommonUtil.hu.send(HttpRequest.HttpMethod.POST, CommonUtil.url + "Home/shangchuanbg", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				System.out.println(exception);
				Toast.makeText(getApplicationContext(), "上传睡眠报告失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// "a" equal to -1 means the token was rejected and the user is asked to log in
					// again; every other value is ignored.
					if (new JSONObject(responseInfo.result).getInt("a") == -1) {
						CommonUtil.showRelogin(HomepageActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 显示活动推送的对话框（图片和活动链接）
	 */
	private void showActivityPush() {
		// A one-shot flag: it is cleared before the dialog is built, so each push is shown once.
		if (!sp.getBoolean("ACTIVITY_PAUSH", false)) {
			return;
		}
		sp.edit().putBoolean("ACTIVITY_PAUSH", false).commit();
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_activity);
		CommonUtil.showWebImage(sp.getString("ACTIVITY_PASUH_PICURL", ""), this,
				(ImageView) dialog.findViewById(R.id.iv_paushdialog_iv));
		final String activityUrl = sp.getString("ACTIVITY_PASUH_ACTIVITYURL", "");
		dialog.findViewById(R.id.btn_paushdialog_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Opens the stored activity URL with ACTION_VIEW, which leaves the choice of app
				// to the system.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activityUrl)));
			}
		});
		dialog.findViewById(R.id.ib_dialog_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
