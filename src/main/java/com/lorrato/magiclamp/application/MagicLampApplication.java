/*
 * Holds app-wide singletons in static fields that onCreate fills once the process starts:
 * application context, main thread and its kernel thread id, a main-thread Handler, the
 * "magiclampinfo" preferences and the Bluetooth adapter. The getters return null if they are read
 * before onCreate has run. It also keeps a list of live activities so finishActivities can close
 * them all, and it registers a push message handler. Custom push messages "1" and "2" are turned
 * into flags and strings in the shared preferences and then announced by a broadcast, so a
 * receiver reads the data from the preferences, not from the intent.
 */
package com.lorrato.magiclamp.application;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Process;

import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class MagicLampApplication extends Application {

	// 全局Context
	private static Context context;
	// 主线程
	private static Thread mainThread;
	// 主线程id
	private static int mainThreadId;
	// 主线程的Handler
	private static Handler handler;
	// SharedPreferences对象
	private static SharedPreferences sp;

	// 用于保存当前程序的Activity以便在后期当需要退出时直接销毁所有的Activity即可
	private static ArrayList<Activity> activityList;

	// 蓝牙适配器
	private static BluetoothAdapter adapter;

	/**
	 * Only adds; there is no duplicate check. An activity stays referenced until it is destroyed
	 * (removeFromList) or finishActivities clears the list.
	 */
	public void add2List(Activity a) {
		activityList.add(a);
	}

	public void removeFromList(Activity a) {
		activityList.remove(a);
	}

	/**
	 * Each listed activity gets finish(), which only schedules its destruction. The list is
	 * cleared right after, so the removeFromList calls that later come from BaseActivity.onDestroy
	 * find nothing to remove.
	 */
	public static void finishActivities() {
		System.out.println("activity集合长度：" + activityList.size());
		// iterator只能遍历，不能删除或增加集合中的元素
		// 这适合所有集合，记住使用iterator就不要使用集合的方法删除
		for (Activity a : activityList) {
			if (a != null) {
				a.finish();
				System.out.println("关闭:" + a);
			}
		}

		activityList.clear();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// 初始化工具
		handler = new Handler();
		// The list must exist before any activity registers through add2List.
		activityList = new ArrayList<Activity>();
		context = getApplicationContext();
		mainThread = Thread.currentThread();
		// Process.myTid() is the kernel thread id, not Thread.getId(), so compare it only with
		// other Process.myTid() values.
		mainThreadId = Process.myTid();
		sp = getSharedPreferences("magiclampinfo", Context.MODE_PRIVATE);

		// 获取蓝牙适配器
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter() returns null on hardware without Bluetooth, so callers of the static
		// getAdapter must allow for null.
		adapter = manager.getAdapter();

		// 初始化全局推送服务
		initPush();
	}

	private void initPush() {

		PushAgent mPushAgent = PushAgent.getInstance(this);

		UmengMessageHandler messageHandler = new UmengMessageHandler() {
			public void dealWithCustomMessage(final Context context,
					final UMessage msg) {

				// Posting to the main looper makes the preference writes and broadcasts below run
				// on the main thread, whatever thread delivered the message.
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						boolean isClickOrDismissed = true;
						if (isClickOrDismissed) {
							UTrack.getInstance(getApplicationContext())
									.trackMsgClick(msg);
						} else {
							UTrack.getInstance(getApplicationContext())
									.trackMsgDismissed(msg);
						}
						System.out
								.println("MagicLampApplication:"
										+ msg.custom);
						// Only the custom values "1" (activity push) and "2" (sleep report push)
						// change state; for any other value, or a null custom, only the tracking
						// call and the log run.
						if ("1".equals(msg.custom)) {
							// PICURL、ACTIVITYURL
							String picUrl = "";
							String activityUrl = "";
							// Keys are matched case-insensitively. A missing key leaves its value
							// as the empty string, which is still stored, and when a key repeats
							// the last entry wins.
							for (Map.Entry<String, String> entry : msg.extra
									.entrySet()) {
								String key = entry.getKey();
								String value = entry.getValue();
								System.out.println("MagicLampApplication:" + key
										+ "=" + value);
								if ("PICURL".equalsIgnoreCase(key)) {
									picUrl = value;
								} else if ("ACTIVITYURL".equalsIgnoreCase(key)) {
									activityUrl = value;
								}
							}

							// 存储起来了
							sp.edit().putBoolean("ACTIVITY_PAUSH", true)
									.putString("ACTIVITY_PASUH_PICURL", picUrl)
									.putString("ACTIVITY_PASUH_ACTIVITYURL",
											activityUrl).commit();

							// 发广播通知显示活动推送对话框
							Intent intent = new Intent(
									"COM.LORRATO.MAGICLAMP.SHOW_PAUSH_DIALOG");
							// The intent carries no extras; the picture and activity URLs reach a
							// receiver only through the preferences committed above.
							context.sendBroadcast(intent);

						} else if ("2".equals(msg.custom)) {

							// 处理睡眠报告推送：存储起来
							// SLEEP_TITLE,SLEEP_CONTENT
							String sleepTitle = "";
							String sleepContent = "";
							for (Map.Entry<String, String> entry : msg.extra
									.entrySet()) {
								String key = entry.getKey();
								String value = entry.getValue();
								System.out.println("MagicLampApplication:" + key
										+ "=" + value);
								if ("SLEEP_TITLE".equalsIgnoreCase(key)) {
									sleepTitle = value;
								} else if ("SLEEP_CONTENT".equalsIgnoreCase(key)) {
									sleepContent = value;
								}
							}

							// 存储起来了
							SimpleDateFormat df = new SimpleDateFormat();
							// The receive time is stored as text in the pattern yyyy-MM-dd-HH-mm,
							// in the device's default time zone.
							df.applyPattern("yyyy-MM-dd-HH-mm");
							String time = df.format(new Date());
							sp.edit().putBoolean("SLEEP_PAUSH", true)
									.putString("SLEEP_PAUSH_TITLE", sleepTitle)
									.putString("SLEEP_PAUSH_CONTENT", sleepContent)
									.putString("SLEEP_PAUSH_TIME", time)
									.commit();

							// 发广播通知显示睡眠推送
							Intent intent = new Intent(
									"COM.LORRATO.MAGICLAMP.SHOW_SLEEP_PUSH");
							context.sendBroadcast(intent);
						}

					}
				});
			}
		};

		mPushAgent.setMessageHandler(messageHandler);
	}

	public static Context getContext() {
		return context;
	}

	public static Thread getMainThread() {
		return mainThread;
	}

	public static int getMainThreadId() {
		return mainThreadId;
	}

	public static Handler getHandler() {
		return handler;
	}

	public static SharedPreferences getSp() {
		return sp;
	}

	/**
	 * setSp and setAdapter replace the shared instances for every caller of getSp and getAdapter,
	 * not only for the caller that set them.
	 */
	public static void setSp(SharedPreferences sp) {
		MagicLampApplication.sp = sp;
	}

	public static BluetoothAdapter getAdapter() {
		return adapter;
	}

	public static void setAdapter(BluetoothAdapter adapter) {
		MagicLampApplication.adapter = adapter;
	}

}
