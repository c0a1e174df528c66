package com.lorrato.magiclamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorrato.magiclamp.domain.SendObjectManager;
import com.lorrato.magiclamp.domain.User;
import com.lorrato.magiclamp.host.BackendServer;
import com.lorrato.magiclamp.utils.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Test helpers: the backend stand-in at the address CommonUtil.url names, waiting on the main looper
 * for replies that arrive from the HTTP thread, and accounts made through plain posts.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static BackendServer backend() {
		return BackendServer.start(URI.create(CommonUtil.url).getPort());
	}

	/** Runs the paused main looper until the condition holds (replies come from a background thread). */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("condition not met in time");
	}

	/** The text a TextView of the screen shows. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Drags a picker (five rows high) up by this many rows (down if negative) and lifts the finger, as a user would. */
	public static void drag(Activity screen, int id, int rows) {
		View picker = screen.findViewById(id);
		assertTrue(picker.getHeight() > 0);
		float to = picker.getHeight() / 2f - rows * picker.getHeight() / 5f;
		long t = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, picker.getHeight() / 2f, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, to, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, to, 0));
	}

	/** The screen the activity started last: checks its class and brings it up. */
	public static <T extends Activity> T open(Class<T> type, Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** CommonUtil and SendObjectManager statics outlive a test: back to a phone just switched on. */
	public static void resetStatics() {
		CommonUtil.connectionState = CommonUtil.isKey = CommonUtil.timeSync = CommonUtil.isCharging = false;
		CommonUtil.openSleepModel = CommonUtil.openSleepImprove = CommonUtil.openDreamControl = CommonUtil.foregroundSearch = false;
		CommonUtil.receiverSleepReport = false;
		CommonUtil.BLEElectricState = CommonUtil.WHO_IS_SEARCHING = CommonUtil.reportState = 0;
		CommonUtil.devicesList.clear();
		CommonUtil.gpList.clear();
		CommonUtil.timer = null;
		CommonUtil.headBitmap = null;
		CommonUtil.user = new User();
		CommonUtil.stopAutoConnectService(CommonUtil.getContext());
		SendObjectManager.gatt = null;
		SendObjectManager.writeCharacteristic = null;
	}

	/** Posts a form to the stand-in and returns its reply. */
	public static JSONObject post(String call, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(CommonUtil.url + "Home/" + call).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			in.transferTo(reply);
		}
		return new JSONObject(reply.toString("UTF-8"));
	}

	/** Registers a member the way the register screens do and returns the token. */
	public static String register(String phone, String password) throws Exception {
		backend();
		post("yonghuyz", "cellPhone", phone);
		return post("zhuce", "cellPhone", phone, "verification", BackendServer.lastCode(phone), "password", password).getString("b");
	}
}
