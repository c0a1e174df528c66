/*
 * Checks, under Robolectric, how the app reconnects to a lamp bound earlier and how the state of a
 * connected lamp reaches the homepage sidebar. Each test prepares a bound lamp and a logged-in
 * member through LampBench, opens HomepageActivity, then runs the services the app started one at
 * a time with LampBench.run. Each assertion reads the frames the lamp received or the CommonUtil
 * fields the app sets. Main-looper time is moved on with LampBench.idle, so delays the app posts
 * run only when a test advances the clock.
 */
package com.lorrato.magiclamp.lamp;

import static com.lorrato.magiclamp.lamp.LampBench.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.host.LampStandIn;
import com.lorrato.magiclamp.receiver.BlueToothStateReceiver;
import com.lorrato.magiclamp.service.AutoConnectService;
import com.lorrato.magiclamp.service.ExchangeDataService;
import com.lorrato.magiclamp.service.GetBLEStateService;
import com.lorrato.magiclamp.utils.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Reconnect to the bound lamp, and the lamp's status (battery, charging, sleep mode) on the homepage. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	/**
	 * The key file that boundLamp writes holds this frame, so KEY is the text a correct reconnect
	 * must send; lamp.frames is searched with it.
	 */
	private static final String KEY = CommonUtil.backCMD2String(LampBench.KEY_FRAME);

	@Before
	public void setUp() {
		// Runs before each test so that static state read here, such as
		// CommonUtil.connectionState, starts fresh.
		TestSupport.resetStatics();
	}

	@Test
	public void homepageAutoConnectFindsTheBoundLampAndWritesTheStoredKey() throws Exception {
		LampStandIn lamp = LampBench.boundLamp("AA:BB:CC:DD:EE:11");
		// This second lamp advertises at -30, stronger than the -55 boundLamp uses, so picking it
		// would show the app chose by signal rather than by the stored address.
		LampStandIn other = LampStandIn.install("AA:BB:CC:DD:EE:12", -30);
		LampBench.member("13900102001");
		LampBench.homepage();

		LampBench.run(AutoConnectService.class);
		other.advertise();
		// peekNextStartedService leaves the queue untouched; null means the other lamp's
		// advertisement started nothing.
		assertNull(shadowOf(app()).peekNextStartedService());
		// Only the bound lamp's advertisement leads to ExchangeDataService, which is taken from
		// the started-service queue and run next.
		assertEquals(1, lamp.advertise());
		LampBench.run(ExchangeDataService.class);
		// AE-08-30 marks the end of the exchange; by then the stored key must have gone out and
		// the frame AE-01-01-AA must not have.
		assertTrue(lamp.await("AE-08-30"));
		assertTrue(lamp.frames.contains(KEY));
		assertFalse(lamp.frames.contains("AE-01-01-AA"));
		assertTrue(CommonUtil.connectionState);
	}

	@Test
	public void bluetoothSwitchedOnReconnectsAndARejectedKeyLeavesItDisconnected() throws Exception {
		LampStandIn lamp = LampBench.boundLamp("AA:BB:CC:DD:EE:13");
		// The lamp refuses the key, so the reconnect must stop short of a connected state.
		lamp.rejectKey = true;
		LampBench.member("13900102002");
		LampBench.homepage();

		CommonUtil.getAdapter().enable();
		// TURNING_ON then ON are broadcast in the order the system sends them, for the homepage's
		// Bluetooth state receiver to react to.
		for (int state : new int[] { BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON }) {
			app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		}
		LampBench.idle(2000);
		assertEquals(1, lamp.advertise());
		LampBench.run(ExchangeDataService.class);
		// The key is awaited instead of AE-08-30 because a refused key never reaches the end of
		// the exchange.
		assertTrue(lamp.await(KEY));
		assertFalse(CommonUtil.connectionState);
	}

	@Test
	public void bluetoothSwitchedOnAgainSearchesThreeTimesAgain() throws Exception {
		LampBench.boundLamp("AA:BB:CC:DD:EE:14");// out of range: it answers no scan
		LampBench.member("13900102003");
		LampBench.homepage();
		CommonUtil.getAdapter().enable();
		ShadowBluetoothAdapter adapter = shadowOf(CommonUtil.getAdapter());
		// Two rounds show that switching Bluetooth on again runs all three searches again.
		for (int round = 1; round <= 2; round++) {
			for (int state : new int[] { BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON }) {
				app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
			}
			LampBench.idle(2000);
			for (int scan = 1; scan <= 3; scan++) {// the round's search thread posts its first check after it has scanned
				// A scan callback is registered and no thread whose class is nested in
				// BlueToothStateReceiver is still alive, so that thread's check is already posted
				// for the idle below to run.
				TestSupport.waitFor(() -> !adapter.getLeScanCallbacks().isEmpty() && Thread.getAllStackTraces().keySet().stream()
						.noneMatch(thread -> thread.getClass().getEnclosingClass() == BlueToothStateReceiver.class));
				LampBench.idle(3000);
			}
			assertTrue(adapter.getLeScanCallbacks().isEmpty());// then the auto-connect service takes over
		}
	}

	@Test
	public void statusAndBatteryReachTheSidebarAndASleepingLampIsMonitored() throws Exception {
		LampStandIn lamp = LampBench.connectedLamp("AA:BB:CC:DD:EE:21");
		lamp.sleepMode = true;
		// Battery level 1 is the low case, which the sidebar shows as a charging prompt instead of
		// a percentage.
		lamp.battery = 1;
		LampBench.member("13900103001");
		HomepageActivity home = LampBench.homepage();
		TextView label = home.findViewById(R.id.tv_sidebar_state);

		LampBench.run(GetBLEStateService.class);// started by the app when the lamp accepted the key
		assertTrue(lamp.await("AE-01-25-AA"));
		assertFalse(lamp.frames.contains("AE-01-24-AA"));// the main thread is not held until the battery question
		LampBench.idle(500);// which follows half a second later
		assertTrue(lamp.await("AE-01-24-AA"));
		assertEquals(2, home.currentState);// CheckShowReceiver -> monitoring()
		assertEquals("正在恢复上次的使用状态,请稍后", ShadowToast.getTextOfLatestToast());
		assertEquals("请充电", label.getText().toString());
		// Level n is shown as labels[n - 2]; for example, level 4 gives "80%".
		String[] labels = { "40%", "60%", "80%", "100%" };
		for (int level = 2; level <= 5; level++) {
			lamp.battery = level;
			// Five minutes of looper time go by per level, so each answer arrives at the next
			// poll.
			LampBench.idle(5 * 60 * 1000);// the service asks again every 5 minutes
			assertEquals(labels[level - 2], label.getText().toString());
		}
		// Charging status 0x41 makes the label show the charging text instead of a level.
		lamp.charging = 0x41;
		LampBench.idle(5 * 60 * 1000);
		assertEquals("充电中", label.getText().toString());
		lamp.charging = 0x42;// charged: the app asks for the battery once more
		lamp.battery = 4;
		LampBench.idle(5 * 60 * 1000);
		assertEquals("80%", label.getText().toString());
	}
}
