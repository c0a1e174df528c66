/*
 * Robolectric tests that bring up the app's launcher activity the way a phone would, against a
 * local backend server. launch looks the launcher intent up in the package manager instead of
 * naming a class, so the tests check which activity the manifest really starts. start expects the
 * login screen, prints its visible texts and saves a PNG screenshot.
 * savedTokenGoesStraightToHomepage shows that a token already in shared preferences makes the
 * launcher finish and start the homepage.
 */
package com.lorrato.magiclamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.activity.LoginActivity;
import com.lorrato.magiclamp.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the Application and the launcher activity come up as on a phone. {@link #start()} is also
 * the README's start command: it prints the texts on the screen and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	private Activity launch() throws Exception {
		// Started first so a request sent while the activity comes up finds a server at
		// CommonUtil.url.
		TestSupport.backend();
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs the activity through create, start and resume and makes it visible, so its
		// views have a size when the test reads them.
		return Robolectric.buildActivity(type, launcher).setup().get();
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		assertEquals(LoginActivity.class, activity.getClass());

		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		System.out.println("On the screen: " + texts);
		// The bitmap takes the decor view's laid-out size; native graphics mode makes root.draw
		// paint real pixels into it.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		assertTrue(texts.contains(activity.getString(R.string.login)));
	}

	@Test
	public void savedTokenGoesStraightToHomepage() throws Exception {
		String token = TestSupport.register("13900000001", "abc123");
		// commit() writes synchronously, so the token is stored before launch reads it.
		CommonUtil.getSp().edit().putString("TOKEN", token).commit();

		Activity activity = launch();

		assertTrue(activity.isFinishing());
		assertEquals(HomepageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The launcher also copies the stored token into CommonUtil.token.
		assertEquals(token, CommonUtil.token);
	}

	private static void collectTexts(View view, List<String> texts) {
		// Only shown TextViews with text count; buttons are TextViews too, which is how the login
		// label is found.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
