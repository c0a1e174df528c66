/*
 * Shows the user's friends as an alphabetised, sectioned list with a side letter bar and a name
 * search. Each onResume posts the token to Home/wodehao, and getWebFriendList refills
 * CommonUtil.friendRanking and CommonUtil.friendsRemarks from the reply. getContactInfos then
 * turns that shared list into ContactInfo objects, sorts them with PinyinComparator and builds
 * list (letter headers mixed with contacts) and indexList (header positions) for
 * FriendListViewAdapter. The side bar and the search box both find positions in that same list.
 * Tapping a contact fetches its details from Home/haoyouxq and opens FriendDetailsActivity.
 */
package com.lorrato.magiclamp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrato.magiclamp.PinyinComparator;
import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.adapter.FriendListViewAdapter;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.domain.ContactInfo;
import com.lorrato.magiclamp.domain.Friend;
import com.lorrato.magiclamp.domain.FriendDetailsInfo;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.utils.PinyinUtils;
import com.lorrato.magiclamp.view.SideBarView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友主页Activity <br />
 * 定义一个list，按照ListView中item的类型加入数据，如果是字母，直接添加进入list集合，如果是联系人，添加到各自的分组中；
 * 非字母开头的联系人放入"#"分组，最后再统一addAll添加到list集合中，
 * 最后再设置适配器 并记录索引的位置 <br />
 * 1、先对联系人进行排序，存放到contactInfos里面 <br />
 * 2、 将字母数据对应item处的索引位置加入到indexList中，并加入list集合中 <br />
 * 3、将list传入适配器中，在UI线程执行适配
 * 
 */
public class FriendActivity extends BaseActivity implements
		SideBarView.OnTouchingLetterChangedListener {

	private ImageButton ib_friend_search;
	private ImageButton ib_friend_cancel;
	private ImageButton ib_friend_back;
	private ImageButton ib_friend_add;
	private ListView lv_friend_contacts;
	private TextView tv_friend_showletter;
	private SideBarView sbv_friend_side;
	private AutoCompleteTextView actv_friend_search;
	/**
	 * Sorted contacts; getContactInfos replaces the whole list each time with a fixed-size view of
	 * its sorted array.
	 */
	private List<ContactInfo> contactInfos = new ArrayList<ContactInfo>();

	/**
	 * Created together with the activity on the UI thread, so the hide runnable updates the view
	 * on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Kept as a single instance so onTouchingLetterChanged can cancel its pending post before
	 * scheduling it again.
	 */
	private HideLetterRunnable hideLetterRunnable = new HideLetterRunnable();
	private LinearLayout ll_friend_bg;// 换肤使用的背景布局
	/**
	 * Strings are section headers and ContactInfo objects are rows. The adapter, the side bar and
	 * both click listeners index into this one list, so it must change only together with
	 * indexList.
	 */
	private List<Object> list;// 所有的集合数据
	private List<Integer> indexList;// 索引字母对应位置集合
	private FriendListViewAdapter adapter;
	/**
	 * Names offered by the search box, in the same sorted order as contactInfos.
	 */
	private ArrayList<String> actvList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend);
		init();
	}

	private void init() {
		ib_friend_search = (ImageButton) findViewById(R.id.ib_friend_search);
		ib_friend_cancel = (ImageButton) findViewById(R.id.ib_friend_cancel);
		ib_friend_back = (ImageButton) findViewById(R.id.ib_friend_back);
		ib_friend_add = (ImageButton) findViewById(R.id.ib_friend_add);
		ll_friend_bg = (LinearLayout) findViewById(R.id.ll_friend_bg);

		actv_friend_search = (AutoCompleteTextView) findViewById(R.id.actv_friend_search);
		actv_friend_search.setThreshold(1);// 输入1个字符即开始自动提示
		lv_friend_contacts = (ListView) findViewById(R.id.lv_friend_contacts);
		tv_friend_showletter = (TextView) findViewById(R.id.tv_friend_showletter);
		sbv_friend_side = (SideBarView) findViewById(R.id.sbv_friend_side);
		list = new ArrayList<Object>();
		indexList = new ArrayList<Integer>();
		sbv_friend_side.setOnTouchingLetterChangedListener(this);

		// 事件方法监听
		ib_friend_cancel.setOnClickListener(this);
		ib_friend_back.setOnClickListener(this);
		ib_friend_add.setOnClickListener(this);

		actv_friend_search
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						String searchName = (String) parent
								.getItemAtPosition(position);
						// The loop has no break, so temp ends at the index found for the last
						// contact whose name equals the chosen text. It stays -1 if none matches,
						// and then nothing scrolls.
						int temp = -1;
						for (Object object : list) {
							if (object instanceof ContactInfo) {
								if (searchName
										.equals(((ContactInfo) object).getName())) {
									temp = list.indexOf(object);
								}
							}
						}
						final int temp2 = temp;
						if (temp != -1) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									lv_friend_contacts
											.smoothScrollToPosition(temp2);

								}
							});
						}
					}
				});

		lv_friend_contacts
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions map one to one onto list, so a header row yields a String and
						// the tap is ignored.
						Object object = list.get(position);
						System.out.println(object);
						if (object instanceof ContactInfo) {
							final ContactInfo contact = (ContactInfo) object;
							System.out.println(contact);
							RequestParams params = new RequestParams("utf-8");
							params.addBodyParameter("Token", CommonUtil.token);
							params.addBodyParameter("friend",
									String.valueOf(contact.friendId));

							// Loading is hidden on both the failure path and the success path.
							CommonUtil.showLoading(FriendActivity.this);
							CommonUtil.hu.send(HttpRequest.HttpMethod.POST,
									CommonUtil.url+"Home/haoyouxq", params,
									new RequestCallBack<String>() {

										@Override
										public void onFailure(
												HttpException exception, String msg) {
											CommonUtil.hideLoading();
											System.out.println(exception);
											Toast.makeText(
													getApplicationContext(),
													"获取好友详情失败",
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onSuccess(
												ResponseInfo<String> responseInfo) {
											CommonUtil.hideLoading();
											String result = responseInfo.result;
											System.out.println(result);

											try {
												JSONObject jsonObject = new JSONObject(
														result);
												int status = jsonObject
														.getInt("a");
												// Field b is a JSON array in string form, and only
												// its first element is read as the friend's details.
												if (status == 1) {
													String data = jsonObject
															.getString("b");
													JSONArray array = new JSONArray(
															data);

													JSONObject jb = array
															.getJSONObject(0);

													String name = jb
															.getString("Name");
													String headImage = jb
															.getString("headPortrait");

													String sex = jb
															.getString("sex");
													int totalcode = jb
															.getInt("totalpoints");
													String nearcode = jb
															.getString("todaypoint");
													String friendId = jb
															.getString("friend");
													FriendDetailsInfo fdi = new FriendDetailsInfo();
													fdi.name = name;
													fdi.headImage = headImage;
													fdi.sex = sex;
													fdi.totalCode = totalcode;
													fdi.nearCode = nearcode;
													// Address and phone come from the tapped contact,
													// not from this reply.
													fdi.address = contact.address;
													fdi.phone = contact.cellPhone;
													// The friend id arrives here as a string and is
													// parsed to int for FriendDetailsInfo.
													fdi.friendID = Integer
															.parseInt(friendId);
													Intent intent = new Intent(
															FriendActivity.this,
															FriendDetailsActivity.class);
													Bundle bundle = new Bundle();
													// The details travel to FriendDetailsActivity as one
													// Serializable under FRIEND_DETAILS_INFO.
													bundle.putSerializable(
															"FRIEND_DETAILS_INFO",
															fdi);

													intent.putExtras(bundle);
													startActivity(intent);
												} else if (status == -1) {
													// Status -1 asks the user to log in again through
													// CommonUtil.showRelogin.
													CommonUtil
															.showRelogin(FriendActivity.this);
												}

											} catch (JSONException e) {
												Toast.makeText(
														getApplicationContext(),
														"服务器返回数据有误",
														Toast.LENGTH_SHORT)
														.show();
												e.printStackTrace();
											}

										}
									});
						}

					}
				});

	}

	// 获取好友信息
	private void getWebFriendList() {

		// Only the token is posted; the reply's status a and its array b drive the rebuild.
		RequestParams params = new RequestParams("utf-8");
		params.addBodyParameter("Token", CommonUtil.token);

		CommonUtil.showLoading(FriendActivity.this);
		CommonUtil.hu.send(HttpRequest.HttpMethod.POST,
				CommonUtil.url+"Home/wodehao", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						CommonUtil.hideLoading();
						System.out.println(exception);
						Toast.makeText(getApplicationContext(), "获取好友信息失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						System.out.println(result);
						try {
							JSONObject jsonObject = new JSONObject(result);
							int status = jsonObject.getInt("a");
							// Only status 1 clears and refills the shared friendRanking. On -1 or
							// a parse error, its previous contents stay and are shown again.
							if (status == 1) {
								if (list != null) {
									list.clear();
								}
								indexList.clear();
								CommonUtil.friendRanking.clear();
								String data = jsonObject.getString("b");
								JSONArray ja = new JSONArray(data);

								for (int i = 0; i < ja.length(); i++) {
									Friend friend = new Friend();
									JSONObject jb = ja.getJSONObject(i);
									String name = jb.getString("Name");
									int friendId = jb.getInt("friend");
									String headImage = jb
											.getString("headPortrait");
									String remarks = jb.getString("remarks");
									String address = jb.getString("region");
									String cellPhone = jb.getString("cellPhone");

									friend.friendId = friendId;
									friend.name = name;
									friend.headImage = headImage;
									// Remarks go into the shared friendsRemarks map keyed by
									// friend id, overwriting any earlier entry for that id.
									CommonUtil.friendsRemarks.put(friendId,
											remarks);

									friend.address = address;
									friend.cellPhone = cellPhone;
									CommonUtil.friendRanking.add(friend);
									System.out.println("集合填充完毕");
								}

							} else if (status == -1) {
								CommonUtil.showRelogin(FriendActivity.this);
							}

						} catch (JSONException e) {
							CommonUtil.hideLoading();
							Toast.makeText(getApplicationContext(),
									"服务器返回数据有误", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}

						// Runs after every successful HTTP reply, whatever the status or parse
						// outcome. On the success path it is also where the loading indicator gets
						// hidden.
						getContactInfos();

					}
				});

	}

	// 显示好友信息
	private void getContactInfos() {
		// Builds from CommonUtil.friendRanking, so it depends on getWebFriendList having filled
		// that list first.
		ContactInfo[] datas = new ContactInfo[CommonUtil.friendRanking.size()];
		for (int i = 0; i < datas.length; i++) {
			Friend friend = CommonUtil.friendRanking.get(i);
			ContactInfo contactInfo = new ContactInfo(friend.name,
					PinyinUtils.getAlpha(friend.name),
					friend.headImage);
			contactInfo.friendId = friend.friendId;
			contactInfo.address = friend.address;
			contactInfo.cellPhone = friend.cellPhone;
			datas[i] = contactInfo;
		}

		// Sorting before grouping lets each section header be added once, just before the first
		// contact with its letter.
		Arrays.sort(datas, new PinyinComparator());
		contactInfos = Arrays.asList(datas);

		List<Object> otherList = new ArrayList<Object>();
		// All collections are rebuilt from scratch on each call, so repeated refreshes from
		// onResume do not duplicate rows.
		actvList.clear();
		list.clear();
		indexList.clear();

		for (ContactInfo contact : contactInfos) {
			System.out.println("图片名称：" + contact.getHeadImage());
			actvList.add(contact.getName());
			// An empty pinyin string falls into the # group; otherwise its first character picks
			// the section.
			String letter = contact.getPy().isEmpty() ? "#" : contact.getPy().substring(0, 1);
			// Only uppercase A to Z opens a letter section; digits, symbols and lowercase go to
			// otherList under #. Example: pinyin Anna, Bob, Ben and 123 give list [A, Anna, B,
			// Bob, Ben], indexList [0, 2] and otherList [#, 123].
			if (letter.matches("[A-Z]")) {
				if (list.indexOf(letter) == -1) {
					list.add(letter);
					indexList.add(list.size() - 1);
				}
				list.add(contact);
			} else {
				if (otherList.indexOf("#") == -1) {
					otherList.add("#");
				}
				otherList.add(contact);
			}
		}

		// 自动提示的好友信息适配器
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, actvList);
		actv_friend_search.setAdapter(aa);

		if (otherList.size() > 0) {
			// The # section always goes last. Continuing the example, its header lands at index 5,
			// indexList becomes [0, 2, 5] and list grows to seven entries.
			indexList.add(list.size());
			list.addAll(otherList);
		}

		// A fresh adapter is built from the rebuilt list and indexList and set on the UI thread,
		// where the loading indicator is also hidden.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				CommonUtil.hideLoading();
				adapter = new FriendListViewAdapter(FriendActivity.this, list,
						indexList);
				lv_friend_contacts.setAdapter(adapter);
				System.out.println("显示完毕");
			}
		});
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		tv_friend_showletter.setText(s);
		tv_friend_showletter.setVisibility(View.VISIBLE);

		// Cancelling first means the letter overlay hides one second after the last letter change,
		// not after the first.
		handler.removeCallbacks(hideLetterRunnable);
		handler.postDelayed(hideLetterRunnable, 1000);

		// A letter with no section gives -1 and leaves the list where it is. On a match,
		// setSelection jumps without animation to that header row.
		if (alphaIndexer(s) >= 0) {
			int position = alphaIndexer(s);

			lv_friend_contacts.setSelection(position);
		}

	}

	/**
	 * Headers are plain Strings in list, so indexOf on a letter finds its header position.
	 */
	public int alphaIndexer(String s) {
		return list.indexOf(s);// 字母所在分组标题在list中的位置，没有该分组为-1
	}

	// 隐藏字母提示控件
	private class HideLetterRunnable implements Runnable {

		@Override
		public void run() {
			tv_friend_showletter.setVisibility(View.GONE);
		}

	}

	// 点击事件监听
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ib_friend_back:
			finish();
			break;
		case R.id.ib_friend_add:
			startActivity(new Intent(this, AddFriendActivity.class));
			break;
		case R.id.ib_friend_cancel:
			// Clearing the text only resets the search box; the contact list below is not filtered
			// by it.
			actv_friend_search.setText("");
			break;

		}
	}

	@Override
	protected void onResume() {
		CommonUtil.changeSkin(ll_friend_bg);
		// Friends are fetched again on every resume, so returning from AddFriendActivity or
		// FriendDetailsActivity reloads the list from the server.
		getWebFriendList();
		super.onResume();

	}

}
