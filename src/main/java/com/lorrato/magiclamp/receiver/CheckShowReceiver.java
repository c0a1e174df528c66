package com.lorrato.magiclamp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.utils.CommonUtil;

public class CheckShowReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(final Context context, Intent intent) {
		System.out.println("收到修改界面广播");
		// The homepage that registered this receiver (the context given here may be its base context).
		final HomepageActivity homepageActivity = CommonUtil.ha;
		System.out.println("ha.currentState="+homepageActivity.currentState);
		System.out.println("CommonUtil.openSleepModel="+CommonUtil.openSleepModel);
		// Nothing is done once currentState is 2 or sleep mode is off.
		if(homepageActivity.currentState != 2){
			if(CommonUtil.openSleepModel){
				// The first attempt runs at once on the main thread, before the delayed retries.
				CommonUtil.runInMainThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(context, "正在恢复上次的使用状态,请稍后", Toast.LENGTH_SHORT).show();
						homepageActivity.monitoring();
					}
				});
				
				// Keep retrying every 3 seconds until the state reaches 2 or sleep mode is off
				CommonUtil.getHandler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(homepageActivity.currentState != 2){
							if(CommonUtil.openSleepModel){
								homepageActivity.monitoring();
								CommonUtil.getHandler().postDelayed(this, 3000);
							}
						}
					}
				}, 3000);
			}
		}
	}

}
