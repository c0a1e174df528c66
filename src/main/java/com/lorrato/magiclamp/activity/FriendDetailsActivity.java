/*
 * Shows one friend's profile from the FriendDetailsInfo passed as the FRIEND_DETAILS_INFO extra:
 * name, phone, address, codes, a sex icon and the head image. It also shows a remark that is
 * looked up locally by friend ID. The back button is the only view wired to onClick, and a click
 * just finishes the screen.
 */
package com.lorrato.magiclamp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.domain.FriendDetailsInfo;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.view.roundimageview.RoundedImageView;

/**
 * 好友详情界面，显示FriendActivity传来的FRIEND_DETAILS_INFO和好友备注
 */
public class FriendDetailsActivity extends BaseActivity {

	private LinearLayout ll_frienddetails_bg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frienddetails);
		ll_frienddetails_bg = (LinearLayout) findViewById(R.id.ll_frienddetails_bg);
		ImageButton ib_frienddetails_back = (ImageButton) findViewById(R.id.ib_frienddetails_back);
		// The activity itself is the listener, and onClick finishes without checking which view
		// was tapped.
		ib_frienddetails_back.setOnClickListener(this);

		// The extra is cast straight to FriendDetailsInfo, so the caller must put a
		// FriendDetailsInfo under exactly this key.
		FriendDetailsInfo fdi = (FriendDetailsInfo) getIntent().getSerializableExtra("FRIEND_DETAILS_INFO");
		((TextView) findViewById(R.id.tv_frienddetails_name)).setText(fdi.name);
		((TextView) findViewById(R.id.tv_frienddetails_phone)).setText(fdi.phone);
		((TextView) findViewById(R.id.tv_frienddetails_address)).setText(fdi.address);
		((TextView) findViewById(R.id.tv_frienddetails_nearcode)).setText(fdi.nearCode);
		((TextView) findViewById(R.id.tv_frienddetails_totalcode)).setText(String.valueOf(fdi.totalCode));
		// Remarks come from the shared CommonUtil.friendsRemarks map keyed by friendID. A friend
		// without an entry gets null, which the next line shows as an empty string.
		String remark = CommonUtil.friendsRemarks.get(fdi.friendID);
		((TextView) findViewById(R.id.tv_frienddetails_notename)).setText(remark == null ? "" : remark);
		((ImageView) findViewById(R.id.iv_frienddetails_sex)).setImageResource(
				"男".equals(fdi.sex) ? R.drawable.ic_personal_male_select : R.drawable.ic_personal_female_select);
		// headImage is a relative name, so it is joined to the server base URL under "up/" before
		// loading.
		CommonUtil.showWebImage(CommonUtil.url + "up/" + fdi.headImage, this,
				(RoundedImageView) findViewById(R.id.riv_frienddetails_head));
	}

	@Override
	protected void onResume() {
		CommonUtil.changeSkin(ll_frienddetails_bg);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Any click closes the screen.
		finish();
	}
}
