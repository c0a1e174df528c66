/*
 * Collects the user's profile in five steps (name, sex, birth, height, weight), each shown as a
 * fragment in fl_setting_content. step selects the fragment. On Next, the current fragment's value
 * is committed to SharedPreferences, step advances and settingStep() swaps in the next fragment.
 * On the last step the saved values are posted to the server, and SearchEquipmentActivity is
 * opened with fromWhere 1 without waiting for the reply.
 */
package com.lorrato.magiclamp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.base.BaseFragment;
import com.lorrato.magiclamp.fragment.SettingBirthFragment;
import com.lorrato.magiclamp.fragment.SettingHeightFragment;
import com.lorrato.magiclamp.fragment.SettingNameFragment;
import com.lorrato.magiclamp.fragment.SettingSexFragment;
import com.lorrato.magiclamp.fragment.SettingWeightFragment;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户设置 Activity
 */
public class SettingActivity extends BaseActivity {
	private ImageButton ib_setting_back;
	private Button btn_setting_next;
	private LinearLayout ll_setting_bg; // 背景

	/**
	 * Stays within 0..4: back at 0 finishes, and step 4 returns before step++.
	 */
	private int step;
	/**
	 * Always the fragment settingStep() created for the current step; the casts in onClick rely on
	 * this pairing.
	 */
	private BaseFragment fragment;
	private FragmentManager fragmentManager;
	private SettingNameFragment snf;
	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		init();
		add2list(this);
	}

	private void init() {
		sp = CommonUtil.getSp();
		fragmentManager = getSupportFragmentManager();
		ib_setting_back = (ImageButton) findViewById(R.id.ib_setting_back);
		btn_setting_next = (Button) findViewById(R.id.btn_setting_next);
		ll_setting_bg = (LinearLayout) findViewById(R.id.ll_setting_bg);
		ib_setting_back.setOnClickListener(this);
		btn_setting_next.setOnClickListener(this);
		step = 0;
		settingStep();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_setting_back:
			if (step == 0) {
				finish();
			} else {
				// settingStep() then builds a new fragment for the earlier step, so that screen
				// starts from a fresh instance. At step 0 finish() is called and settingStep()
				// still runs once more.
				step--;
			}
			break;
		case R.id.btn_setting_next:// 下一步或提交
			if (step == 0) {
				snf = (SettingNameFragment) fragment;
				String name = snf.getName();
				// An empty name stops here with a toast; the return skips step++ and
				// settingStep(), so the name screen stays.
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
					return;
				} else {
					sp.edit().putString("USER_NICK", ((SettingNameFragment) fragment).getName()).commit();
				}
			} else if (step == 1) {
				sp.edit().putString("USER_SEX", ((SettingSexFragment) fragment).getSex()).commit();
			} else if (step == 2) {
				sp.edit().putString("USER_BIRTH", ((SettingBirthFragment) fragment).getYandM()).commit();
			} else if (step == 3) {
				// Height and weight numbers are stored as strings through + "".
				sp.edit().putString("USER_HEIGHT", ((SettingHeightFragment) fragment).getHeight() + "").commit();
			} else if (step == 4) {
				sp.edit().putString("USER_WEIGHT", ((SettingWeightFragment) fragment).getWeight() + "").commit();
				
				// Values gathered across all steps are read back from preferences; sex falls back
				// to "女" if absent.
				String nick = sp.getString("USER_NICK", "");
				String sex = sp.getString("USER_SEX", "女");
				// "-01" is appended to the stored birth value, and the result is used both as the
				// birthday field and as input to getAge together with "25".
				String birth = sp.getString("USER_BIRTH", "") + "-01";
				String height = sp.getString("USER_HEIGHT", "");
				// Taken from the fragment directly; it is the same value just committed under
				// USER_WEIGHT.
				String weight = ((SettingWeightFragment) fragment).getWeight() + "";
				RequestParams params = new RequestParams("utf-8");
				params.addBodyParameter("Token", CommonUtil.token);
				params.addBodyParameter("humanHeight", height);
				params.addBodyParameter("grade", "1");
				params.addBodyParameter("age", CommonUtil.getAge(birth, "25"));
				params.addBodyParameter("medicalhistory", "");
				params.addBodyParameter("region", "");
				params.addBodyParameter("gender", sex);
				params.addBodyParameter("name", nick);
				params.addBodyParameter("birthday", birth);
				params.addBodyParameter("weight", weight);
				params.addBodyParameter("bloodType", "");
				// Asynchronous: the code below starts SearchEquipmentActivity right away, so the
				// reply can only log, show a toast or prompt a relogin.
				CommonUtil.hu.send(HttpRequest.HttpMethod.POST, CommonUtil.url+"Home/dengxing", params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String msg) {
						System.out.println(exception);
						Toast.makeText(CommonUtil.getContext(), "提交注册信息失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						System.out.println(result);
						try {
							// Field "a" of the reply: 1 means saved, -1 means the token was
							// refused and showRelogin is called, anything else is only logged. A
							// reply that is not JSON goes to the JSONException branch with a
							// toast.
							Integer code = (Integer) new JSONObject(result).get("a");
							if (code == 1) {
								System.out.println("注册信息提交成功");
							} else if (code == -1) {
								CommonUtil.showRelogin(SettingActivity.this);
								System.out.println("Token有误，信息未保存");
							} else {
								System.out.println("其他错误");
							}
						} catch (JSONException e) {
							Toast.makeText(getApplicationContext(), "服务器返回数据有误", Toast.LENGTH_SHORT).show();
							System.out.println("服务器返回数据格式有误！！！");
							e.printStackTrace();
						}
					}
				});

				Intent intent = new Intent(this, SearchEquipmentActivity.class);
				intent.putExtra("fromWhere", 1);
				startActivity(intent);
				// Returning skips step++ and settingStep(), so the weight fragment stays and this
				// activity is not finished.
				return;
			}
			step++;
			break;
		default:
			break;
		}
		settingStep();
	}

	/**
	 * The default branch keeps the current fragment and replaces it with itself.
	 */
	private void settingStep() {
		switch (step) {
		case 0:
			fragment = new SettingNameFragment();
			break;
		case 1:
			fragment = new SettingSexFragment();
			break;
		case 2:
			fragment = new SettingBirthFragment();
			break;
		case 3:
			fragment = new SettingHeightFragment();
			break;
		case 4:
			fragment = new SettingWeightFragment();
			break;
		default:
			break;
		}
		fragmentManager.beginTransaction().replace(R.id.fl_setting_content, fragment).commit();
	}

	@Override
	protected void onResume() {
		CommonUtil.changeSkin(ll_setting_bg);
		super.onResume();
	}
}
