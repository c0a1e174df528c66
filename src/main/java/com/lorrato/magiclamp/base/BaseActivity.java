/*
 * Base for the app's activities. Registration in the application's activity list is manual through
 * add2list, while onDestroy always removes the activity again, so finishAll only reaches
 * activities that called add2list.
 */
package com.lorrato.magiclamp.base;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lorrato.magiclamp.application.MagicLampApplication;

/**
 * 
 * activity的基类
 * 
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {

	@Override
	public void onClick(View v) {

	}
	
	// 将自己的activity添加到总体的activity集合中
	public void add2list(Activity a) {
		MagicLampApplication application = (MagicLampApplication) getApplication();
		application.add2List(a);
	}

	// 销毁时从总体的activity集合中移除自己
	@Override
	protected void onDestroy() {
		((MagicLampApplication) getApplication()).removeFromList(this);
		super.onDestroy();
	}

	// 销毁软件中所有已存在的Activity
	public void finishAll() {
		MagicLampApplication application = (MagicLampApplication) getApplication();
		// Calls the static finishActivities through the instance; the list it clears is shared by
		// the whole process.
		application.finishActivities();
	}
	
	
}
