/*
 * Stores a token the server rejects, lets the launcher forward to the homepage, waits for the
 * relogin dialog that the failing server call raises, and taps its button. The test then checks
 * the reset: the dialog is closed and the homepage finishes. The in-memory token and CommonUtil.ha
 * are cleared, the stored TOKEN is emptied, and the launcher opened next stays on its login form.
 */
package com.lorrato.magiclamp.account;

import static com.lorrato.magiclamp.account.Screens.launcher;
import static com.lorrato.magiclamp.account.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.activity.LoginActivity;
import com.lorrato.magiclamp.utils.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A token the server no longer takes (a=-1) -> CommonUtil.showRelogin -> back to the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ReloginTest {

	@Test
	public void expiredTokenAsksToLogInAgainAndResets() {
		// commit() writes synchronously, so the launcher built on the next line already reads this
		// token and skips the login form.
		CommonUtil.getSp().edit().putString("TOKEN", "expired-token").commit();
		HomepageActivity homepage = open(launcher(), HomepageActivity.class);
		// The dialog appears only after the server's reply, so the test polls the latest dialog
		// until it exists and is showing.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog relogin = ShadowDialog.getLatestDialog();

		relogin.findViewById(R.id.btn_relogindialog_relogin).performClick();

		assertFalse(relogin.isShowing());
		assertTrue(homepage.isFinishing());
		assertNull(CommonUtil.token);
		assertNull(CommonUtil.ha);
		LoginActivity login = open(homepage, LoginActivity.class);
		assertFalse(login.isFinishing()); // the login form, not straight back to the homepage
		assertEquals("", CommonUtil.getSp().getString("TOKEN", ""));
	}
}
