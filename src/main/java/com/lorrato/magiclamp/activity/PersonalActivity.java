/*
 * Shows and edits the signed-in user's profile: name, sex, birth month, height, weight, blood
 * type, medical history, region and avatar. init binds the views, fills them from CommonUtil.user
 * through showData, and registers the activity for clicks and focus changes. When a field loses
 * focus, checkData only shows a toast. saveAllData runs on the back button or back key: each field
 * that passes the same checks goes into sp and CommonUtil.user, and every field is then posted,
 * with stored values used for the rejected ones. An avatar change chains a dialog, the camera or
 * gallery, the system crop and an upload through request codes 1, 2 and 3 in onActivityResult.
 */
package com.lorrato.magiclamp.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.view.roundimageview.RoundedImageView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setOnClickListener(this) only compiles if a supertype already makes this activity a
 * View.OnClickListener, so clicks arrive through the overridden onClick while focus changes arrive
 * through this class's own interface.
 */
public class PersonalActivity extends BaseActivity implements View.OnFocusChangeListener {

	private ImageButton ib_personal_back;

	private EditText et_personal_name, et_personal_birth, et_personal_height, et_personal_weight, et_personal_medicalhistory, et_personal_address;

	private TextView tv_personal_male, tv_personal_female, et_personal_bloodtype;

	private RelativeLayout rl_personal_head;

	private RoundedImageView riv_personal_head;

	/**
	 * Holds the last bitmap returned by the crop step; it is also copied into
	 * CommonUtil.headBitmap so showData can restore it later.
	 */
	private Bitmap head;// 头像Bitmap

	private LinearLayout ll_personal_bg;

	private SharedPreferences sp;

	/**
	 * Shared by the blood type dialog and the avatar dialog; each opening replaces it, and both
	 * listeners dismiss whichever dialog was created last.
	 */
	private Dialog dialog;

	private Button btn_headdialog_photograph, btn_headdialog_album;

	private ListView lv_selectbloodtype_content;

	/**
	 * Filled by getBloodTypes and read by position in the blood type dialog's adapter and item
	 * listener, so list rows and picked values always match.
	 */
	private ArrayList<String> bloodTypeOptions = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		init();
	}

	private void init() {
		sp = CommonUtil.getSp();
		ib_personal_back = (ImageButton) findViewById(R.id.ib_personal_back);
		et_personal_name = (EditText) findViewById(R.id.et_personal_name);
		tv_personal_male = (TextView) findViewById(R.id.tv_personal_male);
		tv_personal_female = (TextView) findViewById(R.id.tv_personal_female);
		et_personal_birth = (EditText) findViewById(R.id.et_personal_birth);
		et_personal_height = (EditText) findViewById(R.id.et_personal_height);
		et_personal_weight = (EditText) findViewById(R.id.et_personal_weight);
		et_personal_bloodtype = (TextView) findViewById(R.id.et_personal_bloodtype);
		et_personal_medicalhistory = (EditText) findViewById(R.id.et_personal_medicalhistory);
		et_personal_address = (EditText) findViewById(R.id.et_personal_address);
		rl_personal_head = (RelativeLayout) findViewById(R.id.rl_personal_head);
		riv_personal_head = (RoundedImageView) findViewById(R.id.riv_personal_head);
		ll_personal_bg = (LinearLayout) findViewById(R.id.ll_personal_bg);
		// This runs after sp is assigned on the first line because showData calls
		// setContentFromSex, which writes to sp and would throw a NullPointerException if sp were
		// still null.
		showData();
		et_personal_bloodtype.setOnClickListener(this);
		ib_personal_back.setOnClickListener(this);
		rl_personal_head.setOnClickListener(this);
		tv_personal_female.setOnClickListener(this);
		tv_personal_male.setOnClickListener(this);
		et_personal_name.setOnFocusChangeListener(this);
		et_personal_birth.setOnFocusChangeListener(this);
		et_personal_height.setOnFocusChangeListener(this);
		et_personal_weight.setOnFocusChangeListener(this);
		et_personal_bloodtype.setOnFocusChangeListener(this);
		et_personal_medicalhistory.setOnFocusChangeListener(this);
		et_personal_address.setOnFocusChangeListener(this);
	}

	private void showData() {
		et_personal_name.setText(CommonUtil.user.name);
		setContentFromSex(CommonUtil.user.sex);
		et_personal_birth.setText(CommonUtil.user.birth);
		// A stored height or weight of 0 is shown as an empty field rather than "0"; an empty
		// field then fails the check in saveAllData, so the stored 0 is sent unchanged.
		if (CommonUtil.user.height != 0) {
			et_personal_height.setText(String.valueOf(CommonUtil.user.height));
		} else {
			et_personal_height.setText("");
		}
		if (CommonUtil.user.weight != 0) {
			et_personal_weight.setText(String.valueOf(CommonUtil.user.weight));
		} else {
			et_personal_weight.setText("");
		}
		et_personal_bloodtype.setText(CommonUtil.user.bloodType);
		et_personal_medicalhistory.setText(CommonUtil.user.medicalhistory);
		et_personal_address.setText(CommonUtil.user.address);
		// The avatar view is only replaced when a cached bitmap exists; otherwise the layout's
		// default image stays.
		if (CommonUtil.headBitmap != null) {
			Drawable drawable = new BitmapDrawable(CommonUtil.headBitmap);
			riv_personal_head.setImageDrawable(drawable);
		}
	}

	/**
	 * Posts to url with no body. A code "a" of 1 rebuilds bloodTypeOptions from the "b" array of
	 * objects with a "bloodType" key and opens the picker. A code of -1 asks the user to log in
	 * again. Any other code only hides the loading indicator.
	 */
	private void getBloodTypes(String url) {
		CommonUtil.showLoading(this);
		CommonUtil.hu.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				CommonUtil.hideLoading();
				String result = responseInfo.result;
				try {
					JSONObject jsonObject = new JSONObject(result);
					String code = jsonObject.getString("a");
					if (1 == Integer.parseInt(code)) {
						// Clearing first keeps repeated taps on the field from appending duplicate
						// options to the list.
						bloodTypeOptions.clear();
						String optionsJson = jsonObject.getString("b");
						JSONArray jsonArray = new JSONArray(optionsJson);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject item = (JSONObject) jsonArray.get(i);
							String value = (String) item.get("bloodType");
							bloodTypeOptions.add(value);
						}
						selectBloodtypeDialog();
					} else if (-1 == Integer.parseInt(code)) {
						CommonUtil.showRelogin(PersonalActivity.this);
					}
				} catch (JSONException e) {
					Toast.makeText(CommonUtil.getContext(), "服务器返回数据格式有误！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException exception, String msg) {
				CommonUtil.hideLoading();
				System.out.println(exception);
				Toast.makeText(CommonUtil.getContext(), "获取血型选项失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 根据性别改变内容
	private void setContentFromSex(String sex) {
		// Any value other than "女", including null, gets the male styling, but the value itself is
		// stored unchanged in sp and CommonUtil.user.
		if ("女".equals(sex)) {
			tv_personal_female.setTextColor(Color.parseColor("#03d7ad"));
			tv_personal_male.setTextColor(Color.WHITE);
			setLeftImage(tv_personal_female, R.drawable.ic_personal_female_select);
			setLeftImage(tv_personal_male, R.drawable.ic_personal_male_normal);
		} else {
			tv_personal_female.setTextColor(Color.WHITE);
			tv_personal_male.setTextColor(Color.parseColor("#03d7ad"));
			setLeftImage(tv_personal_female, R.drawable.ic_personal_female_normal);
			setLeftImage(tv_personal_male, R.drawable.ic_personal_male_select);
		}
		// commit writes synchronously, so the later reads of USER_SEX in onClick and saveAllData
		// see this value at once.
		sp.edit().putString("USER_SEX", sex).commit();
		CommonUtil.user.sex = sex;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_personal_back:
			saveAllData();
			finish();
			break;
		case R.id.rl_personal_head:
			changeHead();
			break;
		case R.id.tv_personal_female:
			// Both taps read USER_SEX with "女" as the default. With no stored sex, tapping female
			// does nothing and tapping male switches; tapping the sex already shown skips the
			// restyle and the write.
			if (!sp.getString("USER_SEX", "女").equals("女")) {
				setContentFromSex("女");
			}
			break;
		case R.id.tv_personal_male:
			if (!sp.getString("USER_SEX", "女").equals("男")) {
				setContentFromSex("男");
			}
			break;
		case R.id.et_personal_bloodtype:
			// The options are fetched again on every tap; the dialog only opens once the response
			// arrives with code 1.
			getBloodTypes(CommonUtil.url+"Home/quansheng");
			break;
		default:
			break;
		}
	}

	/**
	 * 弹出选择血型的对话框
	 */
	private void selectBloodtypeDialog() {
		dialog = new Dialog(PersonalActivity.this, R.style.CustomDialog);
		dialog.setCanceledOnTouchOutside(false);
		// requestWindowFeature must come before setContentView, or Android throws; the dialog also
		// ignores outside touches, so it closes only on a pick or the back key.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.acitvity_selectbloodtype_dialog);
		lv_selectbloodtype_content = (ListView) dialog.findViewById(R.id.lv_selectbloodtype_content);
		lv_selectbloodtype_content.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each row is a new centered white 25sp TextView; getItem and getItemId are not
				// used, because the click listener reads bloodTypeOptions by position.
				TextView tv = new TextView(PersonalActivity.this);
				tv.setText(bloodTypeOptions.get(position));
				tv.setTextSize(25);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(Color.WHITE);
				return tv;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return bloodTypeOptions.size();
			}
		});
		lv_selectbloodtype_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The picked type only goes into the field and is persisted later by saveAllData.
				et_personal_bloodtype.setText(bloodTypeOptions.get(position));
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// 保存所有信息
	private void saveAllData() {
		// Each field is trimmed and checked. A valid value updates sp, CommonUtil.user and the
		// request. An invalid or empty value sends the value already held in CommonUtil.user, so
		// bad input never overwrites stored data.
		RequestParams params = new RequestParams("utf-8");
		if (!TextUtils.isEmpty(et_personal_name.getText().toString().trim())) {
			sp.edit().putString("USER_NICK", et_personal_name.getText().toString().trim()).commit();
			params.addBodyParameter("name", et_personal_name.getText().toString().trim());
			CommonUtil.user.name = et_personal_name.getText().toString().trim();
		} else {
			params.addBodyParameter("name", CommonUtil.user.name);
		}
		if (!TextUtils.isEmpty(et_personal_birth.getText().toString().trim())
				&& et_personal_birth.getText().toString().trim().matches("[12][09][0-9][0-9][-][01][0-9]")) {
			sp.edit().putString("USER_BIRTH", et_personal_birth.getText().toString().trim()).commit();
			params.addBodyParameter("birthday", et_personal_birth.getText().toString().trim() + "-01");
			CommonUtil.user.birth = et_personal_birth.getText().toString().trim();
		} else {
			params.addBodyParameter("birthday", CommonUtil.user.birth+"-01");
		}
		// Accepted heights are 50–99, 100–199 or 200–249. For example, "175" matches the second
		// pattern and "250" matches none, so the stored height is sent.
		if (!TextUtils.isEmpty(et_personal_height.getText().toString().trim())
				&& (et_personal_height.getText().toString().trim().matches("[5-9][0-9]")
						|| et_personal_height.getText().toString().trim().matches("[1][0-9][0-9]")
						|| et_personal_height.getText().toString().trim().matches("[2][0-4][0-9]"))) {
			sp.edit().putString("USER_HEIGHT", et_personal_height.getText().toString().trim()).commit();
			CommonUtil.user.height = Integer.parseInt(et_personal_height.getText().toString().trim());
			params.addBodyParameter("humanHeight", et_personal_height.getText().toString().trim());
		} else {
			params.addBodyParameter("humanHeight", CommonUtil.user.height + "");
		}
		// Accepted weights are 40–99 or 100–119; "120" matches neither pattern and falls back to
		// the stored weight.
		if (!TextUtils.isEmpty(et_personal_weight.getText().toString().trim()) && (et_personal_weight.getText().toString().trim().matches("[4-9][0-9]")
				|| et_personal_weight.getText().toString().trim().matches("[1][01][0-9]"))) {
			sp.edit().putString("USER_WEIGHT", et_personal_weight.getText().toString().trim()).commit();
			CommonUtil.user.weight = Integer.parseInt(et_personal_weight.getText().toString().trim());
			params.addBodyParameter("weight", et_personal_weight.getText().toString().trim());
		} else {
			params.addBodyParameter("weight", CommonUtil.user.weight+"");
		}
		// Unlike the other fields, the blood type is saved and sent as it stands, empty or not,
		// because checkData's A/B/O/AB check only warns.
		String bloodtype = et_personal_bloodtype.getText().toString().trim();
		sp.edit().putString("BLOODTYPE", bloodtype).commit();
		CommonUtil.user.bloodType = bloodtype;
		params.addBodyParameter("bloodType", bloodtype);
		String history = et_personal_medicalhistory.getText().toString().trim();
		// The medical history is kept only when it is 1 to 10 characters long after trimming; the
		// region below follows the same rule.
		if (!history.isEmpty() && history.length() <= 10) {
			sp.edit().putString("HISTORY", history).commit();
			params.addBodyParameter("medicalhistory", history);
			CommonUtil.user.medicalhistory = history;
		} else {
			params.addBodyParameter("medicalhistory", CommonUtil.user.medicalhistory);
		}
		String address = et_personal_address.getText().toString().trim();
		if (!address.isEmpty() && address.length() <= 10) {
			sp.edit().putString("PERSON_ADDRESS", address).commit();
			CommonUtil.user.address = address;
			params.addBodyParameter("region", address);
		} else {
			params.addBodyParameter("region", CommonUtil.user.address);
		}
		// Gender comes from sp rather than from a view, because setContentFromSex already stored
		// it there when the user tapped.
		params.addBodyParameter("gender", sp.getString("USER_SEX", "女"));
		// The age is derived from CommonUtil.user.birth after the birth check above, so a newly
		// accepted birth month is the one used.
		params.addBodyParameter("age", CommonUtil.getAge(CommonUtil.user.birth, "26"));
		params.addBodyParameter("Token", CommonUtil.token);
		// The request is asynchronous, and onClick calls finish() right after this, so the
		// callbacks may run after the activity closes; the toasts use application-level contexts.
		CommonUtil.hu.send(HttpRequest.HttpMethod.POST, CommonUtil.url+"Home/dengxing", params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String msg) {
				System.out.println(exception);
				Toast.makeText(CommonUtil.getContext(), "个人信息修改失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				try {
					JSONObject jsonObject = new JSONObject(result);
					Integer resultCode = (Integer) jsonObject.get("a");
					// Codes other than 1, -1 and 0 produce no message.
					if (resultCode == 1) {
						Toast.makeText(getApplicationContext(), "个人信息已保存", Toast.LENGTH_SHORT).show();
					} else if (resultCode == -1) {
						CommonUtil.showRelogin(PersonalActivity.this);
					} else if (resultCode == 0) {
						Toast.makeText(getApplicationContext(), "未知错误，个人信息未保存", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					System.out.println("服务器返回数据，格式有误");
					Toast.makeText(getApplicationContext(), "个人信息修改失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}

	private void setLeftImage(TextView tv, int drawableId) {
		Drawable drawable = getResources().getDrawable(drawableId);
		// setCompoundDrawables draws only a drawable whose bounds are set, so the bounds are taken
		// from its intrinsic minimum size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		tv.setCompoundDrawables(drawable, null, null, null);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Checks run only when a field loses focus, not while the user is typing.
		if (!hasFocus) {
			checkData(v);
		}
	}

	// 字段改变后数据验证
	private void checkData(View v) {
		// Every case here only shows a toast and never changes or blocks the input; saveAllData
		// applies the same patterns again on its own.
		switch (v.getId()) {
		case R.id.rl_personal_head:
			changeHead();
			break;
		case R.id.et_personal_name:
			if (TextUtils.isEmpty(et_personal_name.getText().toString().trim())) {
				Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.et_personal_birth:
			if (TextUtils.isEmpty(et_personal_birth.getText().toString().trim())) {
				Toast.makeText(this, "生日不能为空", Toast.LENGTH_SHORT).show();
			} else if (!et_personal_birth.getText().toString().trim().matches("[12][09][0-9][0-9][-][01][0-9]")) {
				Toast.makeText(this, "生日格式不正确！（例：1990-10）", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.et_personal_height:
			if (TextUtils.isEmpty(et_personal_height.getText().toString().trim())) {
				Toast.makeText(this, "身高不能为空", Toast.LENGTH_SHORT).show();
			} else if (!et_personal_height.getText().toString().trim().matches("[5-9][0-9]") && !et_personal_height.getText().toString().trim().matches("[1][0-9][0-9]")
					&& !et_personal_height.getText().toString().trim().matches("[2][0-4][0-9]")) {
				Toast.makeText(this, "请输入50~250cm以内的身高！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.et_personal_weight:
			if (TextUtils.isEmpty(et_personal_weight.getText().toString().trim())) {
				Toast.makeText(this, "体重不能为空", Toast.LENGTH_SHORT).show();
			} else if (!et_personal_weight.getText().toString().trim().matches("[4-9][0-9]") && !et_personal_weight.getText().toString().trim().matches("[1][01][0-9]")) {
				Toast.makeText(this, "请输入40~120kg以内的体重！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.et_personal_bloodtype:
			String bloodtype = et_personal_bloodtype.getText().toString().trim();
			// An empty blood type or exactly one of A, B, AB or O is allowed, so "ab" or "A+"
			// triggers the warning.
			if (!(bloodtype.isEmpty() || bloodtype.matches("[A]") || bloodtype.matches("[B]") || bloodtype.matches("AB") || bloodtype.matches("O"))) {
				Toast.makeText(this, "请输入大写字母 A、B、O、AB 其中之一！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.et_personal_medicalhistory:
			String history = et_personal_medicalhistory.getText().toString().trim();
			if (!history.isEmpty() && history.length() > 10) {
				Toast.makeText(this, "请输入10字以内的病史！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.et_personal_address:
			String address = et_personal_address.getText().toString().trim();
			if (!address.isEmpty() && address.length() > 10) {
				Toast.makeText(this, "请输入10字以内的地区", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * 更换头像---弹出对话框
	 */
	private void changeHead() {
		dialog = new Dialog(this, R.style.CustomDialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_head_dialog);
		// The buttons are looked up from the dialog after setContentView, so their ids must exist
		// in activity_head_dialog.
		dialog.show();
		btn_headdialog_photograph = (Button) dialog.findViewById(R.id.btn_headdialog_photograph);
		btn_headdialog_album = (Button) dialog.findViewById(R.id.btn_headdialog_album);
		MyOnClickListener mocl = new MyOnClickListener();
		btn_headdialog_photograph.setOnClickListener(mocl);
		btn_headdialog_album.setOnClickListener(mocl);
	}

	class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Dismissing first closes the dialog whichever button was pressed.
			dialog.dismiss();
			switch (v.getId()) {
			case R.id.btn_headdialog_photograph:// 拍照上传
				Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes its image to head.jpg at the root of external storage; case 2
				// of onActivityResult reads that same path, so the two file names must stay the
				// same.
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "head.jpg")));
				startActivityForResult(captureIntent, 2);
				break;
			case R.id.btn_headdialog_album:// 从相册选择
				Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
				albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// Request codes: 1 is the gallery, 2 the camera and 3 the crop result;
				// onActivityResult switches on these numbers.
				startActivityForResult(albumIntent, 1);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:// 调用相册
			if (resultCode == RESULT_OK) {
				// The gallery returns the picked image's Uri in data, which goes straight to the
				// crop step.
				cropPhoto(data.getData());
			}
			break;
		case 2:// 调用相机
			if (resultCode == RESULT_OK) {
				File temp = new File(Environment.getExternalStorageDirectory() + "/head.jpg");
				cropPhoto(Uri.fromFile(temp));
			}
			break;
		case 3:// 结果
			if (data != null) {
				// The crop returns the bitmap inline under "data" because cropPhoto sets
				// return-data to true.
				head = data.getExtras().getParcelable("data");
				if (head != null) {
					// The cache, the saved picture and the view are updated at once, while the
					// upload runs asynchronously. On success the server's "b" string is stored in
					// CommonUtil.user.headImage. A failed upload only shows a toast, and the local
					// avatar stays changed.
					CommonUtil.headBitmap = head;
					String headString = CommonUtil.bitmap2String(head);
					System.out.println("头像字符串长度：" + headString.length());
					RequestParams params = new RequestParams("utf-8");
					params.addBodyParameter("Token", CommonUtil.token);
					params.addBodyParameter("image", headString);
					CommonUtil.hu.send(HttpRequest.HttpMethod.POST, CommonUtil.url+"Home/huiyuantx", params, new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException exception, String msg) {
							System.out.println(exception);
							Toast.makeText(CommonUtil.getContext(), "上传头像失败", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							System.out.println(result);
							try {
								JSONObject jsonObject = new JSONObject(result);
								int status = jsonObject.getInt("a");
								if (status == 1) {
									String headImageUri = jsonObject.getString("b");
									CommonUtil.user.headImage = headImageUri;
									System.out.println("图片名称：" + headImageUri);
								} else if (status == -1) {
									CommonUtil.showRelogin(PersonalActivity.this);
								}
							} catch (JSONException e) {
								Toast.makeText(getApplicationContext(), "服务器返回数据有误", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
					});
					CommonUtil.setPicToView(head);
					riv_personal_head.setImageBitmap(head);
				}
			}
			break;
		default:
			break;
		}
		// The superclass is called for every request code, including ones this switch ignores.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 调用系统裁剪图片
	 */
	public void cropPhoto(Uri uri) {
		// Asks the system cropper for a square 1:1 crop scaled to 150×150 pixels and returned in
		// the result intent under request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key saves like the back button, then the superclass runs its default back
			// handling.
			saveAllData();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// The skin is applied to the background on every resume, so a change made elsewhere shows
		// up when the user returns.
		CommonUtil.changeSkin(ll_personal_bg);
		super.onResume();
	}
}
