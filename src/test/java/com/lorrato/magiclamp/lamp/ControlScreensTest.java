/*
 * Drives three feature screens against a connected lamp. The sleep-improvement and dream toggles
 * send a frame and keep their new position only if the lamp confirms it within 3 s, otherwise they
 * go back with a failure toast. The wake screen sends the alarm and delay frames and stores the
 * chosen time and weekdays in shared preferences, which the screen reads again when it opens.
 * Toggles are moved with LampBench.slide and read through on(), and time goes forward on the main
 * looper with idle.
 */
package com.lorrato.magiclamp.lamp;

import static com.lorrato.magiclamp.TestSupport.drag;
import static com.lorrato.magiclamp.lamp.LampBench.idle;
import static com.lorrato.magiclamp.lamp.LampBench.slide;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.activity.DreamActivity;
import com.lorrato.magiclamp.activity.RouseActivity;
import com.lorrato.magiclamp.activity.SleepImproveActivity;
import com.lorrato.magiclamp.host.LampStandIn;
import com.lorrato.magiclamp.utils.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The sleep improvement and dream toggles (confirmed by the lamp, or put back after 3 s), the wake alarm. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreensTest {

	@Before
	public void setUp() {
		TestSupport.resetStatics();
	}

	/**
	 * Reads the toggle's private field currentState by reflection; true is the on position reached
	 * by slide(toggle, true).
	 */
	private static boolean on(View toggle) {
		return ReflectionHelpers.getField(toggle, "currentState");
	}

	/**
	 * Splits CommonUtil.getCurrentTime at ':' into hour and minute, so "07:45" gives {7, 45}.
	 */
	private static int[] now() {
		String[] hm = CommonUtil.getCurrentTime().split(":");
		return new int[] { Integer.parseInt(hm[0]), Integer.parseInt(hm[1]) };
	}

	/**
	 * Clicks the views in the order given, which lets a caller put the confirm button last.
	 */
	private static void click(Activity screen, int... ids) {
		for (int id : ids) {
			screen.findViewById(id).performClick();
		}
	}

	@Test
	public void sleepImproveStaysOnWhenConfirmedAndGoesBackWhenTheLampIsSilent() throws Exception {
		LampStandIn lamp = LampBench.connectedLamp("AA:BB:CC:DD:EE:31");
		Activity screen = Robolectric.buildActivity(SleepImproveActivity.class).setup().get();
		View toggle = screen.findViewById(R.id.togv_sleepimprove_slidbtn);

		slide(toggle, true);
		// Sliding on sends AE-01-15-AA, and the lamp's confirmation within 3 s keeps the toggle
		// on.
		assertTrue(lamp.await("AE-01-15-AA"));
		idle(3000);
		assertTrue(lamp.improve);
		assertTrue(on(toggle));
		assertEquals("睡眠改善开启", ShadowToast.getTextOfLatestToast());

		// With the lamp silent the toggle shows off at once, then goes back on when 3 s pass
		// without an answer.
		lamp.silent = true;
		slide(toggle, false);
		assertTrue(lamp.await("AE-01-16-AA"));
		assertFalse(on(toggle));
		idle(3000);
		assertTrue(on(toggle));
		assertEquals("睡眠改善关闭失败，请重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dreamNeedsTheCodeThenGoesBackWhenSilentAndStaysOnWhenConfirmed() throws Exception {
		LampStandIn lamp = LampBench.connectedLamp("AA:BB:CC:DD:EE:32");
		Activity screen = Robolectric.buildActivity(DreamActivity.class).setup().get();
		View toggle = screen.findViewById(R.id.togv_dream_slidbtn);
		EditText code = screen.findViewById(R.id.et_dream_authcode);
		// The dream screen opens with a dialog, which is closed before the code is typed.
		ShadowDialog.getLatestDialog().findViewById(R.id.ib_dreamdialog_close).performClick();

		code.setText("123456");
		screen.findViewById(R.id.btn_dream_confirm).performClick();
		// A wrong code keeps the toggle hidden; only the accepted code shows it.
		assertEquals("验证码有误，请重新输入", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, toggle.getVisibility());
		code.setText("215929");
		screen.findViewById(R.id.btn_dream_confirm).performClick();
		assertEquals(View.VISIBLE, toggle.getVisibility());

		lamp.silent = true;
		slide(toggle, true);
		assertTrue(lamp.await("AE-01-13-AA"));
		idle(3000);
		assertFalse(on(toggle));
		assertEquals("梦境控制开启失败，请重试", ShadowToast.getTextOfLatestToast());

		lamp.silent = false;
		// Frames are cleared so the await below can only match the frame sent by this second
		// slide.
		lamp.frames.clear();
		slide(toggle, true);
		assertTrue(lamp.await("AE-01-13-AA"));
		idle(3000);
		assertTrue(lamp.dream);
		assertTrue(on(toggle));
	}

	@Test
	public void wakeTimeWeekdaysAndDelaysAreSavedAndSentAndNoWeekdayTurnsWakeOff() throws Exception {
		LampStandIn lamp = LampBench.connectedLamp("AA:BB:CC:DD:EE:41");
		Activity screen = Robolectric.buildActivity(RouseActivity.class).setup().get();
		int[] start = now();// the pickers open at the current time
		int hour = (start[0] + 2) % 24;// two hours on, so the alarm never falls within the delay
		// Drags the hour picker two steps from the current hour.
		drag(screen, R.id.pv_rouse_timehour, 2);
		// (90 - m) % 60 steps always land on minute 30: from 45 the drag is 45 steps (90, i.e.
		// 30); from 10 it is 20 steps.
		drag(screen, R.id.pv_rouse_timeminute, (90 - start[1]) % 60);
		// Monday, Wednesday, and the 3 and 10 minute delays are chosen, and confirm comes last.
		click(screen, R.id.btn_rouse_week1, R.id.btn_rouse_week3, R.id.btn_rouse_minute1, R.id.btn_rouse_minute3, R.id.ib_rouse_confirm);
		assertTrue(lamp.await(String.format("AE-04-40-05-%02d-30-AA", hour)));// Mon + Wed bits, BCD time
		assertEquals("开启智能唤醒1", ShadowToast.getTextOfLatestToast());
		idle(1000);// then the delays: 3 + 10 minutes from now
		int[] at = now();
		// The delayed wake time in minutes of the day, wrapped at midnight: 23:55 gives 1435 + 13
		// = 1448 % 1440 = 8, so {0, 8}.
		int wake = (at[0] * 60 + at[1] + 13) % (24 * 60);
		assertTrue(lamp.await("AE-03-41-"));
		// wake1 keeps the weekday byte 05 from the frame above along with the hour and minute 30.
		assertArrayEquals(new int[] { 5, hour, 30 }, lamp.wake1);
		assertArrayEquals(new int[] { wake / 60, wake % 60 }, lamp.wake2);
		assertEquals("开启智能唤醒2", ShadowToast.getTextOfLatestToast());
		SharedPreferences sp = CommonUtil.getSp();
		// Hour and minute are compared as one minute count, hour * 60 + 30.
		assertEquals(hour * 60 + 30, sp.getInt("PRE_SETHOUR", -1) * 60 + sp.getInt("PRE_SETMINUTE", -1));
		assertTrue(sp.getBoolean("BLW1", false) && sp.getBoolean("BLW3", false) && !sp.getBoolean("BLW2", false));

		screen = Robolectric.buildActivity(RouseActivity.class).setup().get();// opens with the saved weekdays
		assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_rouse_bgweek3).getVisibility());
		// Clicking Monday and Wednesday again deselects them, so no weekday is left and confirming
		// turns waking off: AE-01-42-AA, then AE-01-43-AA a second later.
		click(screen, R.id.btn_rouse_week1, R.id.btn_rouse_week3, R.id.ib_rouse_confirm);
		assertTrue(lamp.await("AE-01-42-AA"));
		idle(1000);
		assertTrue(lamp.await("AE-01-43-AA"));
		assertNull(lamp.wake1);
		assertNull(lamp.wake2);
		// The default is true, so false here proves an explicit false was saved.
		assertFalse(sp.getBoolean("BLW1", true));
		assertEquals("关闭智能唤醒2", ShadowToast.getTextOfLatestToast());

		// only tomorrow's alarm, at this minute, whatever an earlier count with today's alarm ahead left: a day away
		int today = CommonUtil.getWeekNum();
		sp.edit().putBoolean("BLW" + (today + 1), true).putInt("PRE_SETHOUR", now()[0]).putInt("PRE_SETMINUTE", now()[1]).commit();
		CommonUtil.openRouse = true;
		// getRouseTime counts seconds; an alarm at this minute tomorrow lies about a day away,
		// above 23 * 3600 = 82800.
		assertTrue(CommonUtil.getRouseTime() > 23 * 3600);
	}
}
