/*
 * Shows the about screen: the app version, a link to a web page, a user protocol screen and a
 * dialog that can launch another installed app. onCreate inflates the layout and init binds the
 * views and registers this activity as the click listener for each of them. onClick dispatches by
 * view id, including the two buttons inside the dialog, which only get that listener once
 * showdialog has built it. onResume reapplies the background skin every time the screen returns to
 * the foreground.
 */
package com.lorrato.magiclamp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.utils.CommonUtil;

/**
 * 关于我们Activity
 */
public class AboutUsActivity extends BaseActivity {

	private ImageButton ib_aboutus_back;
	private TextView tv_aboutus_version;
	private ScrollView sc_aboutus_bg;
	private LinearLayout ll_aboutus_weixin;
	private LinearLayout ll_aboutus_web;
	private LinearLayout ll_aboutus_protocol;
	private Button btn_aboutus_open;
	private Button btn_aboutus_cancel;
	/**
	 * Stays null until showdialog runs; the open and cancel cases in onClick dismiss it, so they
	 * rely on the dialog having been built first.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_aboutus);
		this.init();
		add2list(this);
	}

	@Override
	protected void onResume() {
		//动态设置背景
		CommonUtil.changeSkin(sc_aboutus_bg);
		super.onResume();
	}

	/**
	 * 初始化component
	 */
	private void init() {

		sc_aboutus_bg = (ScrollView) findViewById(R.id.sc_aboutus_bg);
		tv_aboutus_version = (TextView) findViewById(R.id.tv_aboutus_version);
		ib_aboutus_back = (ImageButton) findViewById(R.id.ib_aboutus_back);
		ll_aboutus_weixin = (LinearLayout) findViewById(R.id.ll_aboutus_weixin);
		ll_aboutus_web = (LinearLayout) findViewById(R.id.ll_aboutus_web);
		ll_aboutus_protocol = (LinearLayout) findViewById(R.id.ll_aboutus_protocol);
		// Any exception from reading the version is caught, so the screen still opens with the
		// version text left as laid out.
		try {
			tv_aboutus_version.setText("应用版本："+CommonUtil.getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		ib_aboutus_back.setOnClickListener(this);
		ll_aboutus_weixin.setOnClickListener(this);
		ll_aboutus_web.setOnClickListener(this);
		ll_aboutus_protocol.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// One listener serves both the page views and the dialog buttons, so every clickable id is
		// handled in this one switch.
		switch (v.getId()) {
		case R.id.ib_aboutus_back:
			this.finish();
			break;
		case R.id.ll_aboutus_weixin:
			showdialog();
			break;
		case R.id.ll_aboutus_web:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.vendor.example"));
			startActivity(intent);
			break;
		case R.id.ll_aboutus_protocol:
			Intent intent2 = new Intent(this,UserProtocolActivity.class);
			startActivity(intent2);
			break;
		case R.id.btn_aboutus_open:
			dialog.dismiss();
			 // getLaunchIntentForPackage returns null when the package is not installed or has no
			 // launchable activity, which leads to the toast instead of a crash.
			 Intent weixinIntent = getPackageManager()
	                    .getLaunchIntentForPackage("com.tencent.mm");
	            if (weixinIntent != null) {
	                startActivity(weixinIntent);
	            } else {
	                Toast.makeText(AboutUsActivity.this, "未发现微信应用", Toast.LENGTH_SHORT).show();
	            }
			break;
		case R.id.btn_aboutus_cancel:
			dialog.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * 显示dialog
	 */
	private void showdialog() {
		// Each call builds a new dialog and overwrites the field; touching outside it does not
		// close it, so its buttons or the back key must be used.
		dialog = new Dialog(this, R.style.CustomDialog);
		dialog.setCanceledOnTouchOutside(false);
		// The no-title feature has to be requested before setContentView, otherwise Android throws
		// when the feature is requested.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_aboutus);
		dialog.show();
		// The buttons live in the dialog's own layout, so they are looked up on the dialog after
		// its content view is set.
		btn_aboutus_open = (Button) dialog.findViewById(R.id.btn_aboutus_open);
		btn_aboutus_cancel = (Button) dialog
				.findViewById(R.id.btn_aboutus_cancel);
		btn_aboutus_open.setOnClickListener(this);
		btn_aboutus_cancel.setOnClickListener(this);
	}

}
