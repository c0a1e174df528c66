/*
 * Adds a friend by mainland mobile number, typed in or picked from ContactsActivity. The add
 * button trims the input, checks that it is non-empty, matches the mobile pattern and is not the
 * user's own number, then POSTs the token, the number and an empty remark to the server and
 * reports the returned code in a toast. A number picked on the contacts screen arrives through
 * onNewIntent, which fills the field and calls onClick with the add button so it follows exactly
 * the same checks and request.
 */
package com.lorrato.magiclamp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

/**
 * 添加好友Activity
 */
public class AddFriendActivity extends BaseActivity {

	private LinearLayout ll_addfriend_bg;
	private EditText et_addfriend_phone;
	private ImageButton ib_addfriend_add;
	private ImageButton ib_addfriend_back;
	private RelativeLayout rl_addfriend_contacts;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_addfriend);
		this.init();
		add2list(this);
	}
	
	/**
	 * 初始化components
	 */
	private void init() {
		
		ll_addfriend_bg = (LinearLayout) this.findViewById(R.id.ll_addfriend_bg);
		et_addfriend_phone = (EditText) this.findViewById(R.id.et_addfriend_phone);
		ib_addfriend_add = (ImageButton) this.findViewById(R.id.ib_addfriend_add);
		ib_addfriend_back = (ImageButton) this.findViewById(R.id.ib_addfriend_back);
		rl_addfriend_contacts = (RelativeLayout) this.findViewById(R.id.rl_addfriend_contacts);
		ib_addfriend_add.setOnClickListener(this);
		ib_addfriend_back.setOnClickListener(this);
		rl_addfriend_contacts.setOnClickListener(this);
	}
	
	
	/**
	 * ContactsActivity选中联系人后，将其号码按同样的方式添加为好友
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The picked number is read from the "PHONE" extra; passing the add button makes the id
		// switch take the add branch.
		et_addfriend_phone.setText(intent.getStringExtra("PHONE"));
		onClick(ib_addfriend_add);
	}

	@Override
	protected void onResume() {
		//动态设置背景
		CommonUtil.changeSkin(ll_addfriend_bg);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.ib_addfriend_back:
			this.finish();
			break;
		case R.id.ib_addfriend_add:
			//判断手机号码是否为空
			String phone = et_addfriend_phone.getText().toString().trim();
			// The text is trimmed first, so input made only of spaces is also rejected here.
			if(TextUtils.isEmpty(phone)){
				Toast.makeText(this, "电话号码不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			else{
				//校验中国大陆手机号码
					String regex = "[1][3-9]\\d{9}";
					boolean matches = phone.matches(regex);
					if(!matches){
						Toast.makeText(AddFriendActivity.this, "请添加大陆号码", Toast.LENGTH_SHORT).show();
						break;
					}
					//判断添加自己为好友
					if(CommonUtil.user.cellPhone!=null&&CommonUtil.user.cellPhone.equals(phone)){
						Toast.makeText(AddFriendActivity.this, "不可以添加自己为好友", Toast.LENGTH_SHORT).show();
						break;
					}

					RequestParams params = new RequestParams("utf-8");
					params.addBodyParameter("Token", CommonUtil.token);
					params.addBodyParameter("cellPhone", phone);
					//备注直接赋空值
					params.addBodyParameter("remarks", "");
					// The loading indicator is hidden again in both callbacks, so each path of the
					// request ends it.
					CommonUtil.showLoading(AddFriendActivity.this);
					CommonUtil.hu.send(HttpRequest.HttpMethod.POST,CommonUtil.url+"Home/tianjiah", params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception, String msg) {
							CommonUtil.hideLoading();
							System.out.println(exception);
							Toast.makeText(getApplicationContext(), "添加好友失败", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							
							CommonUtil.hideLoading();
							String result = responseInfo.result;
							System.out.println(result);
							try {
								JSONObject jb = new JSONObject(result);
								// Result code "a": 1 means added, -2 means the number has no
								// account, -1 triggers the relogin prompt; any other value shows
								// nothing, and a missing or non-JSON field falls into the catch.
								int a = jb.getInt("a");
								if(a==1){
									Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT).show();
								}else if(jb.getInt("a")==-2){
									Toast.makeText(getApplicationContext(), "该号码未注册会员，添加失败", Toast.LENGTH_SHORT).show();
								}else if(jb.getInt("a")==-1){
									CommonUtil.showRelogin(AddFriendActivity.this);
								}
							
							} catch (JSONException e) {
								Toast.makeText(getApplicationContext(), "服务器返回数据有误", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
					});
					
			}
			break;
		case R.id.rl_addfriend_contacts:
			//进入联系人Activity
			Intent intent = new Intent(AddFriendActivity.this, ContactsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
