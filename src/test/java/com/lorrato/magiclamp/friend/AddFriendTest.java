/*
 * Adds friends through AddFriendActivity in two ways: a number typed after arriving from the
 * friend list, and an entry picked from a contacts provider registered for the test. Members and
 * friendships are created by direct server posts through FriendListTest helpers, and
 * CommonUtil.token is set so the screens act as the new member. Results are checked in the UI,
 * through toasts and list rows, and on the server through friendNames.
 */
package com.lorrato.magiclamp.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.AddFriendActivity;
import com.lorrato.magiclamp.activity.ContactsActivity;
import com.lorrato.magiclamp.activity.FriendActivity;
import com.lorrato.magiclamp.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Adding a friend by number (Home/tianjiah), typed or picked from the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendTest {

	/** The phone's contacts: two members' numbers, written with spaces and with dashes. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Returning true marks the provider as loaded; it keeps no state of its own.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor takes the caller's projection, so these two values fill the first two
			// requested columns whatever they are named; addRow throws if the projection does not
			// have exactly two columns.
			MatrixCursor cursor = new MatrixCursor(projection);
			// The spaces here and the dashes below let the test check that ContactsActivity strips
			// separators: the list later shows 13710010202 and 13710010203.
			cursor.addRow(new Object[] { "张三", "137 1001 0202" });
			cursor.addRow(new Object[] { "Bob", "137-1001-0203" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Reads the friend list straight from the server for the given token, bypassing the UI, and
	 * collects each entry's Name in server order; an empty list gives an empty result.
	 */
	private static List<String> friendNames(String token) throws Exception {
		JSONArray list = TestSupport.post("wodehao", "Token", token).getJSONArray("b");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			names.add(list.getJSONObject(i).getString("Name"));
		}
		return names;
	}

	/**
	 * Types the number and taps add; refusals decided on the device toast at once, while
	 * server-checked ones toast only after the reply.
	 */
	private static void add(AddFriendActivity activity, String phone) {
		((EditText) activity.findViewById(R.id.et_addfriend_phone)).setText(phone);
		activity.findViewById(R.id.ib_addfriend_add).performClick();
	}

	@Test
	public void typedNumberBecomesAFriendAndShowsInTheList() throws Exception {
		String me = FriendListTest.member("13710010101", "我");
		for (String[] f : new String[][] { { "13710010102", "张三" }, { "13710010103", "Alice" } }) {
			FriendListTest.member(f[0], f[1]);
			FriendListTest.befriend(me, f[0], "");
		}
		FriendListTest.member("19710010104", "Bob");// a 19x number is a mainland number too
		CommonUtil.token = me;
		// The list is built before the add, so the pause and resume below must refresh it from the
		// server for the new friend to appear.
		ActivityController<FriendActivity> friends = Robolectric.buildActivity(FriendActivity.class).setup();
		ListView lv = friends.get().findViewById(R.id.lv_friend_contacts);
		TestSupport.waitFor(() -> lv.getAdapter() != null);
		friends.get().findViewById(R.id.ib_friend_add).performClick();
		AddFriendActivity adder = Robolectric.buildActivity(AddFriendActivity.class,
				shadowOf(friends.get()).getNextStartedActivity()).setup().get();

		add(adder, "19710010104");
		TestSupport.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		friends.pause().resume();// back to the list
		// Six rows: the headers A, B and Z, each followed by its friends Alice, Bob and 张三, with
		// 张三 filed under the pinyin initial Z.
		TestSupport.waitFor(() -> lv.getAdapter().getCount() == 6);
		assertEquals(Arrays.asList("A", "Alice", "B", "Bob", "Z", "张三"), FriendListTest.rows(lv));
	}

	@Test
	public void emptyForeignOwnAndUnregisteredNumbersAreRefused() throws Exception {
		String me = FriendListTest.member("13710010111", "我");
		CommonUtil.token = me;
		// The test waits until CommonUtil.user holds this member's own number, so the own-number
		// case below runs with the profile already loaded.
		CommonUtil.getUser(RuntimeEnvironment.getApplication(), null);
		TestSupport.waitFor(() -> "13710010111".equals(CommonUtil.user.cellPhone));
		AddFriendActivity adder = Robolectric.buildActivity(AddFriendActivity.class).setup().get();

		// A single space counts as empty; the first three refusals are asserted right after the
		// tap with no wait, so they are decided on the device, and only the unregistered number
		// needs the server.
		add(adder, " ");
		assertEquals("电话号码不能为空", ShadowToast.getTextOfLatestToast());
		add(adder, "12710010112");// 12x is no mainland mobile number
		assertEquals("请添加大陆号码", ShadowToast.getTextOfLatestToast());
		add(adder, "13710010111");
		assertEquals("不可以添加自己为好友", ShadowToast.getTextOfLatestToast());
		add(adder, "13710010119");
		TestSupport.waitFor(() -> "该号码未注册会员，添加失败".equals(ShadowToast.getTextOfLatestToast()));
		// None of the four refused numbers ended up as a friend on the server.
		assertEquals(0, friendNames(me).size());
	}

	@Test
	public void contactPickedFromThePhoneBecomesAFriend() throws Exception {
		String me = FriendListTest.member("13710010201", "我");
		FriendListTest.member("13710010202", "张三");
		FriendListTest.member("13710010203", "Bob");
		// Registers PhoneContacts under the contacts authority, so any contacts query
		// ContactsActivity makes reaches it.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		CommonUtil.token = me;
		ActivityController<AddFriendActivity> adder = Robolectric.buildActivity(AddFriendActivity.class).setup();
		adder.get().findViewById(R.id.rl_addfriend_contacts).performClick();
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class,
				shadowOf(adder.get()).getNextStartedActivity()).setup().get();
		ListView lv = contacts.findViewById(R.id.lv_friend_contacts);
		// Rows read "name  number" with two spaces and the separators stripped, ordered so that
		// Bob comes before 张三.
		assertEquals("Bob  13710010203", lv.getAdapter().getItem(0));
		assertEquals("张三  13710010202", lv.getAdapter().getItem(1));

		// Position 1 is 张三, whose cleaned number must come back as the PHONE extra.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent pick = shadowOf(contacts).getNextStartedActivity();
		assertEquals(AddFriendActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals("13710010202", pick.getStringExtra("PHONE"));
		int reuse = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		assertEquals(reuse, pick.getFlags() & reuse);// the open AddFriendActivity gets it in onNewIntent
		assertTrue(contacts.isFinishing());
		// newIntent hands the pick to the same AddFriendActivity controller, as the flags ask, and
		// the add happens with no further tap.
		adder.newIntent(pick);
		TestSupport.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("张三"), friendNames(me));
	}
}
