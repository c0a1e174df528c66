/*
 * Ranking screen: a ViewPager backed by IntegralAdapter, first shown with the score ranking
 * already cached in CommonUtil. getRanking then fetches both rankings from Home/haoyoupm and
 * refills the two shared CommonUtil lists in place. After that it refreshes the user and rebuilds
 * the adapter with whichever list shownList points to. changeListData keeps the current page when
 * it swaps data.
 */
package com.lorrato.magiclamp.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.adapter.IntegralAdapter;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.domain.FriendPK;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 积分界面：左页为好友积分/睡眠时间排行，右页为自己的等级
 */
public class IntegralActivity extends BaseActivity {

	private LinearLayout ll_integral_bg;
	private ViewPager vp_integral_content;
	/** 当前显示的排行（积分或时间） */
	private ArrayList<FriendPK> shownList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_integral);
		ll_integral_bg = (LinearLayout) findViewById(R.id.ll_integral_bg);
		vp_integral_content = (ViewPager) findViewById(R.id.vp_integral_content);
		changeListData(CommonUtil.friendRankingScorePK);
		getRanking();
	}

	@Override
	protected void onResume() {
		CommonUtil.changeSkin(ll_integral_bg);
		super.onResume();
	}

	/**
	 * 切换排行榜显示的数据
	 */
	public void changeListData(ArrayList<FriendPK> list) {
		shownList = list;
		// setAdapter returns the pager to its first page, so the current index is saved here and
		// restored afterwards.
		int current = vp_integral_content.getCurrentItem();
		vp_integral_content.setAdapter(new IntegralAdapter(this, list));
		vp_integral_content.setCurrentItem(current);
	}

	/**
	 * 获取好友的积分排行和睡眠时间排行
	 */
	private void getRanking() {
		RequestParams params = new RequestParams("utf-8");
		params.addBodyParameter("Token", CommonUtil.token);
		CommonUtil.hu.send(HttpRequest.HttpMethod.POST, CommonUtil.url + "Home/haoyoupm", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				System.out.println(exception);
				Toast.makeText(getApplicationContext(), "获取排行失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jb = new JSONObject(responseInfo.result);
					int a = jb.getInt("a");
					if (a == 1) {
						JSONObject data = jb.getJSONObject("b");
						// The lists are cleared and refilled in place, so shownList, which points
						// at one of them, sees the new rows without being reassigned.
						fillRanking(data.getJSONArray("score"), CommonUtil.friendRankingScorePK);
						fillRanking(data.getJSONArray("time"), CommonUtil.friendRankingTimePK);
						// The adapter is rebuilt only once the user data has also arrived.
						CommonUtil.getUser(IntegralActivity.this, new Runnable() {
							@Override
							public void run() {
								changeListData(shownList);
							}
						});
					} else if (a == -1) {
						// -1 means the token was rejected; any other non-1 value is ignored.
						CommonUtil.showRelogin(IntegralActivity.this);
					}
				} catch (JSONException e) {
					// A missing key or a wrong type anywhere in the response lands here and shows
					// a toast.
					Toast.makeText(getApplicationContext(), "服务器返回数据有误", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}

	private void fillRanking(JSONArray array, ArrayList<FriendPK> list) throws JSONException {
		// Cleared first, so repeated fetches replace the entries instead of appending duplicates.
		list.clear();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			FriendPK pk = new FriendPK();
			pk.name = item.getString("Name");
			pk.headImage = item.getString("headPortrait");
			pk.score = item.getString("score");
			pk.grade = item.getString("grade");
			// time is read as an int; the other fields are kept as strings.
			pk.time = item.getInt("time");
			list.add(pk);
		}
	}
}
