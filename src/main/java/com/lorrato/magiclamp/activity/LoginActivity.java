/*
 * Launch screen. When a token is saved, it sets CommonUtil.token and goes straight to
 * HomepageActivity without inflating the layout. Otherwise it offers phone and password login
 * against Home/denglu, registration through AuthcodeActivity after local format checks, password
 * recovery, and QQ, WeChat or Weibo login through SocialProvider. onClick reads both input fields
 * first for every button. A successful login stores the token in preferences and then calls
 * finishAll.
 */
package com.lorrato.magiclamp.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import mobi.brisatia.mobile.sdk.shared.SocialLoginProvider;
import mobi.brisatia.mobile.sdk.shared.SocialProvider;

/**
 * 登录界面（启动界面）：已保存令牌则直接进入首页
 */
public class LoginActivity extends BaseActivity {

	private LinearLayout ll_login_bg;
	private EditText et_login_phone;
	private EditText et_login_password;
	private Button btn_login_login;
	private TextView tv_login_register;
	private TextView tv_login_forgetpwd;
	private ImageButton ib_login_qq;
	private ImageButton ib_login_wx;
	private ImageButton ib_login_sina;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The empty default means no saved session, which leads to the normal login screen.
		String token = CommonUtil.getSp().getString("TOKEN", "");
		if (!TextUtils.isEmpty(token)) {
			CommonUtil.token = token;
			startActivity(new Intent(this, HomepageActivity.class));
			finish();
			// Returning here skips setContentView and init. Because finish is called inside
			// onCreate, the system goes straight to onDestroy without calling onResume, so the
			// missing views are never touched.
			return;
		}
		setContentView(R.layout.activity_login);
		init();
		// Done only on the path that actually shows the login screen.
		add2list(this);
	}

	private void init() {
		ll_login_bg = (LinearLayout) findViewById(R.id.ll_login_bg);
		et_login_phone = (EditText) findViewById(R.id.et_login_phone);
		et_login_password = (EditText) findViewById(R.id.et_login_password);
		btn_login_login = (Button) findViewById(R.id.btn_login_login);
		tv_login_register = (TextView) findViewById(R.id.tv_login_register);
		tv_login_forgetpwd = (TextView) findViewById(R.id.tv_login_forgetpwd);
		ib_login_qq = (ImageButton) findViewById(R.id.ib_login_qq);
		ib_login_wx = (ImageButton) findViewById(R.id.ib_login_wx);
		ib_login_sina = (ImageButton) findViewById(R.id.ib_login_sina);
		btn_login_login.setOnClickListener(this);
		tv_login_register.setOnClickListener(this);
		tv_login_forgetpwd.setOnClickListener(this);
		ib_login_qq.setOnClickListener(this);
		ib_login_wx.setOnClickListener(this);
		ib_login_sina.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		CommonUtil.changeSkin(ll_login_bg);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Both fields are read for every button, including those that never use them.
		String phone = et_login_phone.getText().toString().trim();
		String password = et_login_password.getText().toString().trim();
		switch (v.getId()) {
		case R.id.btn_login_login:
			// Login only checks that the fields are not empty; the stricter format checks apply to
			// registration.
			if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
				Toast.makeText(this, "手机号码和密码不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			login(phone, password);
			break;
		case R.id.tv_login_register:
			// 与找回密码相同的号码和密码校验
			if (TextUtils.isEmpty(phone)) {
				Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if (!phone.matches("[1][3-9]\\d{9}")) {
				Toast.makeText(this, "请使用大陆号码注册", Toast.LENGTH_SHORT).show();
				return;
			} else if (!password.matches("[0-9A-Za-z]{6,12}")) {
				Toast.makeText(this, "密码为6~12数字和字母（区分大小写）组成！", Toast.LENGTH_SHORT).show();
				return;
			}
			// The checked phone and password are stored under REGISTER_PHONE and
			// REGISTER_PASSWORD; AuthcodeActivity is started with no extras.
			CommonUtil.getSp().edit().putString("REGISTER_PHONE", phone)
					.putString("REGISTER_PASSWORD", password).commit();
			startActivity(new Intent(this, AuthcodeActivity.class));
			break;
		case R.id.tv_login_forgetpwd:
			startActivity(new Intent(this, ForgetPassword.class));
			break;
		case R.id.ib_login_qq:
			thirdLogin(SocialLoginProvider.QQ);
			break;
		case R.id.ib_login_wx:
			thirdLogin(SocialLoginProvider.WEIXIN);
			break;
		case R.id.ib_login_sina:
			thirdLogin(SocialLoginProvider.SINA);
			break;
		default:
			break;
		}
	}

	private void login(String phone, String password) {
		RequestParams params = new RequestParams("utf-8");
		params.addBodyParameter("cellPhone", phone);
		params.addBodyParameter("password", password);
		CommonUtil.hu.send(HttpRequest.HttpMethod.POST, CommonUtil.url + "Home/denglu", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				System.out.println(exception);
				Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jb = new JSONObject(responseInfo.result);
					int a = jb.getInt("a");
					// 1 means success with the token in "b"; -2 means the number is not
					// registered; -3 means a wrong password. Any other code does nothing.
					if (a == 1) {
						CommonUtil.token = jb.getString("b");
						CommonUtil.getSp().edit().putString("TOKEN", CommonUtil.token).commit();
						startActivity(new Intent(LoginActivity.this, HomepageActivity.class));
						// The homepage is started first, then finishAll runs.
						finishAll();
					} else if (a == -2) {
						Toast.makeText(getApplicationContext(), "该号码未注册", Toast.LENGTH_SHORT).show();
					} else if (a == -3) {
						Toast.makeText(getApplicationContext(), "密码错误", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "服务器返回数据有误", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}

	private void thirdLogin(int sns) {
		// Only the success path continues, handing userinfo to CommonUtil.threeLogin; onStart does
		// nothing.
		SocialProvider.getInstance(this).getSocialLoginProvider().thirdLogin(this, sns, new SocialLoginProvider.OnAuthListener() {

			@Override
			public void onSuccess(int sns, String[] userinfo) {
				CommonUtil.threeLogin(userinfo, LoginActivity.this);
			}

			@Override
			public void onError(int sns, String msg) {
				Toast.makeText(getApplicationContext(), "授权失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onStart(int sns) {
			}

			@Override
			public void onCancel(int sns) {
				Toast.makeText(getApplicationContext(), "授权取消", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results to the login SDK, so authorizations that come back through
		// onActivityResult can complete.
		SocialProvider.getInstance(this).getSocialLoginProvider().authorizeCallBack(requestCode, resultCode, data);
	}
}
