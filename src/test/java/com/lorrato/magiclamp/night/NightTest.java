/*
 * Runs whole nights through the homepage with a bound lamp. Sleep mode is started and stopped by
 * clicking two homepage tiles, and the lamp answers the stop with the stage sequence given to
 * setNight. The app then scores the night, shows it on the homepage, uploads it and shows it on
 * the report and calendar, and the tests read each place. Uploads are polled from the backend with
 * waitFor because they arrive off the main thread. Helpers such as bind and night are static so
 * other night tests can reuse them.
 */
package com.lorrato.magiclamp.night;

import static com.lorrato.magiclamp.TestSupport.open;
import static com.lorrato.magiclamp.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.CalendarActivity;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.activity.RouseActivity;
import com.lorrato.magiclamp.activity.SleepReportActivity;
import com.lorrato.magiclamp.adapter.CalendarViewAdapter;
import com.lorrato.magiclamp.host.LampStandIn;
import com.lorrato.magiclamp.service.ExchangeDataService;
import com.lorrato.magiclamp.callback.MyLeScanCallback;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.view.CalendarCardView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A night started and stopped on the homepage, scored, shown, uploaded. */
@RunWith(RobolectricTestRunner.class)
public class NightTest {

	@Before
	public void reset() {
		TestSupport.resetStatics();
	}

	/** Binds a lamp the way the search screen does (scan "MD", ExchangeDataService fromWhere 1, key exchange). */
	static LampStandIn bind(String address) {
		LampStandIn lamp = LampStandIn.install(address, -50);
		CommonUtil.getAdapter().enable();
		// The list is cleared so that index 0 below is this lamp.
		CommonUtil.devicesList.clear();
		MyLeScanCallback scan = new MyLeScanCallback(CommonUtil.getContext(), true, 1);
		CommonUtil.getAdapter().startLeScan(scan);
		lamp.advertise();
		CommonUtil.getAdapter().stopLeScan(scan);
		// The first device the scan collected is stored as TEMP_ADDRESS before ExchangeDataService
		// runs with fromWhere 1.
		CommonUtil.getSp().edit().putString("TEMP_ADDRESS", CommonUtil.devicesList.get(0).device.getAddress()).commit();
		Robolectric.buildService(ExchangeDataService.class, new Intent().putExtra("fromWhere", 1)).create().startCommand(0, 1);
		assertTrue(lamp.await("AE-08-30"));
		assertTrue(CommonUtil.connectionState);
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();// SuccessConnectionActivity
		return lamp;
	}

	/** A member with a saved token opens the launcher, which goes on to the homepage. */
	static ActivityController<HomepageActivity> launch(String phone) throws Exception {
		String token = TestSupport.register(phone, "abc123");
		// With a saved token the launcher activity goes on to the homepage, whose intent is taken
		// from what the launcher started.
		CommonUtil.getSp().edit().putString("TOKEN", token).commit();
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity login = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		ActivityController<HomepageActivity> home = Robolectric.buildActivity(HomepageActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		idle();
		return home;
	}

	/** The lamp's command as the feature screens send it. */
	static void send(int... frame) {
		byte[] b = new byte[frame.length];
		// Values are narrowed to bytes, so 0xAE becomes (byte) 0xAE, i.e. -82; the idle delivers
		// the broadcast.
		for (int i = 0; i < b.length; i++) b[i] = (byte) frame[i];
		CommonUtil.getContext().sendBroadcast(new Intent("com.lorrato.magiclamp.RETURN_DATA").putExtra("SEND_DATA", b));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The report screen: day, begin, end, then its rows (wake time, improvement, dream control, deep sleep, dream time, score). */
	static List<String> shown(SleepReportActivity report) {
		ViewGroup list = report.findViewById(R.id.ll_sleepreport_dynamic_content);
		List<String> rows = new ArrayList<String>(Arrays.asList(text(report, R.id.tv_sleepreport_time_day),
				text(report, R.id.tv_sleepreport_time_begin), text(report, R.id.tv_sleepreport_time_end)));
		// Each dynamic row contributes the text of its description view, after the three header
		// texts.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_item_sleepreport_des)).getText().toString());
		}
		return rows;
	}

	/** The member's nights uploaded this month, as the calendar asks for them. */
	static JSONArray uploads(String token) {
		try {
			// substring(0, 7) keeps the year and month of the ISO date; failures become
			// AssertionError so callers need not declare checked exceptions.
			return TestSupport.post("degnlurq", "Token", token, "uploaddate", LocalDate.now().toString().substring(0, 7)).getJSONArray("b");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static JSONObject uploaded(String token, int i) throws Exception {
		// Takes the reportID of the i-th upload this month and fetches that report's detail.
		return TestSupport.post("baogaoxq", "Token", token, "reportID", uploads(token).getJSONObject(i).getString("reportID")).getJSONObject("b");
	}

	/** 900 epochs: 10 awake, 200 deep, 100 REM, 590 light. By SleepRatingUtils: sleep onset 10 (3), no wakes (4),
	 *  deep 200 (35 + 75/10 = 42), REM 100 (4), deep at once (5), REM after 200 (3), 889/900 asleep (2), > 7 h (30) = 93. */
	static int[] fullNight() {
		int[] night = new int[900];
		// Codes by index: 5 for epochs 0 to 9, 1 for 10 to 209, 4 for 210 to 309, 2 for the rest.
		for (int i = 0; i < night.length; i++) night[i] = i < 10 ? 5 : i < 210 ? 1 : i < 310 ? 4 : 2;
		return night;
	}

	@Test
	public void nightFromTheLauncherShowsItsScoreReportAndCalendarDay() throws Exception {
		LampStandIn lamp = bind("AA:BB:CC:DD:EE:61");
		SharedPreferences sp = CommonUtil.getSp();
		ActivityController<HomepageActivity> controller = launch("13960000001");
		HomepageActivity home = controller.get();

		// Times taken before and after bracket the stored begin time.
		String before = CommonUtil.getHMS();
		home.findViewById(R.id.ll_fragmentrespite_content).performClick();
		assertTrue(lamp.await("AE-01-03-AA"));
		assertTrue(lamp.sleepMode);
		assertEquals(2, home.currentState);
		String begin = sp.getString("LAST_SLEEP_BEGIN", "");
		assertTrue(begin, before.compareTo(begin) <= 0 && begin.compareTo(CommonUtil.getHMS()) <= 0);
		// in sleep mode, the wake screen from the sidebar: an alarm two hours on, every day; then back to the homepage
		home.findViewById(R.id.rl_sidebar_rouse).performClick();
		RouseActivity rouse = open(RouseActivity.class, home);
		TestSupport.drag(rouse, R.id.pv_rouse_timehour, 2);
		int[] everyDayThenConfirm = { R.id.btn_rouse_week1, R.id.btn_rouse_week2, R.id.btn_rouse_week3, R.id.btn_rouse_week4,
				R.id.btn_rouse_week5, R.id.btn_rouse_week6, R.id.btn_rouse_week7, R.id.ib_rouse_confirm };
		for (int id : everyDayThenConfirm) {
			rouse.findViewById(id).performClick();
		}
		// Weekday byte 7F has all seven day bits set, where ControlScreensTest's Monday and
		// Wednesday give 05.
		assertTrue(lamp.await("AE-04-40-7F-"));
		// Pausing and resuming puts the homepage through resume as on returning from the wake
		// screen.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
		assertEquals("01", text(home, R.id.tv_fragmenttime_minute));
		View closeTime = ((ViewGroup) home.findViewById(R.id.ll_homepage_content)).findViewById(R.id.tv_closetime_hour);
		// The countdown in seconds; after 65 s it must lie in (7070, 7140], so 01:58:30 (7110)
		// passes.
		int left = Integer.parseInt(text(home, R.id.tv_closetime_hour)) * 3600 + Integer.parseInt(text(home, R.id.tv_closetime_minute)) * 60
				+ Integer.parseInt(text(home, R.id.tv_closetime_second));
		assertTrue("countdown " + left, left > 7200 - 130 && left <= 7200 - 60);
		// the alarm turned off again on the wake screen: back on the homepage, the timer goes on
		home.findViewById(R.id.rl_sidebar_rouse).performClick();
		RouseActivity off = open(RouseActivity.class, home);
		for (int id : everyDayThenConfirm) {
			off.findViewById(id).performClick();
		}
		// Deselecting all seven days turns the alarm off with AE-01-42-AA, and the sleep timer
		// keeps counting.
		assertTrue(lamp.await("AE-01-42-AA"));
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
		assertEquals("01", text(home, R.id.tv_fragmenttime_minute));
		send(0xAE, 0x01, 0x15, 0xAA);// sleep improvement on, as SleepImproveActivity does

		lamp.setNight(fullNight());
		home.findViewById(R.id.ll_fragmenttime_content).performClick();
		assertTrue(lamp.await("AE-01-04-AA"));
		String token = CommonUtil.token;
		TestSupport.waitFor(() -> uploads(token).length() > 0);
		assertEquals(1, home.currentState);
		assertFalse(closeTime.isShown());
		// Epochs are 30 s each: 200 deep epochs give 1 h 40 min and 100 REM epochs give 0 h 50
		// min, shown with the score 93.
		assertEquals(Arrays.asList("93", "1", "40", "0", "50"), homepage(home));
		String end = sp.getString("LAST_SLEEP_END", "");
		String wake = String.format("%02d:%02d", sp.getInt("PRE_SETHOUR", -1), sp.getInt("PRE_SETMINUTE", -1));
		assertEquals(1, uploads(token).length());
		JSONObject up = uploaded(token, 0);
		StringBuilder stages = new StringBuilder();
		for (int s : fullNight()) stages.append(stages.length() == 0 ? "" : ",").append(s);
		assertEquals(LocalDate.now() + " " + end, up.getString("uploaddate"));
		// Improvement is "1" because of the frame sent above; dream control was never turned on,
		// so "0".
		assertEquals(Arrays.asList(begin, end, wake, "1", "0", stages.toString(), 93),
				Arrays.asList(up.getString("starttimfae"), up.getString("endtime"), up.getString("wakeuptime"), up.getString("sleepimprovement"),
						up.getString("Dreammanipulation"), up.getString("Sleepreport"), up.getInt("score")));

		List<String> expected = Arrays.asList(LocalDate.now().toString(), begin, end, wake, "开启", "关闭", "1小时40分钟", "0小时50分钟", "93分");
		home.findViewById(R.id.ib_homepage_sleepreport).performClick();
		assertEquals(expected, shown(open(SleepReportActivity.class, home)));

		home.findViewById(R.id.tv_homepage_date).performClick();
		CalendarActivity calendar = open(CalendarActivity.class, home);
		TestSupport.waitFor(() -> !CommonUtil.gpList.isEmpty());
		assertEquals(LocalDate.now().toString(), CommonUtil.gpList.get(0).upLoadDate);
		ViewPager pager = calendar.findViewById(R.id.vp_calendar_month);
		@SuppressWarnings("unchecked")
		CalendarCardView card = ((CalendarViewAdapter<CalendarCardView>) pager.getAdapter()).getAllItems()[pager.getCurrentItem() % 3];
		LocalDate today = LocalDate.now();
		// getValue() % 7 puts Sunday in column 0; a month starting on Wednesday (3) puts day 10 in
		// cell 12, row 1, column 5 of a 7 by 6 grid.
		int cell = today.withDayOfMonth(1).getDayOfWeek().getValue() % 7 + today.getDayOfMonth() - 1;
		float x = (cell % 7 + 0.5f) * card.getWidth() / 7, y = (cell / 7 + 0.5f) * card.getHeight() / 6;
		long now = SystemClock.uptimeMillis();
		card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestSupport.waitFor(() -> shadowOf(calendar).peekNextStartedActivity() != null);
		expected = new ArrayList<String>(expected);
		expected.set(0, LocalDate.now() + " " + end);// the upload date CalendarActivity passes
		assertEquals(expected, shown(open(SleepReportActivity.class, calendar)));

		calendar.findViewById(R.id.ib_calendar_premonth).performClick();
		LocalDate last = today.minusMonths(1);
		assertEquals(last.getYear() + "年" + last.getMonthValue() + "月", text(calendar, R.id.tv_calendar_currentdate));
		// The previous month has no uploads, so the calendar's list empties.
		TestSupport.waitFor(() -> CommonUtil.gpList.isEmpty());
	}

	/** Starts sleep mode on the homepage and stops it with this night told by the lamp (null: AA EE 01 FF AA). */
	static void night(HomepageActivity home, LampStandIn lamp, int[] stages) {
		// Frames are cleared so both awaits match only this night's commands.
		lamp.frames.clear();
		home.findViewById(R.id.ll_fragmentrespite_content).performClick();
		assertTrue(lamp.await("AE-01-03-AA"));
		lamp.setNight(stages);
		home.findViewById(R.id.ll_fragmenttime_content).performClick();
		assertTrue(lamp.await("AE-01-04-AA"));
		assertFalse(CommonUtil.openSleepModel);
	}

	static List<String> homepage(HomepageActivity home) {
		return Arrays.asList(text(home, R.id.rpb_homepage_score), text(home, R.id.tv_homepage_deepsleephour),
				text(home, R.id.tv_homepage_deepsleepminute), text(home, R.id.tv_homepage_dreamhour), text(home, R.id.tv_homepage_dreamminute));
	}

	@Test
	public void shortNightNoNightAndNightEndingAwakeShowWhatIsStoredForThem() throws Exception {
		LampStandIn lamp = bind("AA:BB:CC:DD:EE:62");
		CommonUtil.token = TestSupport.register("13960000002", "abc123");
		// DEEP_SLEEP 120 is shown as 2 h 0 min alongside the earlier score 80.
		CommonUtil.getSp().edit().putInt("LAST_LAST_SCORE", 80).putFloat("DEEP_SLEEP", 120).commit();// an earlier night
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		assertEquals(Arrays.asList("80", "2", "0", "0", "0"), homepage(home));

		// 300 epochs (2.5 h): 100 deep, 40 REM, 160 light; not scored, so the score reset at the stop stays
		int[] shortNight = new int[300];
		for (int i = 0; i < shortNight.length; i++) shortNight[i] = i < 100 ? 1 : i < 140 ? 4 : 2;
		night(home, lamp, shortNight);
		TestSupport.waitFor(() -> uploads(CommonUtil.token).length() > 0);
		// 100 deep epochs make 50 min and 40 REM epochs make 20 min; the short night's stored
		// score is 0.
		assertEquals(Arrays.asList("0", "0", "50", "0", "20"), homepage(home));
		assertEquals(0, uploaded(CommonUtil.token, 0).getInt("score"));

		night(home, lamp, null);
		// A night the lamp has no data for shows zeros, clears HAS_SLEEP_REPORT and leaves the
		// report empty.
		assertEquals(Arrays.asList("0", "0", "0", "0", "0"), homepage(home));
		assertFalse(CommonUtil.getSp().getBoolean("HAS_SLEEP_REPORT", true));
		home.findViewById(R.id.ib_homepage_sleepreport).performClick();
		SleepReportActivity report = open(SleepReportActivity.class, home);
		assertTrue(report.findViewById(R.id.tv_sleepreport_none).isShown());
		assertEquals(Arrays.asList("", "", ""), shown(report));
		// Gives a stray upload time to arrive before the count is checked to still be 1.
		Thread.sleep(300);
		idle();
		assertEquals(1, uploads(CommonUtil.token).length());// no night, nothing uploaded

		// the full night with its last 100 epochs awake: sleep ends at 799, so 789/900 asleep (0) and 789 epochs (28.2): 89
		int[] endsAwake = fullNight();
		// Epochs 800 to 899 become awake (5), lowering the score to 89 while deep and REM time
		// stay as in the full night.
		Arrays.fill(endsAwake, 800, 900, 5);
		night(home, lamp, endsAwake);
		TestSupport.waitFor(() -> uploads(CommonUtil.token).length() > 1);
		assertEquals(Arrays.asList("89", "1", "40", "0", "50"), homepage(home));
	}
}
