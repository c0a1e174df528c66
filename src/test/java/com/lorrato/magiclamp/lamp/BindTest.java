/*
 * Drives lamp binding through SearchEquipmentActivity against LampStandIn lamps that advertise
 * with a given signal strength, using LampBench to advance time and run ExchangeDataService. The
 * bind helper checks the key exchange and the connection flag, and that a success screen was
 * started. The tests cover the wizard path (fromWhere 1, ending at the homepage), the settings
 * path (fromWhere 3, which just goes back), try order by signal, and the failure screen when no
 * lamp is found. Static state is reset before each test so that values such as CommonUtil's
 * connection flag do not carry over.
 */
package com.lorrato.magiclamp.lamp;

import static com.lorrato.magiclamp.lamp.LampBench.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.FailConnectionActivity;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.activity.SearchEquipmentActivity;
import com.lorrato.magiclamp.activity.SuccessConnectionActivity;
import com.lorrato.magiclamp.host.LampStandIn;
import com.lorrato.magiclamp.service.ExchangeDataService;
import com.lorrato.magiclamp.utils.CommonUtil;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Bind the lamp (search, key exchange, success or failure screen). */
@RunWith(RobolectricTestRunner.class)
public class BindTest {

	@Before
	public void setUp() {
		TestSupport.resetStatics();
	}

	/**
	 * Builds the activity for an intent taken from a started-activity queue, runs it through setup
	 * and returns it.
	 */
	private static Activity open(Class<? extends Activity> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static Activity search(int fromWhere) {
		// fromWhere decides what the success screen does: 1 ends at the homepage and 3 only
		// finishes.
		return open(SearchEquipmentActivity.class, new Intent(app(), SearchEquipmentActivity.class).putExtra("fromWhere", fromWhere));
	}

	/**
	 * The scan ends after 3 s and the search thread starts a connection per lamp; its 9-s waits pass at once
	 * here, so it tries every lamp (and opens the failure screen) before any lamp answers. Then the connection
	 * it started runs the key exchange; returns the success screen.
	 */
	private static Activity bind(Activity search, LampStandIn lamp) {
		LampBench.idle(3000);
		TestSupport.waitFor(search::isFinishing);
		LampBench.run(ExchangeDataService.class);
		// await must report that the lamp saw the AE-08-30 frame, and only then is the connection
		// flag checked.
		assertTrue(lamp.await("AE-08-30"));
		assertTrue(CommonUtil.connectionState);
		Intent success = null;
		// The application's queue also holds the failure screen started while every lamp was
		// tried, so the loop drains it and keeps the last success intent.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null;) {
			success = intent.getComponent().getClassName().equals(SuccessConnectionActivity.class.getName()) ? intent : success;
		}
		assertNotNull(success);
		return open(SuccessConnectionActivity.class, success);
	}

	@Test
	public void wizardBindsTheLampAndGoesHome() throws Exception {
		LampStandIn lamp = LampStandIn.install("AA:BB:CC:DD:EE:01", -50);
		Activity search = search(1);
		assertEquals(1, lamp.advertise());
		Activity success = bind(search, lamp);

		byte[] saved = Files.readAllBytes(app().getFileStreamPath("key").toPath());
		// The saved key file must read as AE-09-02, then the lamp's key bytes, then AA, compared
		// as strings built by backCMD2String.
		assertEquals("AE-09-02-" + CommonUtil.backCMD2String(lamp.key) + "-AA", CommonUtil.backCMD2String(saved));
		assertEquals(lamp.address, CommonUtil.getSp().getString("DEVICE_ADDRESS", ""));
		assertTrue(CommonUtil.getSp().getBoolean("ISBOUND", false));
		// The time recorded by the lamp during binding must begin with today's date.
		assertTrue(lamp.time.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));

		success.findViewById(R.id.btn_successconnection_ok).performClick();
		assertEquals(HomepageActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsTriesTheStrongerOfTwoLampsFirstAndGoesBack() throws Exception {
		// The returned list collects each lamp address the search tries, in order.
		List<String> tried = LampBench.recordTempAddresses();
		LampStandIn weak = LampStandIn.install("AA:BB:CC:DD:EE:02", -80);
		LampStandIn strong = LampStandIn.install("AA:BB:CC:DD:EE:03", -40);
		Activity search = search(3);
		weak.advertise();
		strong.advertise();
		// neither answers within its (here instant) wait, so the weaker, tried last, is the one connecting
		Activity success = bind(search, weak);
		// strong (-40) is tried before weak (-80), so the stronger signal goes first.
		assertEquals(Arrays.asList(strong.address, weak.address), tried);

		success.findViewById(R.id.btn_successconnection_ok).performClick();
		assertTrue(success.isFinishing());
		// From settings the OK button only finishes the success screen; nothing new is started.
		assertNull(shadowOf(success).getNextStartedActivity());
	}

	@Test
	public void noLampInRangeFailsAndSearchesAgain() {
		Activity search = search(1);
		LampBench.idle(3000);
		// With no lamp advertising, the 3-second scan leads straight to the failure screen.
		Intent fail = shadowOf(search).getNextStartedActivity();
		assertEquals(FailConnectionActivity.class.getName(), fail.getComponent().getClassName());

		Activity failed = open(FailConnectionActivity.class, fail);
		failed.findViewById(R.id.btn_failconnection_reconnect).performClick();
		Intent again = shadowOf(failed).getNextStartedActivity();
		assertEquals(SearchEquipmentActivity.class.getName(), again.getComponent().getClassName());
		// The reconnect search keeps fromWhere 1, so a later success still leads to the homepage.
		assertEquals(1, again.getIntExtra("fromWhere", 0));
	}
}
