/*
 * Checks the homepage sidebar for a member whose profile and four nightly scores were posted to
 * the backend before the homepage opened. The name is awaited because it appears only after it has
 * loaded, and the grade comes from the uploaded scores. The three sleep entries refuse with one
 * toast until a lamp is connected and with another until sleep mode is on. After that, every
 * entry, gated or not, starts its own activity.
 */
package com.lorrato.magiclamp.lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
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
import com.lorrato.magiclamp.host.LampStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The homepage sidebar (member's name and level, battery label, entries and their gating). */
@RunWith(RobolectricTestRunner.class)
public class SidebarTest {

	/**
	 * The three entries gated by connection and sleep mode.
	 */
	private static final int[] SLEEP_ENTRIES = { R.id.rl_sidebar_sleepimprove, R.id.rl_sidebar_sleepcontrol, R.id.rl_sidebar_rouse };

	@Before
	public void setUp() {
		TestSupport.resetStatics();
	}

	private static void refused(Activity home, String toast) {
		for (int id : SLEEP_ENTRIES) {
			// Toasts are reset before each click so a toast from an earlier click cannot satisfy
			// the assertion; the click must also start no activity.
			ShadowToast.reset();
			home.findViewById(id).performClick();
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(home).getNextStartedActivity());
		}
	}

	@Test
	public void showsTheMemberAndOpensEntriesOnlyWhenConnectedAndInSleepMode() throws Exception {
		String token = LampBench.member("13900106001");
		TestSupport.post("dengxing", "Token", token, "name", "Mia", "gender", "女", "birthday", "1990-05-01",
				"humanHeight", "165", "weight", "50", "region", "Beijing", "age", "35");
		for (int night = 1; night <= 4; night++) {// experience 4 x 80 = 320: level 2
			TestSupport.post("shangchuanbg", "Token", token, "uploaddate", "2024-03-0" + night + " 07:00:00", "score", "80");
		}
		HomepageActivity home = LampBench.homepage();
		home.findViewById(R.id.ib_homepage_openside).performClick();
		TextView name = home.findViewById(R.id.tv_sidebar_name);
		TestSupport.waitFor(() -> name.getText().toString().equals("Mia"));
		assertEquals("Lv2", ((TextView) home.findViewById(R.id.tv_sidebar_grade)).getText().toString());
		// Without a connection the state label shows the disconnected text.
		assertEquals("断开连接", ((TextView) home.findViewById(R.id.tv_sidebar_state)).getText().toString());

		refused(home, "请先连接设备!");
		LampStandIn lamp = LampBench.connectedLamp("AA:BB:CC:DD:EE:51");
		// Connected but not in sleep mode, the same entries refuse with a second toast.
		refused(home, "请先开启睡眠模式!");
		home.findViewById(R.id.ll_fragmentrespite_content).performClick();// sleep mode on
		// Turning sleep mode on sends AE-01-03-AA, which opens the gated entries.
		assertTrue(lamp.await("AE-01-03-AA"));
		Object[][] entries = { { R.id.rl_sidebar_sleepimprove, SleepImproveActivity.class }, { R.id.rl_sidebar_sleepcontrol, DreamActivity.class },
				{ R.id.rl_sidebar_rouse, RouseActivity.class }, { R.id.riv_sidebar_head, PersonalActivity.class }, { R.id.rl_sidebar_friend, FriendActivity.class },
				{ R.id.rl_sidebar_integral, IntegralActivity.class }, { R.id.rl_sidebar_store, StoreActivity.class },
				{ R.id.rl_sidebar_community, CommunityActivity.class }, { R.id.rl_sidebar_setting, SystemSettingActivity.class } };
		// Each click is followed by popping the next started activity, so each assertion sees only
		// the activity its own click started.
		for (Object[] entry : entries) {
			home.findViewById((Integer) entry[0]).performClick();
			assertEquals(((Class<?>) entry[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
