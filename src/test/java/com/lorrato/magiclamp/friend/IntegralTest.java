/*
 * Uploads sleep nights for three members, makes the last two friends of the first, and opens the
 * points screen from the homepage sidebar. The left page ranks the member and the friends, and two
 * tabs switch it between total sleep time and score. The right page shows the member's experience,
 * level, score and world rank. The rank is read from gerenxx before the screen opens so the shown
 * value can be compared with it.
 */
package com.lorrato.magiclamp.friend;

import static com.lorrato.magiclamp.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.activity.IntegralActivity;
import com.lorrato.magiclamp.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Points and ranking (Home/haoyoupm, Home/gerenxx) from the nights the stand-in holds. */
@RunWith(RobolectricTestRunner.class)
public class IntegralTest {

	/** Uploads one night (stages of 30 s epochs) with its score, as the member. */
	private static void night(String token, String day, String stages, int score) throws Exception {
		// Each night runs from midnight to seven with the given score, and stages is a comma list
		// with one entry per 30-second epoch, so "1,2" is one minute.
		TestSupport.post("shangchuanbg", "Token", token, "uploaddate", day + " 07:00:00", "starttime", day + " 00:00:00",
				"endtime", day + " 07:00:00", "wakeuptime", "07:00", "sleepimprovement", "0", "Dreammanipulation", "0",
				"Sleepreport", stages, "score", String.valueOf(score));
	}

	/** The ranking rows on the left page as shown: "name score-or-time". */
	private static List<String> shownRanking(Activity activity) {
		ListView lv = activity.findViewById(R.id.lv_integralleft_paiming);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			// The first row draws its name and score in the name1/core1 views and every later row
			// in name2/core2, so the view ids are picked by position.
			rows.add(((TextView) row.findViewById(i == 0 ? R.id.tv_integralleft_name1 : R.id.tv_integralleft_name2)).getText()
					+ " " + ((TextView) row.findViewById(i == 0 ? R.id.tv_integralleft_core1 : R.id.tv_integralleft_core2)).getText());
		}
		return rows;
	}

	@Test
	public void sidebarOpensRankingByScoreAndBySleepTimeAndOwnLevel() throws Exception {
		String me = FriendListTest.member("13710020001", "我");
		// Time totals follow from epoch counts: 我 has 2 + 2 = 4 epochs (2 minutes), Alice has 2 (1
		// minute) and 张三 has 6 (3 minutes), which fixes the time ranking below.
		night(me, "2024-03-01", "1,2", 70);
		night(me, "2024-03-02", "2,4", 90);// 4 epochs: 2 minutes, experience 160, total score 80
		String alice = FriendListTest.member("13710020002", "Alice");
		night(alice, "2024-03-01", "1,1", 95);
		String zhang = FriendListTest.member("13710020003", "张三");
		night(zhang, "2024-03-01", "1,2,3,4,5,5", 60);
		FriendListTest.befriend(me, "13710020002", "");
		FriendListTest.befriend(me, "13710020003", "");
		// Read before the screen opens so the right page's rank can be checked against the
		// server's value.
		int rank = TestSupport.post("gerenxx", "Token", me).getJSONObject("b").getInt("rankInWorld");

		CommonUtil.token = me;
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		home.findViewById(R.id.rl_sidebar_integral).performClick();
		IntegralActivity integral = Robolectric.buildActivity(IntegralActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		// Waits for three ranking entries (the member and both friends), the experience loaded
		// into CommonUtil.user, and the left page's list to exist.
		TestSupport.waitFor(() -> CommonUtil.friendRankingTimePK.size() == 3 && CommonUtil.user.experience == 160
				&& integral.findViewById(R.id.lv_integralleft_paiming) != null);

		integral.findViewById(R.id.tv_integralleft_time).performClick();
		// Each tab tap rebuilds the list, so the test waits for it again before reading rows.
		TestSupport.waitFor(() -> integral.findViewById(R.id.lv_integralleft_paiming) != null);
		assertEquals(Arrays.asList("张三 00小时03分钟", "我 00小时02分钟", "Alice 00小时01分钟"), shownRanking(integral));
		integral.findViewById(R.id.tv_integralleft_core).performClick();
		TestSupport.waitFor(() -> integral.findViewById(R.id.lv_integralleft_paiming) != null);
		// The score ranking shows 我 at 80, the total score of the two nights with 70 and 90.
		assertEquals(Arrays.asList("Alice 95分", "我 80分", "张三 60分"), shownRanking(integral));

		// The right page shows experience 160 against 300, and the member's level, total score and
		// world rank beneath it.
		assertEquals("160/300", text(integral, R.id.tv_integralright_showexperience));
		assertEquals("Lv1", text(integral, R.id.tv_integralright_grade));
		assertEquals("80分", text(integral, R.id.tv_integralright_historycore));
		assertEquals(String.valueOf(rank), text(integral, R.id.tv_integralright_integral));
	}
}
