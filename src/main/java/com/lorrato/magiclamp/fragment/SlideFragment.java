/*
 * Builds the side menu: it shows the user's avatar, name, level and a battery or connection
 * indicator, and its entries open the other screens. The indicator is driven by static state in
 * CommonUtil (connectionState, isCharging, BLEElectricState). That state is read in onResume and
 * again whenever a MENU_BLE_STATE broadcast arrives, and both paths go through changeState to
 * setDrawableLeft. init registers the receiver on the host HomepageActivity and onDestroy
 * unregisters it, so the host must be that activity. The charging animation runnable is created
 * lazily, posted in onResume and removed in onPause.
 */
package com.lorrato.magiclamp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.activity.CommunityActivity;
import com.lorrato.magiclamp.activity.DreamActivity;
import com.lorrato.magiclamp.activity.FriendActivity;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.activity.IntegralActivity;
import com.lorrato.magiclamp.activity.PersonalActivity;
import com.lorrato.magiclamp.activity.RouseActivity;
import com.lorrato.magiclamp.activity.SleepImproveActivity;
import com.lorrato.magiclamp.activity.StoreActivity;
import com.lorrato.magiclamp.activity.SystemSettingActivity;
import com.lorrato.magiclamp.base.BaseFragment;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.utils.StringUtils;
import com.lorrato.magiclamp.view.roundimageview.RoundedImageView;

/**
 * Click handling goes through BaseFragment's listener, which is why init passes this to every menu
 * view.
 */
public class SlideFragment extends BaseFragment {

	private View view;
	private RoundedImageView riv_sidebar_head;
	private RelativeLayout rl_sidebar_sleepimprove;
	private RelativeLayout rl_sidebar_sleepcontrol;
	private RelativeLayout rl_sidebar_rouse;
	private RelativeLayout rl_sidebar_friend;
	private RelativeLayout rl_sidebar_integral;
	private RelativeLayout rl_sidebar_store;
	private RelativeLayout rl_sidebar_community;
	private RelativeLayout rl_sidebar_setting;
	private ImageView iv_sidebar_elecanim;
	private TextView tv_sidebar_name;
	private TextView tv_sidebar_state;
	private TextView tv_sidebar_grade;
	private HomepageActivity homepageActivity;
	/**
	 * Registered on the host activity in init and unregistered from it in onDestroy, so the two
	 * calls must stay paired on the same activity.
	 */
	private StateReceiver receiver;
	private StateReceiver stateReceiver;
	private SharedPreferences sp;
	private String path = "/sdcard/com.lorrato.magiclamp/image/";
	/**
	 * Built on the first charging display in setDrawableLeft and reused afterwards; onResume only
	 * reposts it once it exists.
	 */
	private Runnable electricizeRunnable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_sidebar, null);
		// init must run after the inflate because every lookup goes through the view field.
		init();
		return view;
	}
	
	private void init() {
		sp = CommonUtil.getSp();
		riv_sidebar_head = (RoundedImageView) view.findViewById(R.id.riv_sidebar_head);
		rl_sidebar_sleepimprove = (RelativeLayout) view.findViewById(R.id.rl_sidebar_sleepimprove);
		rl_sidebar_sleepcontrol = (RelativeLayout) view.findViewById(R.id.rl_sidebar_sleepcontrol);
		rl_sidebar_rouse = (RelativeLayout) view.findViewById(R.id.rl_sidebar_rouse);
		rl_sidebar_friend = (RelativeLayout) view.findViewById(R.id.rl_sidebar_friend);
		rl_sidebar_integral = (RelativeLayout) view.findViewById(R.id.rl_sidebar_integral);
		rl_sidebar_store = (RelativeLayout) view.findViewById(R.id.rl_sidebar_store);
		rl_sidebar_community = (RelativeLayout) view.findViewById(R.id.rl_sidebar_community);
		rl_sidebar_setting = (RelativeLayout) view.findViewById(R.id.rl_sidebar_setting);
		tv_sidebar_name = (TextView) view.findViewById(R.id.tv_sidebar_name);
		tv_sidebar_state= (TextView) view.findViewById(R.id.tv_sidebar_state);
		tv_sidebar_grade = (TextView) view.findViewById(R.id.tv_sidebar_grade);
		iv_sidebar_elecanim = (ImageView) view.findViewById(R.id.iv_sidebar_elecanim);
		// 给控件添加点击监听器
		riv_sidebar_head.setOnClickListener(this);
		rl_sidebar_sleepimprove.setOnClickListener(this);
		rl_sidebar_sleepcontrol.setOnClickListener(this);
		rl_sidebar_rouse.setOnClickListener(this);
		rl_sidebar_friend.setOnClickListener(this);
		rl_sidebar_integral.setOnClickListener(this);
		rl_sidebar_store.setOnClickListener(this);
		rl_sidebar_community.setOnClickListener(this);
		rl_sidebar_setting.setOnClickListener(this);
		// The cast fails if the host is any other activity; onClick, the toasts and onDestroy all
		// rely on this reference.
		homepageActivity = (HomepageActivity) getActivity();
		// 在homepageActivity中创建广播接收者，并注册
		IntentFilter filter = new IntentFilter(StringUtils.MENU_BLE_STATE);
		receiver = new StateReceiver();
		homepageActivity.registerReceiver(receiver, filter);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
//		头像
		case R.id.riv_sidebar_head:
			startActivity(new Intent(getActivity(), PersonalActivity.class));
			break;
//		改善睡眠
		case R.id.rl_sidebar_sleepimprove:
			// The three sleep entries share one gate: the device must be connected and the host's
			// currentState must equal 2. Otherwise a toast asks the user to connect first or to
			// turn on sleep mode first.
			if (CommonUtil.connectionState) {
				if (homepageActivity.currentState == 2) {
					startActivity(new Intent(getActivity(), SleepImproveActivity.class));
				} else {
					Toast.makeText(homepageActivity, "请先开启睡眠模式!",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(homepageActivity, "请先连接设备!",
						Toast.LENGTH_SHORT).show();
			}
			break;
//		梦境控制
		case R.id.rl_sidebar_sleepcontrol:
			if (CommonUtil.connectionState) {
				if (homepageActivity.currentState == 2) {
					startActivity(new Intent(getActivity(), DreamActivity.class));
				} else {
					Toast.makeText(homepageActivity, "请先开启睡眠模式!",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(homepageActivity, "请先连接设备!",
						Toast.LENGTH_SHORT).show();
			}
			break;
//		唤醒
		case R.id.rl_sidebar_rouse:
			if (CommonUtil.connectionState) {
				if (homepageActivity.currentState == 2) {
					startActivity(new Intent(getActivity(), RouseActivity.class));
				} else {
					Toast.makeText(homepageActivity, "请先开启睡眠模式!",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(homepageActivity, "请先连接设备!",
						Toast.LENGTH_SHORT).show();
			}
			break;
//		好友
		case R.id.rl_sidebar_friend:
			startActivity(new Intent(getActivity(), FriendActivity.class));
			break;
//		积分
		case R.id.rl_sidebar_integral:
			startActivity(new Intent(getActivity(), IntegralActivity.class));
			break;
//		商城
		case R.id.rl_sidebar_store:
			startActivity(new Intent(getActivity(), StoreActivity.class));
			break;
//		社区
		case R.id.rl_sidebar_community:
			startActivity(new Intent(getActivity(), CommunityActivity.class));
			break;
//		系统设置
		case R.id.rl_sidebar_setting:
			Intent intent = new Intent(CommonUtil.getContext(), SystemSettingActivity.class);
			// Opened for a result with request code 1, so any result handling keys on that code.
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * 设置drawableLeft
	 * @param drawableId 图片资源的id
	 * @param text tv_sidebar_state的text
	 */
	private void setDrawableLeft(int drawableId, String text) {
		// The animation view is hidden first so that a non-charging state never leaves it showing
		// from an earlier charging state.
		iv_sidebar_elecanim.setVisibility(View.GONE);
		Drawable drawable = CommonUtil.getContext().getResources().getDrawable(drawableId);
		// 这一步必须要做,否则不会显示.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
		tv_sidebar_state.setCompoundDrawables(drawable, null, null, null);
		tv_sidebar_state.setText(text);
		// 如果正处于充电动画
		if (CommonUtil.connectionState&&CommonUtil.isCharging) {
			iv_sidebar_elecanim.setVisibility(View.VISIBLE);
			// Assumes the ImageView's drawable from the layout is an AnimationDrawable; the cast
			// throws otherwise.
			final AnimationDrawable animation = (AnimationDrawable) iv_sidebar_elecanim.getDrawable();
			// The runnable captures the AnimationDrawable from the first call only, and later
			// calls reuse that same instance.
			if (electricizeRunnable ==null) {
				electricizeRunnable = new Runnable() {
					public void run() {
						animation.start();
						System.out.println("执行充电动画");
					}
				};
			}
			// runOnUiThread runs the runnable at once when called on the UI thread, and otherwise
			// queues it there.
			homepageActivity.runOnUiThread(electricizeRunnable);
		}
	}
	
	@Override
	public void onResume() {
		//如果正处于充电动画
		if (CommonUtil.connectionState&&CommonUtil.BLEElectricState==6&&electricizeRunnable!=null) {
			CommonUtil.getHandler().post(electricizeRunnable);
		}
		//根据蓝牙记忆状态数据显示电量情况
		if (!CommonUtil.connectionState) {
			changeState(0);
		}else if(CommonUtil.isCharging){
			changeState(6);
		}else if (CommonUtil.BLEElectricState==1) {
			changeState(1);
		}else if (CommonUtil.BLEElectricState==2) {
			changeState(2);
		}else if (CommonUtil.BLEElectricState==3) {
			changeState(3);
		}else if (CommonUtil.BLEElectricState==4) {
			changeState(4);
		}else if (CommonUtil.BLEElectricState==5) {
			changeState(5);
		}
		setName();
		setGrade();
		// 更改头像
		if (CommonUtil.headBitmap != null) {
			showMenuHeadimg(CommonUtil.headBitmap);
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if (electricizeRunnable!=null) {
			// removeCallbacks only drops pending posts; an animation that has already started
			// keeps running.
			CommonUtil.getHandler().removeCallbacks(electricizeRunnable);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		homepageActivity.unregisterReceiver(receiver);
		super.onDestroy();
	}

	// 更改头像
	public void showMenuHeadimg(Bitmap bmp) {
		// The null check lets callers use this public method before onCreateView has found the
		// views.
		if (riv_sidebar_head !=null) {
			Drawable drawable = new BitmapDrawable(bmp);
			riv_sidebar_head.setImageDrawable(drawable);
		}

	}

	// 更改名字
	public void setName() {
		// Skipped quietly while no user is loaded, leaving the layout's default text.
		if (tv_sidebar_name !=null && CommonUtil.user != null) {
			tv_sidebar_name.setText(CommonUtil.user.name);
		}
	}

	// 更改等级
	public void setGrade() {

		if (tv_sidebar_grade != null && CommonUtil.user != null) {

			// The level is derived from experience by CommonUtil and shown with an "Lv" prefix, so
			// level 3 shows as "Lv3".
			int grade = CommonUtil.getGradeFromExperience(CommonUtil.user.experience);
			System.out.println(grade);
			tv_sidebar_grade.setText("Lv" + grade);
		}
	}

	/**
	 * 更改电池状态
	 * 
	 * @param state
	 */
	public void changeState(int state) {
		// Does nothing before the views exist; a state outside 0 to 6 matches no case and changes
		// nothing.
		if (tv_sidebar_state !=null) {
			System.out.println("tv_sidebar_state不为空："+state);
		switch (state) {
		//蓝牙处于断开连接状态
		case 0:
			setDrawableLeft(R.drawable.ic_sidebar_disconnection, "断开连接");
			break;
		//蓝牙处于无电量
		case 1:
			setDrawableLeft(R.drawable.ic_sidebar_lowenerge, "请充电");
			break;
		//蓝牙处于电量40%状态
		case 2:
			setDrawableLeft(R.drawable.ic_sidebar_lowenerge2, "40%");
			break;
		//蓝牙处于电量60%状态
		case 3:
			setDrawableLeft(R.drawable.ic_sidebar_lowenerge3, "60%");
			break;
		//蓝牙处于电量80%状态
		case 4:
			setDrawableLeft(R.drawable.ic_sidebar_lowenerge4, "80%");
			break;
		//蓝牙处于电量100%状态
		case 5:
			setDrawableLeft(R.drawable.ic_sidebar_lowenerge5, "100%");
			break;
		//蓝牙处于充电状态
		case 6:
			// State 6 uses the animation resource as the text's icon, and setDrawableLeft also
			// shows the separate animation view.
			setDrawableLeft(R.drawable.electricize_anim, "充电中");
			break;
		}
		}
		
	}
	
	//自定义广播，接收改变（蓝牙连接、断开连接、充电）信息的广播
	class StateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent's contents are ignored; each broadcast only triggers a fresh read of the
			// static CommonUtil fields.
			System.out.println("进入左上角状态改变广播："+(!CommonUtil.connectionState)+","+CommonUtil.isCharging+","+CommonUtil.BLEElectricState);
			if (!CommonUtil.connectionState) {// 断开连接
				changeState(0);
			} else {
				if (CommonUtil.isCharging) {
					changeState(6);
				} else {
					if (CommonUtil.BLEElectricState==1) {
						changeState(1);
					}else if(CommonUtil.BLEElectricState==2) {
						changeState(2);
					}else if(CommonUtil.BLEElectricState==3) {
						changeState(3);
					}else if(CommonUtil.BLEElectricState==4) {
						changeState(4);
					}else if(CommonUtil.BLEElectricState==5) {
						changeState(5);
					}
				}
			}
		}
	}
}
