package com.lorrato.magiclamp.lamp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.application.MagicLampApplication;
import com.lorrato.magiclamp.host.LampStandIn;
import com.lorrato.magiclamp.service.ExchangeDataService;
import com.lorrato.magiclamp.utils.CommonUtil;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the lamp tests: fresh statics, the services the app starts, a bound lamp in range. */
final class LampBench {
	static final byte[] KEY_FRAME = { (byte) 0xAE, 9, 2, 11, 22, 33, 44, 55, 66, 77, 88, (byte) 0xAA };

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs a started service of this type with the intent the app started it with. */
	static <T extends Service> T run(Class<T> type) {
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null;) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
			}
		}
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	/** Logs in a member just registered with this phone at the backend stand-in; returns the token. */
	static String member(String phone) throws Exception {
		return CommonUtil.token = TestSupport.register(phone, "abc123");
	}

	static HomepageActivity homepage() {
		return Robolectric.buildActivity(HomepageActivity.class).setup().get();
	}

	/** A lamp bound earlier: the app holds its address and key file, the lamp its key. */
	static LampStandIn boundLamp(String address) throws Exception {
		LampStandIn lamp = LampStandIn.install(address, -55);
		lamp.key = Arrays.copyOfRange(KEY_FRAME, 3, 11);
		try (FileOutputStream out = app().openFileOutput("key", Context.MODE_PRIVATE)) {
			out.write(KEY_FRAME);
		}
		CommonUtil.getSp().edit().putString("DEVICE_ADDRESS", address).putBoolean("ISBOUND", true).commit();
		return lamp;
	}

	/** The bound lamp connected the way the app reconnects (ExchangeDataService with fromWhere 2). */
	static LampStandIn connectedLamp(String address) throws Exception {
		LampStandIn lamp = boundLamp(address);
		Robolectric.buildService(ExchangeDataService.class, new Intent(app(), ExchangeDataService.class).putExtra("fromWhere", 2))
				.create().startCommand(0, 1);
		assertTrue(lamp.await("AE-08-30") && CommonUtil.connectionState);
		return lamp;
	}

	/** Every TEMP_ADDRESS the app writes, in order (the search thread writes them faster than a test looks). */
	static List<String> recordTempAddresses() {
		SharedPreferences sp = CommonUtil.getSp();
		List<String> written = new CopyOnWriteArrayList<String>();
		ClassLoader loader = LampBench.class.getClassLoader();
		MagicLampApplication.setSp((SharedPreferences) Proxy.newProxyInstance(loader, new Class<?>[] { SharedPreferences.class }, (p, m, a) -> {
			Object r = m.invoke(sp, a);
			if (!(r instanceof SharedPreferences.Editor)) {
				return r;
			}
			return Proxy.newProxyInstance(loader, new Class<?>[] { SharedPreferences.Editor.class }, (q, n, b) -> {
				if (n.getName().equals("putString") && "TEMP_ADDRESS".equals(b[0])) {
					written.add((String) b[1]);
				}
				Object s = n.invoke(r, b);
				return s == r ? q : s;
			});
		}));
		return written;
	}

	/** A finger slid across a ToggleView and lifted at its right (on) or left (off) end. */
	static void slide(View toggle, boolean on) {
		shadowOf(Looper.getMainLooper()).idle();// laid out once shown
		float x = on ? toggle.getWidth() - 1 : 0;
		toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
		toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
	}
}
