/*
 * Scans for BLE lamps and connects to the first one that accepts, or else opens
 * FailConnectionActivity. On creation it wipes the previous connection (saved address, GATT, the
 * "key" file). searching() then turns Bluetooth on, scans for 3 s with MyLeScanCallback and reads
 * CommonUtil.devicesList. A background thread then tries each listed device in turn through
 * ExchangeDataService. showSearchActivity and searchTask let onDestroy stop the pending steps, so
 * a closed screen does not open the failure screen.
 */
package com.lorrato.magiclamp.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.callback.MyLeScanCallback;
import com.lorrato.magiclamp.domain.BLEDevice;
import com.lorrato.magiclamp.domain.SendObjectManager;
import com.lorrato.magiclamp.service.ExchangeDataService;
import com.lorrato.magiclamp.utils.CommonUtil;

import java.io.File;

/**
 * 搜索设备
 */
public class SearchEquipmentActivity extends BaseActivity {
	private ImageButton ib_searchequipment_back;
	private LinearLayout ll_searchequipment_bg; // 背景
	/**
	 * Read from the launching intent's extra (default 0) and passed on to the scan callback, the
	 * service and FailConnectionActivity.
	 */
	private int fromWhere;
	/**
	 * True from onCreate until onDestroy; the delayed and background tasks check it before opening
	 * FailConnectionActivity, because they may finish after this screen is gone.
	 */
	private boolean showSearchActivity;
	private MyLeScanCallback myLeScanCallback;
	/**
	 * Holds whichever runnable was posted last (the 500 ms retry or the 3 s stop), so onDestroy
	 * can remove it from the shared handler.
	 */
	private Runnable searchTask; // 等待蓝牙打开或停止扫描的延时任务

	private BluetoothAdapter mBluetoothAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchequipment);
		showSearchActivity = true;
		init();
		searching();
		add2list(this);
	}

	private void init() {
		ib_searchequipment_back = (ImageButton) findViewById(R.id.ib_searchequipment_back);
		ll_searchequipment_bg = (LinearLayout) findViewById(R.id.ll_searchequipment_bg);
		ib_searchequipment_back.setOnClickListener(this);
		// Stays true until onDestroy sets it back to false.
		CommonUtil.foregroundSearch = true;
		clearAll();
	}

	/**
	 * 清空上次连接信息，以及恢复默认值
	 */
	private void clearAll() {
		// 清空上次连接信息
		CommonUtil.getSp().edit().putString("DEVICE_ADDRESS", "").commit();
		File f = CommonUtil.getContext().getFileStreamPath("key");
		// Close before dropping the reference, otherwise the old GATT connection would stay open
		// with nothing left to close it.
		if (SendObjectManager.gatt != null) {
			SendObjectManager.gatt.close();
		}
		SendObjectManager.gatt = null;
		SendObjectManager.writeCharacteristic = null;
		if (f.exists()) {
			f.delete();
		}
	}
	
	public void searching() {
		// Set to 2 here and reset to 0 in onDestroy.
		CommonUtil.WHO_IS_SEARCHING = 2;
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = CommonUtil.getAdapter();
		}
		if (!mBluetoothAdapter.isEnabled()) {
			// enable() is asynchronous: while the adapter turns on, the search waits for it
			if (mBluetoothAdapter.enable() && !mBluetoothAdapter.isEnabled()) {
				// searching() re-enters this check every 500 ms until the adapter reports enabled,
				// and only then goes on to scan.
				CommonUtil.getHandler().postDelayed(searchTask = new Runnable() {
					@Override
					public void run() {
						searching();
					}
				}, 500);
				return;
			}
		}
		fromWhere = getIntent().getIntExtra("fromWhere", 0);
		// Created once and kept, so startLeScan, stopLeScan and onDestroy all use the same
		// callback instance.
		if (myLeScanCallback == null) {
			System.out.println("搜索设备fromWhere："+fromWhere);
			myLeScanCallback = new MyLeScanCallback(this, true, fromWhere);
		}
		// 搜索蓝牙设备
		new Thread() {
			@Override
			public void run() {
				// Clearing before each scan means the 3 s check below sees only devices found by
				// this scan.
				CommonUtil.devicesList.clear();
				mBluetoothAdapter.startLeScan(myLeScanCallback);
				CommonUtil.showTag(1);
				System.out.println("开始扫描");
			}

		}.start();

		// 延迟3秒后停止扫描设备
		CommonUtil.getHandler().postDelayed(searchTask = new Runnable() {
			@Override
			public void run() {
				mBluetoothAdapter.stopLeScan(myLeScanCallback);
				CommonUtil.showTag(2);
				System.out.println("扫描结束");				
				// With no device found the failure screen opens at once and no connection thread
				// starts.
				if (CommonUtil.devicesList.size() == 0) {// 未扫描到设备
					// 相关界面显示 
					if (showSearchActivity) {
						Intent intent = new Intent(SearchEquipmentActivity.this, FailConnectionActivity.class);
						intent.putExtra("fromWhere", fromWhere);
						System.out.println("SearchEquipmentActivity:未搜索到设备");
						startActivity(intent);
						SearchEquipmentActivity.this.finish();	
					}
				} else if (CommonUtil.devicesList.size() > 0) { // 当蓝牙设备列表大于0
					// 连接蓝牙设备
					new Thread() {
						public void run() {
							int i = 0;
							for (final BLEDevice bleDevice : CommonUtil.devicesList) {
								i++;
								System.out.println("SearchEquipment:正在连接第" + i + "个设备");
								final Intent serviceIntent = new Intent(SearchEquipmentActivity.this, ExchangeDataService.class);
								serviceIntent.putExtra("fromWhere", fromWhere);
								System.out.println("SeqrchEquipmentActivity：存的fromWhere="+fromWhere);
								// The target address goes to the TEMP_ADDRESS preference before
								// startService, since the service intent carries only fromWhere.
								CommonUtil.getSp().edit().putString("TEMP_ADDRESS", bleDevice.device.getAddress()).commit(); 
								startService(serviceIntent);
								// Fixed wait per device, after which CommonUtil.isKey decides the
								// outcome. Example: three devices that all fail take 3 s of scan +
								// 3 × 9 s = 30 s before the failure screen.
								SystemClock.sleep(9000);
								if (CommonUtil.isKey) {// 本次连接成功
									System.out.println("SearchEquipment:连接第" + i + "个设备成功");
									break;
								} else { // 本次连接失败
									// A failed attempt is disconnected and its service stopped
									// before the next address is written and tried.
									CommonUtil.disconnectCMD();
									stopService(serviceIntent);
									System.out.println("SearchEquipment:连接第" + i + "个设备失败");
								}
							}
							// Reached either after the break (isKey true) or after every device
							// was tried without success.
							if (!CommonUtil.isKey) { // 失败
								if (showSearchActivity) {
									Intent intent = new Intent(SearchEquipmentActivity.this, FailConnectionActivity.class);
									intent.putExtra("fromWhere", fromWhere);
									System.out.println("SearchEquipmentActivity:所有设备都未连上");
									startActivity(intent);
									SearchEquipmentActivity.this.finish();
								}
							}
						}

					}.start();
				}
			}
		}, 3000);
	}

	@Override
	public void onClick(View v) {
		CommonUtil.disconnectCMD();
		finish();
	}

	@Override
	protected void onDestroy() {
		// 离开界面时不再等待、扫描或连接
		CommonUtil.getHandler().removeCallbacks(searchTask);
		mBluetoothAdapter.stopLeScan(myLeScanCallback);
		// Once this is false, a running connection loop still finishes its attempts but no longer
		// opens FailConnectionActivity.
		showSearchActivity = false;		
		CommonUtil.foregroundSearch = false;
		System.out.println("SearchEquipmentActivity:搜索设备界面destory");		
		CommonUtil.WHO_IS_SEARCHING = 0;
		super.onDestroy();
	}

	@Override
	protected void onResume() {			
		CommonUtil.changeSkin(ll_searchequipment_bg);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen in any way finishes it, which runs onDestroy and cancels the scan and
		// pending tasks.
		finish();		
	}

}
