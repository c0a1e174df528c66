/*
 * Second step of registration: shows the phone number saved under REGISTER_PHONE, requests a
 * verification code for it, and submits the typed code together with the phone and the password
 * saved under REGISTER_PASSWORD. A successful registration stores the returned token in
 * CommonUtil.token and in preferences under TOKEN, then opens SettingActivity. Tapping the time
 * label starts a 60-second countdown runnable on the shared handler; the fields isCountingDown,
 * time and runnableSecond hold its state, which blocks new requests while it runs. Pending ticks
 * are removed on back, on successful registration and in onDestroy so they stop updating this
 * screen.
 */
package com.lorrato.magiclamp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证码Activity
 */
public class AuthcodeActivity extends BaseActivity {

	private ImageButton ib_authcode_back;
	private TextView tv_authcode_phone;
	private TextView tv_authcode_time;
	private EditText et_authcode_authcode;
	private Button btn_authcode_confirm;
	private LinearLayout ll_authcode_bg;
	private String phone;
	/**
	 * Countdown ticks are posted here, which is why runnableSecond is removed whenever the screen
	 * closes or registration succeeds.
	 */
	private Handler handler = CommonUtil.getHandler();
	private SharedPreferences sp;
	/**
	 * Blocks a second code request while the countdown runs; it is set by the runnable itself and
	 * cleared when time reaches 0 or after registration.
	 */
	private boolean isCountingDown;
	private Runnable runnableSecond;
	/**
	 * Seconds left, reset to 60 at each request and decremented once per tick.
	 */
	private int time;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_authcode);
		this.init();
		add2list(this);
		
	}

	/**
	 * 初始化components
	 */
	private void init() {

		ib_authcode_back = (ImageButton) this.findViewById(R.id.ib_authcode_back);
		tv_authcode_phone = (TextView) this.findViewById(R.id.tv_authcode_phone);
		tv_authcode_time = (TextView) this.findViewById(R.id.tv_authcode_time);
		et_authcode_authcode = (EditText) this.findViewById(R.id.et_authcode_authcode);
		btn_authcode_confirm = (Button) this.findViewById(R.id.btn_authcode_confirm);
		ll_authcode_bg = (LinearLayout) this.findViewById(R.id.ll_authcode_bg);
		ib_authcode_back.setOnClickListener(this);
		btn_authcode_confirm.setOnClickListener(this);
		tv_authcode_time.setOnClickListener(this);
		sp = CommonUtil.getSp();
		// Falls back to an empty string when nothing was saved for the phone, and that value is
		// sent as is.
		phone = sp.getString("REGISTER_PHONE", "");
		tv_authcode_phone.setText(phone);

	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.ib_authcode_back:
			// The pending tick is removed before finishing so the runnable stops posting itself
			// once this screen is gone.
			handler.removeCallbacks(runnableSecond);
			finish();
			break;
		case R.id.tv_authcode_time:
			if (!isCountingDown) {
				time=60;
				// 倒计时，每秒刷新一次
				runnableSecond = new Runnable() {
					@Override
					public void run() {
						// Trace from 60: the ticks show "60s" down to "1s", then time is 0 and the
						// next tick restores the label and stops reposting, about 60 seconds in
						// all.
						if(time==0){
							tv_authcode_time.setText("获取") ;
							isCountingDown=false;
						}else{
							tv_authcode_time.setText(time+"s");
							time--;
							isCountingDown=true;
							AuthcodeActivity.this.handler.postDelayed(this, 1000);
						}
					}
				};
				// post runs the first tick at once, so the label switches to "60s" without a
				// one-second delay.
				AuthcodeActivity.this.handler.post(runnableSecond);

				HttpUtils httpUtils = CommonUtil.hu;
				RequestParams params = new RequestParams("utf-8");
				params.addBodyParameter("cellPhone", phone);
				httpUtils.send(HttpRequest.HttpMethod.POST, CommonUtil.url+"Home/yonghuyz",
						params, new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException exception, String msg) {
								System.out.println(exception);
								Toast.makeText(CommonUtil.getContext(), "获取验证码失败", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								String result = responseInfo.result;
								System.out.println(result);
								try {
									JSONObject jb = new JSONObject(result);
									// Only flag -2 is reported as a failure; any other flag value
									// produces no message, and a missing key lands in the catch.
									Integer flag = (Integer) jb.get("flag");
									if(flag==-2){
										Toast.makeText(CommonUtil.getContext(), "验证码获取失败，请稍后重试", Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									Toast.makeText(CommonUtil.getContext(), "验证码获取失败！", Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
						});
			}
			break;
		case R.id.btn_authcode_confirm:
			final String code = et_authcode_authcode.getText().toString().trim();
			// An empty or whitespace-only code stops here without a request.
			if(TextUtils.isEmpty(code)){
				Toast.makeText(CommonUtil.getContext(), "验证码不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			else{
				HttpUtils httpUtils = CommonUtil.hu;
				RequestParams params = new RequestParams("utf-8");
				params.addBodyParameter("cellPhone", phone);
				params.addBodyParameter("verification", code);
				// The password comes from the preferences saved by the previous registration step;
				// it is empty if nothing was saved.
				String password = sp.getString("REGISTER_PASSWORD", "");
				params.addBodyParameter("password", password);
				httpUtils.send(HttpRequest.HttpMethod.POST, CommonUtil.url+"Home/zhuce",
						params, new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException exception, String msg) {
								System.out.println(exception);
								Toast.makeText(CommonUtil.getContext(), "注册失败", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								String result = responseInfo.result;
								try {
									JSONObject jb = new JSONObject(result);
									// "a" equal to 1 means registered, with the token in "b"; -1
									// means the code was rejected; other values show nothing.
									Integer resultCode = (Integer)jb.get("a");
									if(resultCode==1){
										CommonUtil.token = jb.getString("b");
										// commit writes synchronously, so the saved token is on
										// disk before SettingActivity starts.
										sp.edit().putString("TOKEN", CommonUtil.token).commit();
										startActivity(new Intent(CommonUtil.getContext(),SettingActivity.class));
										// Stopping the countdown and resetting time and the flag
										// lets a new code be requested if the user returns to this
										// screen.
										handler.removeCallbacks(runnableSecond);
										time = 60;
										isCountingDown=false;
									}
									if(resultCode==-1){
										Toast.makeText(CommonUtil.getContext(), "验证码无效", Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									System.out.println("服务器返回数据格式有误！！！");
									Toast.makeText(CommonUtil.getContext(), "验证码无效！", Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
						});
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		//动态设置背景图片
		CommonUtil.changeSkin(ll_authcode_bg);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Removes any pending tick so the runnable does not keep running and updating views after
		// the activity is destroyed.
		handler.removeCallbacks(runnableSecond);
		super.onDestroy();
	}
}
