/*
 * Exercises HomepageActivity with a bound lamp, with push messages and with sharing. One test
 * connects a lamp already in sleep mode and shows the state poll moves the homepage to monitoring
 * without sending the sleep command, and that the homepage's receivers are unregistered on
 * destroy. Another feeds messages to the push agent and checks the activity dialog and the sleep
 * report row. The last checks that share data is fetched again only after a day and handed to the
 * share panel.
 */
package com.lorrato.magiclamp.night;

import static com.lorrato.magiclamp.TestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.activity.SleepReportActivity;
import com.lorrato.magiclamp.host.LampStandIn;
import com.lorrato.magiclamp.receiver.BlueToothStateReceiver;
import com.lorrato.magiclamp.receiver.CheckShowReceiver;
import com.lorrato.magiclamp.service.GetBLEStateService;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Monitoring a lamp already in sleep mode, push messages and sharing, as the homepage offers them. */
@RunWith(RobolectricTestRunner.class)
public class HomepageTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		TestSupport.resetStatics();
	}

	/** The receivers of this type registered on this activity. */
	private List<BroadcastReceiver> registered(Class<?> type, Activity activity) {
		// Matches on the receiver's type and on the context it was registered with, the activity's
		// base context, so receivers registered elsewhere are not counted.
		List<BroadcastReceiver> found = new ArrayList<BroadcastReceiver>();
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (type.isInstance(w.getBroadcastReceiver()) && w.getContext() == activity.getBaseContext()) found.add(w.getBroadcastReceiver());
		}
		return found;
	}

	/**
	 * extra alternates keys and values and needs an even length; push("1", "PICURL", p) puts
	 * PICURL mapped to p.
	 */
	private static UMessage push(String custom, String... extra) {
		UMessage msg = new UMessage();
		msg.custom = custom;
		for (int i = 0; i < extra.length; i += 2) msg.extra.put(extra[i], extra[i + 1]);
		return msg;
	}

	@Test
	public void lampAlreadySleepingIsShownByMonitoringWithoutACommand() throws Exception {
		// NightTest.bind connects the lamp as the search screen does, which queues
		// GetBLEStateService.
		LampStandIn lamp = NightTest.bind("AA:BB:CC:DD:EE:63");
		lamp.sleepMode = true;
		CommonUtil.token = TestSupport.register("13960000003", "abc123");
		ActivityController<HomepageActivity> controller = Robolectric.buildActivity(HomepageActivity.class).setup();
		HomepageActivity home = controller.get();
		// Exactly one of each receiver is registered on the homepage once it is set up.
		assertEquals(1, registered(CheckShowReceiver.class, home).size());
		assertEquals(1, registered(BlueToothStateReceiver.class, home).size());

		// GetBLEStateService, started when the lamp connected, asks for the lamp's state: AA EE 05 12 .. -> CHECK_SHOW
		Intent poll = shadowOf(app).getNextStartedService();
		assertEquals(GetBLEStateService.class.getName(), poll.getComponent().getClassName());
		Robolectric.buildService(GetBLEStateService.class, poll).create().startCommand(0, 1);
		// The poll frame is sent; the idle below delivers the broadcast that follows from the
		// answer.
		assertTrue(lamp.await("AE-01-25-AA"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, home.currentState);
		assertEquals("正在恢复上次的使用状态,请稍后", ShadowToast.getTextOfLatestToast());
		assertTrue(home.findViewById(R.id.ll_fragmenttime_content).isShown());
		// The sleep start time is stored although the app never sent the sleep command
		// AE-01-03-AA.
		assertTrue(CommonUtil.getSp().contains("LAST_SLEEP_BEGIN"));
		assertFalse(lamp.frames.contains("AE-01-03-AA"));

		// Pausing, stopping and destroying the homepage must unregister both receivers.
		controller.pause().stop().destroy();
		assertEquals(0, registered(CheckShowReceiver.class, home).size());
		assertEquals(0, registered(BlueToothStateReceiver.class, home).size());
	}

	@Test
	public void activityPushShowsItsDialogAndSleepPushShowsOnTheReport() throws Exception {
		CommonUtil.token = TestSupport.register("13960000004", "abc123");
		// Uploads an image and builds its address from the path returned in "b", so the push
		// picture points at an image the dialog can load.
		String picture = CommonUtil.url + "up/" + TestSupport.post("huiyuantx", "Token", CommonUtil.token, "image",
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==").getString("b");
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();

		// Custom type "1" is an activity push carrying a picture and a link.
		PushAgent.getInstance(app).receive(push("1", "PICURL", picture, "ACTIVITYURL", "https://www.example.com/activity"));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ImageView image = dialog.findViewById(R.id.iv_paushdialog_iv);
		TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);// the picture replaces the placeholder
		// The button closes the dialog and opens the link as an ACTION_VIEW intent.
		dialog.findViewById(R.id.btn_paushdialog_btn).performClick();
		assertFalse(dialog.isShowing());
		Intent link = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.example.com/activity", link.getDataString());

		home.findViewById(R.id.ib_homepage_sleepreport).performClick();
		SleepReportActivity report = open(SleepReportActivity.class, home);
		View sleepPush = report.findViewById(R.id.rl_sleepreport_sleeppaush);
		// The sleep push row stays hidden until a sleep push, custom type "2", arrives.
		assertFalse(sleepPush.isShown());
		PushAgent.getInstance(app).receive(push("2", "SLEEP_TITLE", "早睡提醒", "SLEEP_CONTENT", "今晚十一点前入睡"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sleepPush.isShown());
		assertEquals("早睡提醒", ((TextView) report.findViewById(R.id.tv_sleepreport_pushtitle)).getText().toString());
		assertEquals("今晚十一点前入睡", ((TextView) report.findViewById(R.id.tv_sleepreport_pushcontent)).getText().toString());
		// The push time is shown as year-month-day-hour-minute joined by hyphens.
		assertTrue(((TextView) report.findViewById(R.id.tv_sleepreport_pushtime)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d"));
	}

	@Test
	public void shareDataIsFetchedOnceADayAndTheShareButtonHandsItToThePanel() throws Exception {
		CommonUtil.token = TestSupport.register("13960000005", "abc123");
		SharedPreferences sp = CommonUtil.getSp();
		sp.edit().putString("TOKEN", CommonUtil.token).commit();
		Robolectric.buildActivity(HomepageActivity.class).setup();
		// Waits for the fetched share title to be stored.
		TestSupport.waitFor(() -> "魔灯".equals(sp.getString("SHARE_TITLE", "")));

		// fetched less than a day ago (the stamp is in wall-clock seconds): not fetched again
		sp.edit().putString("SHARE_TITLE", "昨天的标题").putLong("LAST_GET_SHARE_TIME", sp.getLong("LAST_GET_SHARE_TIME", 0) - 23 * 3600).commit();
		// The stamp is now 23 h back, under a day, so this homepage must not fetch again.
		Robolectric.buildActivity(HomepageActivity.class).setup();
		// Gives a background fetch time to run, if one started, before the unchanged title is
		// checked.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("昨天的标题", sp.getString("SHARE_TITLE", ""));

		// One more hour back makes 24 h in all, so this homepage fetches again.
		sp.edit().putLong("LAST_GET_SHARE_TIME", sp.getLong("LAST_GET_SHARE_TIME", 0) - 3600).commit();
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		TestSupport.waitFor(() -> "魔灯".equals(sp.getString("SHARE_TITLE", "")));

		// The share panel records what was opened for each platform; WeChat and QQ must both get
		// the same title, text, link and image.
		UMSocialService panel = UMServiceFactory.getUMSocialService("com.umeng.share");
		home.findViewById(R.id.ib_homepage_share).performClick();
		String shared = "{title=魔灯, content=我在用魔灯改善睡眠，一起来吧！, url=https://www.example.com/magiclamp, image=UMImage("
				+ CommonUtil.url + "up/share.png)}";
		assertEquals(shared, String.valueOf(panel.getOpenedShare().get(SHARE_MEDIA.WEIXIN)));
		assertEquals(shared, String.valueOf(panel.getOpenedShare().get(SHARE_MEDIA.QQ)));
	}
}
