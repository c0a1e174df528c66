package com.lorrato.magiclamp.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What a user does on the account screens: open the launcher, type, tap, follow to the next screen. */
final class Screens {

	private Screens() {
	}

	/** The launcher activity, with the backend stand-in running. */
	static LoginActivity launcher() {
		TestSupport.backend();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Waits until the activity starts another one, checks its class and returns its intent. */
	static Intent started(Activity from, Class<? extends Activity> type) {
		Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Follows a started intent: the next screen comes up. */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	/** Taps the view and waits for the toast it brings (at once or after the server's reply). */
	static void refused(Activity activity, int id, String toast) {
		int before = ShadowToast.shownToastCount();
		click(activity, id);
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > before);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}
}
