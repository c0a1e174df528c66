/*
 * Creates members and friendships by direct server posts, opens the friend screen from the
 * homepage sidebar or on its own, and reads the list back through its adapter. The static helpers
 * member, befriend and rows are shared with AddFriendTest and IntegralTest. The tests cover
 * grouping by pinyin initial, the letter bar's jumps, search suggestions, and one friend's details
 * screen.
 */
package com.lorrato.magiclamp.friend;

import static com.lorrato.magiclamp.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.FriendActivity;
import com.lorrato.magiclamp.activity.FriendDetailsActivity;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.view.SideBarView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The friend list (Home/wodehao) by pinyin, its letter bar and search, and a friend's details. */
@RunWith(RobolectricTestRunner.class)
public class FriendListTest {

	/** A registered member with a name; returns the token. */
	static String member(String phone, String name) throws Exception {
		// Every member gets the password abc123; the token from register is then used to upload a
		// profile through dengxing, which supplies the name shown in lists and the region 上海 shown
		// on the details screen.
		String token = TestSupport.register(phone, "abc123");
		TestSupport.post("dengxing", "Token", token, "name", name, "gender", "男", "birthday", "1990-01",
				"humanHeight", "170", "weight", "60", "bloodType", "A", "medicalhistory", "", "region", "上海", "age", "30");
		return token;
	}

	static void befriend(String token, String phone, String remark) throws Exception {
		// The remark sent here is what the details screen later shows as the note name.
		TestSupport.post("tianjiah", "Token", token, "cellPhone", phone, "remarks", remark);
	}

	/** The texts of the list's rows as the adapter shows them: the letter of a header, the name of a friend. */
	static List<String> rows(ListView lv) {
		// getView with a null convertView inflates a fresh row for every position, so the result
		// does not depend on which rows the ListView has laid out.
		ListAdapter adapter = lv.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, lv);
			TextView letter = row.findViewById(R.id.tv_friend_listview_letter);
			// A row with a visible letter view counts as a header and yields its letter; for
			// example, position 0 gives "A" and position 1 gives "Alice".
			rows.add(letter.getVisibility() == View.VISIBLE ? letter.getText().toString()
					: ((TextView) row.findViewById(R.id.tv_friend_listview_name)).getText().toString());
		}
		return rows;
	}

	/** A member whose friends are, in the order added: 张三 (remark 老张), 3号, 阿强, Alice. */
	private static String memberWithFriends(String prefix) throws Exception {
		// The owner gets prefix+"01" and the friends get prefix+"02" to prefix+"05", so with
		// prefix 137100000 the first friend, 张三, is 13710000002.
		String me = member(prefix + "01", "我");
		String[] names = { "张三", "3号", "阿强", "Alice" };
		for (int i = 0; i < names.length; i++) {
			member(prefix + "0" + (i + 2), names[i]);
			// Only i == 0, which is 张三, gets the remark 老张; the others get an empty one.
			befriend(me, prefix + "0" + (i + 2), i == 0 ? "老张" : "");
		}
		return me;
	}

	@Test
	public void sidebarOpensFriendsByPinyinAndATapShowsTheFriend() throws Exception {
		String me = memberWithFriends("137100000");
		TestSupport.register("13710000006", "abc123");// no name yet: left at the profile wizard
		befriend(me, "13710000006", "");
		CommonUtil.token = me;
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		home.findViewById(R.id.rl_sidebar_friend).performClick();
		FriendActivity friends = Robolectric.buildActivity(FriendActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView lv = friends.findViewById(R.id.lv_friend_contacts);
		TestSupport.waitFor(() -> lv.getAdapter() != null);

		// Alice and 阿强 share A, 张三 sits under Z, and both the nameless member and 3号, which have
		// no letter initial, go under #, with the empty name first.
		assertEquals(Arrays.asList("A", "Alice", "阿强", "Z", "张三", "#", "", "3号"), rows(lv));

		// Position 4 of the rows checked above is 张三.
		lv.performItemClick(lv.getChildAt(4), 4, 4);// 张三
		// The details screen may start only after a server reply; peek waits without taking the
		// intent, so the get on the next line still finds it.
		TestSupport.waitFor(() -> shadowOf(friends).peekNextStartedActivity() != null);
		Intent intent = shadowOf(friends).getNextStartedActivity();
		assertEquals(FriendDetailsActivity.class.getName(), intent.getComponent().getClassName());
		FriendDetailsActivity details = Robolectric.buildActivity(FriendDetailsActivity.class, intent).setup().get();
		assertEquals("张三", text(details, R.id.tv_frienddetails_name));
		assertEquals("13710000002", text(details, R.id.tv_frienddetails_phone));
		assertEquals("上海", text(details, R.id.tv_frienddetails_address));
		assertEquals("老张", text(details, R.id.tv_frienddetails_notename));
	}

	@Test
	public void letterBarJumpsToItsGroupAndSearchSuggestsNames() throws Exception {
		CommonUtil.token = memberWithFriends("137100001");
		FriendActivity friends = Robolectric.buildActivity(FriendActivity.class).setup().get();
		ListView lv = friends.findViewById(R.id.lv_friend_contacts);
		TestSupport.waitFor(() -> lv.getAdapter() != null);
		SideBarView bar = friends.findViewById(R.id.sbv_friend_side);

		List<Integer> jumps = new ArrayList<Integer>();
		for (String letter : new String[] { "Z", "#", "Q", "A" }) {
			// The touch lands in the middle of the letter's slot, since the bar height is split
			// evenly over LETTERS; for example, with 27 letters and a 540-pixel bar, index 1 gives
			// 1.5 × 540 / 27 = 30.
			float y = (Arrays.asList(SideBarView.LETTERS).indexOf(letter) + 0.5f) * bar.getHeight() / SideBarView.LETTERS.length;
			long now = SystemClock.uptimeMillis();
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
			// The jump is applied in a layout pass, so the selected position is read only once no
			// layout is pending.
			TestSupport.waitFor(() -> !lv.isLayoutRequested());
			jumps.add(lv.getSelectedItemPosition());
			assertEquals(letter, text(friends, R.id.tv_friend_showletter));
		}
		// Without the nameless member the rows are A, Alice, 阿强, Z, 张三, #, 3号, so Z sits at 3, #
		// at 5 and A at 0.
		assertEquals(Arrays.asList(3, 5, 5, 0), jumps);// Q has no group: the list stays

		AutoCompleteTextView search = friends.findViewById(R.id.actv_friend_search);
		// An AutoCompleteTextView filters and shows suggestions only while it has focus, so focus
		// comes before the text.
		search.requestFocus();
		search.setText("阿");
		// Filtering runs asynchronously, so the test polls the suggestion count; among these
		// friends only 阿强 matches.
		TestSupport.waitFor(() -> search.getAdapter().getCount() == 1);
		assertEquals("阿强", search.getAdapter().getItem(0));
	}
}
