/*
 * Builds the sleep report from one of two sources. When WHO_OPEN_SLEEPREPORT is 2 it uses the
 * calendar's extras; otherwise, if HAS_SLEEP_REPORT is set, it uses the stored last-night keys;
 * failing both it shows the "none" text. showReport fills the three time fields and appends six
 * label and value rows through addItem. The latest sleep push is shown at creation and again on
 * each SHOW_SLEEP_PUSH broadcast, whose receiver lives from onCreate to onDestroy. Any click
 * closes the screen.
 */
package com.lorrato.magiclamp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.utils.CommonUtil;

/**
 * 睡眠报告界面：WHO_OPEN_SLEEPREPORT为2时显示日历传来的服务器报告，否则显示本地保存的上一夜报告；
 * 同时显示最近一条睡眠推送
 */
public class SleepReportActivity extends BaseActivity {

	private LinearLayout ll_sleepreport_bg;
	private LinearLayout ll_sleepreport_dynamic_content;
	private RelativeLayout rl_sleepreport_sleeppaush;
	private SharedPreferences sp;
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showSleepPush();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleepreport);
		sp = CommonUtil.getSp();
		ll_sleepreport_bg = (LinearLayout) findViewById(R.id.ll_sleepreport_bg);
		ll_sleepreport_dynamic_content = (LinearLayout) findViewById(R.id.ll_sleepreport_dynamic_content);
		rl_sleepreport_sleeppaush = (RelativeLayout) findViewById(R.id.rl_sleepreport_sleeppaush);
		findViewById(R.id.tv_sleepreport_close).setOnClickListener(this);

		Intent intent = getIntent();
		// The default is 1, so an intent without this extra falls through to the stored data.
		if (intent.getIntExtra("WHO_OPEN_SLEEPREPORT", 1) == 2) {
			String stages = intent.getStringExtra("SLEEPREPORT");
			int deep = 0;
			int dream = 0;
			// Counts "1" stages as deep sleep and "4" stages as dreaming, with trim allowing
			// spaces after commas. For example, "1,1,4,2,1" gives deep 3 and dream 1. 125 deep
			// stages give 62.5 minutes, shown as 1 hour 2 minutes.
			for (String stage : stages.split(",")) {
				if ("1".equals(stage.trim())) {
					deep++;
				} else if ("4".equals(stage.trim())) {
					dream++;
				}
			}
			// 每个分期30秒，除以2即为分钟数
			showReport(intent.getStringExtra("SLEEPREPORTDATE"), intent.getStringExtra("SLEEPBEGINTIME"),
					intent.getStringExtra("ENDTIME"), intent.getStringExtra("ROUSETIME"),
					"1".equals(intent.getStringExtra("OPENSLEEPIMPROVE")), "1".equals(intent.getStringExtra("OPENDREAMCONTROL")),
					deep / 2f, dream / 2f, intent.getStringExtra("SCORE"));
		} else if (sp.getBoolean("HAS_SLEEP_REPORT", false)) {
			// These are the keys that HomepageActivity.changeCurrentState writes. DEEP_SLEEP and
			// DREAM_TIME are read as minutes.
			showReport(sp.getString("LAST_SLEEP_DATE", ""), sp.getString("LAST_SLEEP_BEGIN", ""),
					sp.getString("LAST_SLEEP_END", ""), sp.getString("LAST_ROUSE_TIME", ""),
					sp.getBoolean("LAST_OPEN_IMPROVE", false), sp.getBoolean("LAST_OPEN_DREAM", false),
					sp.getFloat("DEEP_SLEEP", 0), sp.getFloat("DREAM_TIME", 0),
					String.valueOf(sp.getInt("LAST_LAST_SCORE", 0)));
		} else {
			findViewById(R.id.tv_sleepreport_none).setVisibility(View.VISIBLE);
		}
		showSleepPush();
		// Registered after the first showSleepPush and removed in onDestroy.
		registerReceiver(pushReceiver, new IntentFilter("COM.LORRATO.MAGICLAMP.SHOW_SLEEP_PUSH"));
	}

	@Override
	protected void onResume() {
		CommonUtil.changeSkin(ll_sleepreport_bg);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(pushReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	private void showReport(String date, String begin, String end, String rouseTime, boolean improve,
			boolean dream, float deepSleep, float dreamTime, String score) {
		((TextView) findViewById(R.id.tv_sleepreport_time_day)).setText(date);
		((TextView) findViewById(R.id.tv_sleepreport_time_begin)).setText(begin);
		((TextView) findViewById(R.id.tv_sleepreport_time_end)).setText(end);
		// An empty wake-up time, which HomepageActivity stores when no alarm is set, is shown as
		// not set.
		addItem("唤醒时间", TextUtils.isEmpty(rouseTime) ? "未设置" : rouseTime);
		addItem("睡眠改善", improve ? "开启" : "关闭");
		addItem("梦境控制", dream ? "开启" : "关闭");
		// The cast happens before the division, so 62.5 minutes becomes 62, shown as 1 hour 2
		// minutes.
		addItem("深睡时间", (int) deepSleep / 60 + "小时" + (int) deepSleep % 60 + "分钟");
		addItem("做梦时间", (int) dreamTime / 60 + "小时" + (int) dreamTime % 60 + "分钟");
		// score arrives as text; on the stored path the int is converted before the call.
		addItem("睡眠评分", score + "分");
	}

	private void addItem(String func, String des) {
		View item = View.inflate(this, R.layout.item_sleepreport_des, null);
		((TextView) item.findViewById(R.id.tv_item_sleepreport_func)).setText(func);
		((TextView) item.findViewById(R.id.tv_item_sleepreport_des)).setText(des);
		// Rows are appended, so each showReport call adds six more; onCreate calls it at most
		// once.
		ll_sleepreport_dynamic_content.addView(item);
	}

	/**
	 * 显示最近一条睡眠推送
	 */
	private void showSleepPush() {
		// Nothing is changed when SLEEP_PAUSH is false, so the panel keeps the visibility the
		// layout gives it.
		if (sp.getBoolean("SLEEP_PAUSH", false)) {
			rl_sleepreport_sleeppaush.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tv_sleepreport_pushtitle)).setText(sp.getString("SLEEP_PAUSH_TITLE", ""));
			((TextView) findViewById(R.id.tv_sleepreport_pushcontent)).setText(sp.getString("SLEEP_PAUSH_CONTENT", ""));
			((TextView) findViewById(R.id.tv_sleepreport_pushtime)).setText(sp.getString("SLEEP_PAUSH_TIME", ""));
		}
	}
}
