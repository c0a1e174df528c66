package com.lorrato.magiclamp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.CommunityActivity;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.activity.StoreActivity;
import com.lorrato.magiclamp.utils.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Store and community pages; {@link #fromSidebar} opens any sidebar page as a logged-in member does. */
@RunWith(RobolectricTestRunner.class)
public class SidebarPagesTest {

	static HomepageActivity home;

	/** A new member, logged in as after LoginActivity (saved token), with the app's statics as after a start. */
	static String logIn(String phone) throws Exception {
		TestSupport.resetStatics();
		String token = TestSupport.register(phone, "abc123");
		CommonUtil.getSp().edit().putString("TOKEN", token).commit();
		CommonUtil.token = token;
		return token;
	}

	/** Opens the homepage, waits for its user data, opens the sidebar and clicks the item; returns the page it starts. */
	static Activity fromSidebar(int item) throws Exception {
		home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		TestSupport.waitFor(() -> !CommonUtil.user.cellPhone.isEmpty());
		home.findViewById(R.id.ib_homepage_openside).performClick();
		home.findViewById(item).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, next).setup().get();
	}

	@Test
	public void storeAndCommunityOpenAndClose() throws Exception {
		logIn("13951000001");
		Activity store = fromSidebar(R.id.rl_sidebar_store);
		assertEquals(StoreActivity.class, store.getClass());
		store.findViewById(R.id.ib_store_cancel).performClick();
		assertTrue(store.isFinishing());

		Activity community = fromSidebar(R.id.rl_sidebar_community);
		assertEquals(CommunityActivity.class, community.getClass());
		community.findViewById(R.id.ib_store_cancel).performClick();
		assertTrue(community.isFinishing());
	}
}
