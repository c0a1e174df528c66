/*
 * Resets a forgotten password in two server round-trips. Tapping the timer text validates the
 * phone number, starts a 60-second countdown and posts the number to Home/shoujiyz to request a
 * verification code. Tapping OK validates the new password pair and the code, then posts them to
 * Home/yonghuxg. The countdown is one Runnable that reschedules itself on a shared Handler, with
 * time and isCountingDown as its state, and the flag also blocks another code request while it
 * runs. A successful reset stores the returned token and restarts at HomepageActivity, and
 * onDestroy removes the pending countdown callback.
 */
package com.lorrato.magiclamp.activity;

import android.content.Intent;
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

public class ForgetPassword extends BaseActivity {

	private ImageButton ib_forgetpwd_back;
	private EditText et_forgetpwd_phone;
	private EditText et_forgetpwd_pwd;
	private EditText et_forgetpwd_repwd;
	private EditText et_forgetpwd_authcode;
	private TextView tv_forgetpwd_time;
	private LinearLayout ll_forgetpwd_bg;// 换肤使用的背景布局

	private Button btn_forgetpwd_ok;
	/**
	 * Handler that schedules every countdown tick; onDestroy removes runnableSecond from this same
	 * instance, so both calls must use it.
	 */
	private Handler handler = CommonUtil.getHandler();
	/**
	 * Set by the runnable itself and cleared when time reaches 0; while true, a tap on the timer
	 * neither restarts the count nor requests another code.
	 */
	private boolean isCountingDown;
	private Runnable runnableSecond;
	/**
	 * Seconds left on the countdown, decremented once per tick.
	 */
	private int time;
	/**
	 * Phone number last validated for a code request; the reset request reads the input field
	 * again instead of this value.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpwd);
		init();
		// Registers this activity through BaseActivity's add2list; finishAll, called after a
		// successful reset, comes from the same base class.
		add2list(this);
	}

	private void init() {
		ll_forgetpwd_bg = (LinearLayout) findViewById(R.id.ll_forgetpwd_bg);
		ib_forgetpwd_back = (ImageButton) findViewById(R.id.ib_forgetpwd_back);
		et_forgetpwd_phone = (EditText) findViewById(R.id.et_forgetpwd_phone);
		et_forgetpwd_pwd = (EditText) findViewById(R.id.et_forgetpwd_pwd);
		et_forgetpwd_repwd = (EditText) findViewById(R.id.et_forgetpwd_repwd);
		et_forgetpwd_authcode = (EditText) findViewById(R.id.et_forgetpwd_authcode);
		tv_forgetpwd_time = (TextView) findViewById(R.id.tv_forgetpwd_time);
		btn_forgetpwd_ok = (Button) findViewById(R.id.btn_forgetpwd_ok);

		// 设置事件监听
		btn_forgetpwd_ok.setOnClickListener(this);
		ib_forgetpwd_back.setOnClickListener(this);
		tv_forgetpwd_time.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		// 适配皮肤变换的布局
		CommonUtil.changeSkin(ll_forgetpwd_bg);
		super.onResume();
	}

	// 点击事件监听
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ib_forgetpwd_back:
			finish();
			break;
		case R.id.tv_forgetpwd_time:
			String phoneNumber = et_forgetpwd_phone.getText().toString().trim();

			if (TextUtils.isEmpty(phoneNumber)) {
				Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if (!phoneNumber.matches("[1][3-9]\\d{9}")) {
				Toast.makeText(this, "请使用大陆号码注册", Toast.LENGTH_SHORT).show();
				return;
			}
			phone = phoneNumber;

			if (!isCountingDown) {
				// The first tick shows 60s and each later tick one less, so the label runs from
				// 60s down to 1s and returns to the prompt text on the 61st tick, about 60 seconds
				// after the tap.
				time = 60;
				runnableSecond = new Runnable() {
					@Override
					public void run() {
						if (time == 0) {
							tv_forgetpwd_time.setText("获取");
							isCountingDown = false;
						} else {
							tv_forgetpwd_time.setText(time + "s");
							time--;
							isCountingDown = true;
							// Reposts this same runnable, so a countdown has only one chain of
							// ticks.
							handler.postDelayed(this, 1000);
						}

					}
				};
				handler.post(runnableSecond);

				// 获取验证码请求
				HttpUtils httpUtils = CommonUtil.hu;
				RequestParams params = new RequestParams("utf-8");
				// Only the phone number is posted here; the code the user enters is sent later
				// with the reset request.
				params.addBodyParameter("cellPhone", phone);
				httpUtils.send(HttpRequest.HttpMethod.POST,
						CommonUtil.url+"Home/shoujiyz", params,
						new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						System.out.println(exception);
						Toast.makeText(CommonUtil.getContext(), "获取验证码失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						System.out.println(result);
						try {
							JSONObject jo = new JSONObject(result);
							// Field a is the status: -2 means a code was sent too recently and -3
							// that the number has no account, going by the toasts. Other values
							// show nothing, and the countdown keeps running either way.
							Integer a = (Integer) jo.get("a");

							if (a == -2) {
								Toast.makeText(CommonUtil.getContext(),
										"验证码不能重复发送，请稍后重试",
										Toast.LENGTH_SHORT).show();
							} else if (a == -3) {
								Toast.makeText(CommonUtil.getContext(),
										"该号码未注册账号",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A body that is not JSON, or has no field a, lands here; the
							// countdown is not stopped.
							System.out.println("服务器返回数据格式有误！！！");
							Toast.makeText(CommonUtil.getContext(),
									"验证码获取失败！", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}

					}
				});
			}
			break;
		case R.id.btn_forgetpwd_ok:
			final String password = et_forgetpwd_pwd.getText().toString()
					.trim();
			final String rePassword = et_forgetpwd_repwd.getText().toString()
					.trim();

			// 检测密码输入格式是否正确，两边密码是否一致
			if (TextUtils.isEmpty(password) && TextUtils.isEmpty(rePassword)) {
				Toast.makeText(this, "密码和确认密码不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if (!password.equals(rePassword)) {
				Toast.makeText(this, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
				return;
			} else if (!password.matches("[0-9A-Za-z]{6,12}")) {
				Toast.makeText(this, "密码格式不正确", Toast.LENGTH_SHORT).show();
				Toast.makeText(this, "密码为6~12数字和字母（区分大小写）组成！",
						Toast.LENGTH_SHORT).show();
				return;
			}

			final String authCode = et_forgetpwd_authcode.getText().toString()
					.trim();
			// 判断验证码是否为空
			if (TextUtils.isEmpty(authCode)) {
				Toast.makeText(CommonUtil.getContext(), "验证码不能为空",
						Toast.LENGTH_SHORT).show();
				return;
			}

			HttpUtils httpUtils = CommonUtil.hu;
			RequestParams params = new RequestParams("utf-8");
			// The phone is read from the field at submit time, so editing it after requesting the
			// code changes which number is sent.
			params.addBodyParameter("cellPhone", et_forgetpwd_phone.getText().toString().trim());
			params.addBodyParameter("verification", authCode);
			params.addBodyParameter("password", password);
			httpUtils.send(HttpRequest.HttpMethod.POST,
					CommonUtil.url+"Home/yonghuxg", params,
					new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException exception, String msg) {
					System.out.println(exception);
					Toast.makeText(CommonUtil.getContext(),
							"修改密码失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					try {
						JSONObject jb = new JSONObject(result);
						Integer a = (Integer) jb.get("a");
						// 验证码正确，并且修改密码成功
						if (a == 1) {
							// On status 1, field b holds the new login token. It replaces
							// CommonUtil.token and is persisted under TOKEN with a synchronous
							// commit.
							String token = jb.getString("b");
							CommonUtil.token = token;
							CommonUtil.getSp().edit().putString("TOKEN", token)
									.commit();
							Intent intent = new Intent(
									getApplicationContext(),
									HomepageActivity.class);
							intent.putExtra("FROM_WHERE", 2);
							// Activities are closed through BaseActivity before the homepage
							// starts, and FROM_WHERE 2 is passed to HomepageActivity as an extra.
							finishAll();
							startActivity(intent);
						} else if (a == -1) {
							// Status -1 means a wrong code; any other status is ignored without a
							// message.
							Toast.makeText(CommonUtil.getContext(),
									"验证码有误", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						System.out.println("服务器返回数据格式有误！！！");
						Toast.makeText(CommonUtil.getContext(),
								"验证码无效！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// Stops further ticks so the runnable no longer updates the destroyed activity's views.
		handler.removeCallbacks(runnableSecond);
		super.onDestroy();
	}
}
