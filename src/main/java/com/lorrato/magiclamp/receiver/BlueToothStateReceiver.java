/*
 * Listens for broadcasts, and 2 seconds after each one, if the adapter is enabled, counts it;
 * every second counted event, when the shared WHO_IS_SEARCHING value is 0, checks that a device
 * address is stored and a "key" file exists before scanning. A scan round runs up to three
 * Bluetooth LE scans of 3 seconds each on the shared handler. After each scan it reads the
 * HOMEPAGE_ISCONNECTION preference; while that stays 0, it scans again, and after the third it
 * hands off to the auto-connect service.
 */
package com.lorrato.magiclamp.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorrato.magiclamp.callback.MyLeScanCallback;
import com.lorrato.magiclamp.utils.CommonUtil;

import java.io.File;

public class BlueToothStateReceiver extends BroadcastReceiver {
	
	/**
	 * Counts enabled-adapter events from 0 and wraps back to 0 at 2.
	 */
	private int state;
	private MyLeScanCallback myLeScanCallback;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Ranges from 1 to 4 within a round; 4 means three scans found no connection.
	 */
	private int searchNum;
	private Context context;
	
	
	public BlueToothStateReceiver(Context context){
		this.context = context;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		CommonUtil.getHandler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Only acts on every second broadcast received while the adapter is enabled
				if(CommonUtil.getAdapter().isEnabled()){
					state++;
					if(state == 2){
						state = 0;
						if(CommonUtil.WHO_IS_SEARCHING == 0){
							initBLE();
						}
					}
				}
			}
		}, 2000);
	}

	protected void initBLE() {
		mBluetoothAdapter = CommonUtil.getAdapter();
		
		String deviceAddress = CommonUtil.getSp().getString("DEVICE_ADDRESS", "");
		
		File keyFile = CommonUtil.getContext().getFileStreamPath("key");
		if(!TextUtils.isEmpty(deviceAddress) && keyFile.exists()){
			searching();
		}
	}
	
	public void searching(){
		//搜索负责搜索，连接交给Service
		
		
		if (mBluetoothAdapter == null) {
            mBluetoothAdapter = CommonUtil.getAdapter();
        }
        
        if(!mBluetoothAdapter.isEnabled()){
			mBluetoothAdapter.enable();
		}
        
        if(myLeScanCallback == null){
        	myLeScanCallback = new MyLeScanCallback(context, true,2);
        }
        
        new Thread(){
        	  public void run(){
        		  // Clears the flag first, so a value left from an earlier round cannot end this
        		  // round.
        		  CommonUtil.getSp().edit().putInt("HOMEPAGE_ISCONNECTION", 0).commit();
        		  mBluetoothAdapter.startLeScan(myLeScanCallback);
        		  // Each round counts its scans anew: this first scan is 1.
        		  searchNum = 1;
        		  System.out.println("BlueToothStateReceiver:第"+searchNum+"次搜索");
        		  CommonUtil.getHandler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// The scan is stopped only when the callback reports that it is still
						// scanning.
						if(myLeScanCallback.getIsScan()){
							System.out.println("BlueToothStateReceiver:第"+searchNum+"次搜索结束");
							mBluetoothAdapter.stopLeScan(myLeScanCallback);
						}
						
						int connected = CommonUtil.getSp().getInt("HOMEPAGE_ISCONNECTION", 0);
						if(connected == 0){
							searchNum ++;
							// For example, after scan 3 fails, searchNum becomes 4, and the
							// service starts about 9 seconds after the round began.
							if(searchNum > 3){
								CommonUtil.startAutoConnectService(context);
							}else{
								mBluetoothAdapter.startLeScan(myLeScanCallback);
								System.out.println("BlueToothStateReceiver:第"+searchNum+"次搜索");
								// Reposts this same runnable to check again after the next
								// 3-second scan.
								CommonUtil.getHandler().postDelayed(this, 3000);
							}
						}
					}
        		  }, 3000);
        	  }
        }.start();
	}
}
