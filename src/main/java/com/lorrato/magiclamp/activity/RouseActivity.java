/*
 * Lets the user pick a wake time on hour and minute pickers and toggle seven day buttons and five
 * delay buttons. On confirm it saves the choice to shared preferences and broadcasts command bytes
 * on a fixed intent action. onCreate fills the pickers with zero-padded values and their
 * listeners, then binds the views and restores the saved hour, minute and day flags, falling back
 * to the current time. The picker listeners and setShowTime keep selectedHour and selectedMinute
 * current and show how long remains until the chosen time. Confirm sends the day-based command at
 * once and the delay command one second later through a posted runnable, then closes the screen.
 */
package com.lorrato.magiclamp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.view.PickerView;

import java.util.ArrayList;
import java.util.List;

public class RouseActivity extends BaseActivity{

	//时间
	private PickerView pv_rouse_timehour,pv_rouse_timeminute;
	
	//星期1234567
	private Button btn_rouse_week1,btn_rouse_week2,btn_rouse_week3,btn_rouse_week4,btn_rouse_week5,btn_rouse_week6,btn_rouse_week7;
	/**
	 * Each iv_rouse_bgweekN is shown only while weekOnN is true, as the selection marker for
	 * btn_rouse_weekN.
	 */
	private ImageView iv_rouse_bgweek1,iv_rouse_bgweek2,iv_rouse_bgweek3,iv_rouse_bgweek4,iv_rouse_bgweek5,iv_rouse_bgweek6,iv_rouse_bgweek7;

	//延时12345
	private Button btn_rouse_minute1,btn_rouse_minute2,btn_rouse_minute3,btn_rouse_minute4,btn_rouse_minute5;
	/**
	 * Each iv_rouse_minuteN is shown only while minuteOnN is true, as the selection marker for
	 * btn_rouse_minuteN.
	 */
	private ImageView iv_rouse_minute1,iv_rouse_minute2,iv_rouse_minute3,iv_rouse_minute4,iv_rouse_minute5;
	
	/**
	 * Day flags are loaded from keys BLW1 to BLW7 and written back on confirm; flag N becomes bit
	 * N-1 of the day mask.
	 */
	private boolean weekOn1,weekOn2,weekOn3,weekOn4,weekOn5,weekOn6,weekOn7;
	/**
	 * Delay flags are never read from preferences, so they start false each time the screen is
	 * created.
	 */
	private boolean minuteOn1,minuteOn2,minuteOn3,minuteOn4,minuteOn5;
	
	//左边显示时间
	private TextView tv_rouse_timehour,tv_rouse_timeminute;
	
	private LinearLayout ll_rouse_bg;
	
	/**
	 * Assigned in getPreState; the confirm branch of onClick writes through it, so getPreState
	 * must have run first.
	 */
	private SharedPreferences sp;
	
	/**
	 * Saved wake time from PRE_SETHOUR and PRE_SETMINUTE, defaulting to the current hour and
	 * minute when nothing is saved.
	 */
	private int preHour,preMinute;
	
	//取消，确定。关闭画面
	private ImageButton ib_rouse_cancel,ib_rouse_confirm;
	
	/**
	 * Picker values are kept as strings and parsed by both picker listeners and on confirm, so
	 * both must be set before the first selection event or confirm click.
	 */
	private String selectedHour;
	private String selectedMinute;
	
	/**
	 * One intent with action com.lorrato.magiclamp.RETURN_DATA is reused for every broadcast; its
	 * SEND_DATA extra is overwritten before each send.
	 */
	private Intent sendDataIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rouse);
		// init must come first: it gives the pickers their data and listeners before getPreState
		// selects the saved hour and minute in them.
		init();
		initData();
	}
	
	
	private void initData() {
		ll_rouse_bg = (LinearLayout) findViewById(R.id.ll_rouse_bg);
		
		ib_rouse_cancel = (ImageButton) findViewById(R.id.ib_rouse_cancel);
		ib_rouse_confirm = (ImageButton) findViewById(R.id.ib_rouse_confirm);
		
		tv_rouse_timehour = (TextView) findViewById(R.id.tv_rouse_timehour);
		tv_rouse_timeminute = (TextView) findViewById(R.id.tv_rouse_timeminute);

		pv_rouse_timehour = (PickerView) findViewById(R.id.pv_rouse_timehour);
		pv_rouse_timeminute = (PickerView) findViewById(R.id.pv_rouse_timeminute);
		
		btn_rouse_week7 = (Button) findViewById(R.id.btn_rouse_week7);
		btn_rouse_week6 = (Button) findViewById(R.id.btn_rouse_week6);
		btn_rouse_week5 = (Button) findViewById(R.id.btn_rouse_week5);
		btn_rouse_week4 = (Button) findViewById(R.id.btn_rouse_week4);
		btn_rouse_week3 = (Button) findViewById(R.id.btn_rouse_week3);
		btn_rouse_week2 = (Button) findViewById(R.id.btn_rouse_week2);
		btn_rouse_week1 = (Button) findViewById(R.id.btn_rouse_week1);
		
		iv_rouse_bgweek1 = (ImageView) findViewById(R.id.iv_rouse_bgweek1);
		iv_rouse_bgweek2 = (ImageView) findViewById(R.id.iv_rouse_bgweek2);
		iv_rouse_bgweek3 = (ImageView) findViewById(R.id.iv_rouse_bgweek3);
		iv_rouse_bgweek4 = (ImageView) findViewById(R.id.iv_rouse_bgweek4);
		iv_rouse_bgweek5 = (ImageView) findViewById(R.id.iv_rouse_bgweek5);
		iv_rouse_bgweek6 = (ImageView) findViewById(R.id.iv_rouse_bgweek6);
		iv_rouse_bgweek7 = (ImageView) findViewById(R.id.iv_rouse_bgweek7);
		
		btn_rouse_minute1 = (Button) findViewById(R.id.btn_rouse_minute1);
		btn_rouse_minute2 = (Button) findViewById(R.id.btn_rouse_minute2);
		btn_rouse_minute3 = (Button) findViewById(R.id.btn_rouse_minute3);
		btn_rouse_minute4 = (Button) findViewById(R.id.btn_rouse_minute4);
		btn_rouse_minute5 = (Button) findViewById(R.id.btn_rouse_minute5);
		
		iv_rouse_minute1 = (ImageView) findViewById(R.id.iv_rouse_minute1);
		iv_rouse_minute2 = (ImageView) findViewById(R.id.iv_rouse_minute2);
		iv_rouse_minute3 = (ImageView) findViewById(R.id.iv_rouse_minute3);
		iv_rouse_minute4 = (ImageView) findViewById(R.id.iv_rouse_minute4);
		iv_rouse_minute5 = (ImageView) findViewById(R.id.iv_rouse_minute5);
		
		ib_rouse_cancel.setOnClickListener(this);
		ib_rouse_confirm.setOnClickListener(this);
		
		btn_rouse_week7.setOnClickListener(this);
		btn_rouse_week6.setOnClickListener(this);
		btn_rouse_week5.setOnClickListener(this);
		btn_rouse_week4.setOnClickListener(this);
		btn_rouse_week3.setOnClickListener(this);
		btn_rouse_week2.setOnClickListener(this);
		btn_rouse_week1.setOnClickListener(this);
		
		btn_rouse_minute5.setOnClickListener(this);
		btn_rouse_minute4.setOnClickListener(this);
		btn_rouse_minute3.setOnClickListener(this);
		btn_rouse_minute2.setOnClickListener(this);
		btn_rouse_minute1.setOnClickListener(this);
		
		// Runs after all views are bound, because it sets the text views, pickers and marker
		// images.
		getPreState();
	} 
	
	private void getPreState() {
		sp = CommonUtil.getSp();
		String currentTime = CommonUtil.getCurrentTime();
		// Expects getCurrentTime to return the hour and minute separated by a colon, hour first.
		String [] split = currentTime.split(":");
		int parsedHour = Integer.parseInt(split[0]);
		int parsedMinute = Integer.parseInt(split[1]);
		
		preHour  = sp.getInt("PRE_SETHOUR", parsedHour);
		preMinute  = sp.getInt("PRE_SETMINUTE", parsedMinute);
		
		System.out.println("preHour="+preHour);
		System.out.println("preMinute="+preMinute);
		
		weekOn1 = sp.getBoolean("BLW1", false);
		weekOn2 = sp.getBoolean("BLW2", false);
		weekOn3 = sp.getBoolean("BLW3", false);
		weekOn4 = sp.getBoolean("BLW4", false);
		weekOn5 = sp.getBoolean("BLW5", false);
		weekOn6 = sp.getBoolean("BLW6", false);
		weekOn7 = sp.getBoolean("BLW7", false);
		
		setTime(preHour,preMinute);
		setWeekAndMinute();
	}

	/**
	 * Called after state is restored and again after every click, so the markers always follow the
	 * current flags.
	 */
	private void setWeekAndMinute() {
		iv_rouse_bgweek1.setVisibility(weekOn1 ? View.VISIBLE : View.GONE);
		iv_rouse_bgweek2.setVisibility(weekOn2 ? View.VISIBLE : View.GONE);
		iv_rouse_bgweek3.setVisibility(weekOn3 ? View.VISIBLE : View.GONE);
		iv_rouse_bgweek4.setVisibility(weekOn4 ? View.VISIBLE : View.GONE);
		iv_rouse_bgweek5.setVisibility(weekOn5 ? View.VISIBLE : View.GONE);
		iv_rouse_bgweek6.setVisibility(weekOn6 ? View.VISIBLE : View.GONE);
		iv_rouse_bgweek7.setVisibility(weekOn7 ? View.VISIBLE : View.GONE);
		
		iv_rouse_minute1.setVisibility(minuteOn1 ? View.VISIBLE : View.GONE);
		iv_rouse_minute2.setVisibility(minuteOn2 ? View.VISIBLE : View.GONE);
		iv_rouse_minute3.setVisibility(minuteOn3 ? View.VISIBLE : View.GONE);
		iv_rouse_minute4.setVisibility(minuteOn4 ? View.VISIBLE : View.GONE);
		iv_rouse_minute5.setVisibility(minuteOn5 ? View.VISIBLE : View.GONE);
	}

	private void setTime(int prehour, int preminute) {
		//设置时间
		setShowTime(prehour,preminute);
		
		// setShowTime has already set selectedHour and selectedMinute at this point, so a listener
		// reached from here can parse them.
		pv_rouse_timehour.setSelected(prehour);
		pv_rouse_timeminute.setSelected(preminute);
		
	}

	private void setShowTime(int prehour, int preminute) {
		System.out.println(prehour+":"+preminute);
		String currentTime = CommonUtil.getCurrentTime();
		String [] split = currentTime.split(":");
		// Both times are compared as minutes since midnight.
		int now = Integer.parseInt(split[0])*60+Integer.parseInt(split[1]);
		int setTime = prehour*60+preminute;
		System.out.println("now="+now);
		System.out.println("setTime="+setTime);
		// A chosen time earlier than now counts as tomorrow: now 22:30 (1350) and chosen 07:15
		// (435) give 1440 - 915 = 525 minutes, shown as 8 and 45. Equal times give 0.
		int time = 0;
		if(setTime>=now){
			time = setTime-now;
		}else {
			time = 24 * 60 - (now - setTime);
		}
		int hour = time/60;
		int minute = time%60;
		
		tv_rouse_timehour.setText(hour+"");
		tv_rouse_timeminute.setText(minute+"");
		
		// Stores the chosen time, not the remaining time; confirm parses these strings back into
		// numbers.
		selectedHour = prehour+"";
		selectedMinute = preminute+"";
	}

	private void init() {
		sendDataIntent = new Intent("com.lorrato.magiclamp.RETURN_DATA");
		pv_rouse_timehour = (PickerView) findViewById(R.id.pv_rouse_timehour);
		pv_rouse_timeminute = (PickerView) findViewById(R.id.pv_rouse_timeminute);
		List<String> timehour = new ArrayList<String>();
		List<String> timeminute = new ArrayList<String>();
		// Values below 10 get a leading zero, so "07" is shown and Integer.parseInt still turns it
		// back into 7.
		for (int i = 0; i < 24; i++) {
			if(i<10){
				timehour.add("0"+i);
			}else{
				timehour.add(i+"");
			}
		}
		for (int i = 0; i < 60; i++) {
			if(i<10){
				timeminute.add("0"+i);
			}else{
				timeminute.add(i+"");
			}
		}
		pv_rouse_timehour.setData(timehour);
		pv_rouse_timehour.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				selectedHour = text;
				final int inthour = Integer.parseInt(selectedHour);
				final int intminute = Integer.parseInt(selectedMinute);
				CommonUtil.runInMainThread(new Runnable(){
					@Override
					public void run() {
						setShowTime(inthour, intminute);
					}
				});
				
			}
			
		});
		pv_rouse_timeminute.setData(timeminute);
		pv_rouse_timeminute.setOnSelectListener(new PickerView.onSelectListener() {
			
			@Override
			public void onSelect(String text) {
				// Same as the hour listener, with the new minute and the last selected hour.
				selectedMinute = text;
				final int inthour = Integer.parseInt(selectedHour);
				final int intminute = Integer.parseInt(selectedMinute);
				CommonUtil.runInMainThread(new Runnable(){
					@Override
					public void run() {
						setShowTime(inthour, intminute);
					}
				});
				
			}
			
		});
	}
	
	

	@Override
	public void onClick(View v) {
		// Every case falls through to setWeekAndMinute after the switch, so a toggle immediately
		// shows or hides its marker.
		switch (v.getId()) {
		case R.id.ib_rouse_cancel://取消
			finish();
			break;
		case R.id.ib_rouse_confirm://确定
			// Each value is saved with its own commit; LAST_RESPITE_TIME is first reset to 0 and
			// then overwritten by the branch below.
			sp.edit().putInt("PRE_SETHOUR", Integer.parseInt(selectedHour)).commit();
			sp.edit().putInt("PRE_SETMINUTE", Integer.parseInt(selectedMinute)).commit();
			
			sp.edit().putBoolean("BLW1", weekOn1).commit();
			sp.edit().putBoolean("BLW2", weekOn2).commit();
			sp.edit().putBoolean("BLW3", weekOn3).commit();
			sp.edit().putBoolean("BLW4", weekOn4).commit();
			sp.edit().putBoolean("BLW5", weekOn5).commit();
			sp.edit().putBoolean("BLW6", weekOn6).commit();
			sp.edit().putBoolean("BLW7", weekOn7).commit();
			sp.edit().putInt("LAST_RESPITE_TIME", 0).commit();
			
			// Day mask: flag N sets bit N-1, so days 1 and 3 give 1 | 4 = 5 and all seven give
			// 127.
			int week = 0;
			if (weekOn1) {
				week |= 1 << 0;
			}
			if (weekOn2) {
				week |= 1 << 1;
			}
			if (weekOn3) {
				week |= 1 << 2;
			}
			if (weekOn4) {
				week |= 1 << 3;
			}
			if (weekOn5) {
				week |= 1 << 4;
			}
			if (weekOn6) {
				week |= 1 << 5;
			}
			if (weekOn7) {
				week |= 1 << 6;
			}
			
			System.out.println("RouseActiviy:选中星期数的二进制字符串的十进制数="+week);
			
			int setHour = Integer.parseInt(selectedHour);
			int setMinute = Integer.parseInt(selectedMinute);
			
			//发送串口休息定时
			if (!weekOn1 && !weekOn2 && !weekOn3 && !weekOn4 && !weekOn5 && !weekOn6 && !weekOn7) {
				sp.edit().putInt("LAST_RESPITE_TIME", 0).putString("LAST_SAVE_RESPITE_TIME", CommonUtil.getHMS()).commit();
				byte [] b = new byte []{ (byte)0xAE,0x01,0x42,(byte)0xAA};//AE0142AA智能唤醒1关闭的命令
				System.out.println("RouseActivity:智能唤醒1关闭");
				sendDataIntent.putExtra("SEND_DATA", b);
				sendBroadcast(sendDataIntent);
			}else {
				sendRouseCMD(week,setHour,setMinute);//休息定时
				// After the schedule is sent, the value from getRouseTime is stored together with
				// the current time from getHMS.
				int rouseTime = CommonUtil.getRouseTime();
				sp.edit().putInt("LAST_RESPITE_TIME", rouseTime).putString("LAST_SAVE_RESPITE_TIME", CommonUtil.getHMS()).commit();
			}
			
			//延时，先设定休息定时再设定延时唤醒
			CommonUtil.getHandler().postDelayed(new Runnable() {
				
				// The accumulator lives in the runnable and is filled once, when the runnable
				// runs.
				int time = 0;
				@Override
				public void run() {
					// Selected delays add up in minutes: buttons 1 and 3 give 3 + 10 = 13, which
					// becomes 780 seconds.
					if (minuteOn1) {
						time += 3;
					}
					if (minuteOn2) {
						time += 5;
					}
					if (minuteOn3) {
						time += 10;
					}
					if (minuteOn4) {
						time += 15;
					}
					if (minuteOn5) {
						time += 30;
					}
					time *= 60;
					
					// With no delay selected the fixed command bytes are broadcast; the stored
					// remaining time is cleared only when no day is selected either.
					if(!minuteOn1 && !minuteOn2 && !minuteOn3 && !minuteOn4 && !minuteOn5){
						if(!weekOn1 && !weekOn2 && !weekOn3 && !weekOn4 && !weekOn5 && !weekOn6 && !weekOn7){
							sp.edit().putInt("LAST_RESPITE_TIME", 0).commit();
						}
						byte [] b = new byte []{ (byte)0xAE,0x01,0x43,(byte)0xAA};//AE0143AA智能唤醒2关闭的命令
						System.out.println("RouseActivity:智能唤醒2关闭");
						sendDataIntent.putExtra("SEND_DATA", b);
						sendBroadcast(sendDataIntent);
					}else {
						// The delay command is sent when getRouseTime returns 0, or when it is
						// positive and larger than the delay in seconds; a negative value sends
						// nothing.
						int rouseTime = CommonUtil.getRouseTime();
						if(rouseTime>0){
							if(time<rouseTime){
								sendRouseCMD(time);//智能唤醒
							}
						}else if(rouseTime == 0){
							sendRouseCMD(time);
						}
					}
					
					// Set on every run, whichever branch was taken.
					CommonUtil.setRouseJust = true;
				}
			}, 1000);
			
			 
			// The posted runnable still runs one second after this finish, broadcasting through
			// this activity and writing through sp.
			finish();
			break;
		case R.id.btn_rouse_week7:
			weekOn7 = !weekOn7;
			break;
		case R.id.btn_rouse_week1:
			weekOn1 = !weekOn1;
			break;
		case R.id.btn_rouse_week2:
			weekOn2 = !weekOn2;
			break;
		case R.id.btn_rouse_week3:
			weekOn3 = !weekOn3;
			break;
		case R.id.btn_rouse_week4:
			weekOn4 = !weekOn4;
			break;
		case R.id.btn_rouse_week5:
			weekOn5 = !weekOn5;
			break;
		case R.id.btn_rouse_week6:
			weekOn6 = !weekOn6;
			break;
		case R.id.btn_rouse_minute1:
			minuteOn1 = !minuteOn1;
			break;
		case R.id.btn_rouse_minute2:
			minuteOn2 = !minuteOn2;
			break;
		case R.id.btn_rouse_minute3:
			minuteOn3 = !minuteOn3;
			break;
		case R.id.btn_rouse_minute4:
			minuteOn4 = !minuteOn4;
			break;
		case R.id.btn_rouse_minute5:
			minuteOn5 = !minuteOn5;
			break;

		default:
			break;
		}
		setWeekAndMinute();
	}

	/**
	 * @param time 距离发送智能唤醒的秒数
	 */
	private void sendRouseCMD(int time) {
		// Seconds are cut to whole minutes, so 90 seconds wakes after 1 minute and the toast says
		// 1.
		int minutes = time/60;
		Toast.makeText(this, minutes+"分钟后唤醒！", Toast.LENGTH_SHORT).show();
		//当前时间
		String currentTime = CommonUtil.getCurrentTime();
		String[] split = currentTime.split(":");
		int cthour = Integer.parseInt(split[0]);
		int ctmin = Integer.parseInt(split[1]);

		//唤醒时间
		int respiteTime = cthour*60+ctmin+minutes;
		// Wraps past midnight: now 23:50 (1430) plus 13 minutes gives 1443, which becomes 3, that
		// is 00:03.
		if(respiteTime>=24*60){
			respiteTime -= 24*60;//当天已经超过24点
		}
		//当前时间+需要休息的时间--->闹钟设定时间
		cthour = respiteTime/60;
		ctmin = respiteTime%60;
		
		CommonUtil.sendRouseCMD(this, sendDataIntent, cthour, ctmin);
		
		//保存最后的休息定时
		int lastRespite = minutes*60;
		if (CommonUtil.respiteSleepTime > 0) {
			lastRespite += CommonUtil.respiteSleepTime;
		}
		sp.edit().putInt("LAST_RESPITE_TIME", lastRespite).putString("LAST_SAVE_RESPITE_TIME", CommonUtil.getHMS()).commit();
	}
	
	/**
	 * @param weekday 智能唤醒命令时间中的周数字
	 * @param hour 智能唤醒命令时间中的小时
	 * @param min 智能唤醒命令时间中的分钟
	 */
	public void sendRouseCMD(int weekday,int hour,int min){
		// 组装数据发送
		CommonUtil.sendRouseCMD(this, sendDataIntent, weekday, hour, min);
	}
	
	/**
	 * Forwards only the hour and minute to the CommonUtil overload, with no day mask.
	 */
	public void sendRouseCMD(int hour,int min){
		// 组装数据发送
		CommonUtil.sendRouseCMD(this, sendDataIntent, hour, min);
	}

	@Override
	protected void onResume() {
		// ll_rouse_bg is bound during onCreate, so it is set here; the skin is reapplied every
		// time the screen comes back to the front.
		CommonUtil.changeSkin(ll_rouse_bg);
		super.onResume();
	}
	
}
