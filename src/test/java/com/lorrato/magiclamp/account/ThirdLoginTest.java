/*
 * Uses each third-party button once with a new uid and expects the profile wizard and a stored
 * token each time. A null uid on the Sina button must then give the authorization-failed toast.
 * Finally the WeChat button with a uid registered earlier must open the homepage and finish the
 * launcher.
 */
package com.lorrato.magiclamp.account;

import static com.lorrato.magiclamp.account.Screens.click;
import static com.lorrato.magiclamp.account.Screens.launcher;
import static com.lorrato.magiclamp.account.Screens.refused;
import static com.lorrato.magiclamp.account.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.activity.LoginActivity;
import com.lorrato.magiclamp.activity.SettingActivity;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** QQ, WeChat and Sina sign-in -> Home/disanzhuce -> wizard for a new uid, homepage for a known one. */
@RunWith(RobolectricTestRunner.class)
public class ThirdLoginTest {

	/**
	 * A single social service shared by every tap; setNextUid on it decides what the next sign-in
	 * returns.
	 */
	private final UMSocialService signIn = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Test
	public void newUidOpensSettingKnownUidOpensHomepage() {
		LoginActivity login = launcher();
		int[] buttons = { R.id.ib_login_qq, R.id.ib_login_wx, R.id.ib_login_sina };
		// Index i pairs each button with its own uid, so all three sign-ins create new accounts
		// and each goes to the wizard.
		for (int i = 0; i < 3; i++) {
			signIn.setNextUid("acct-third-" + i);
			click(login, buttons[i]);
			started(login, SettingActivity.class);
			assertEquals(CommonUtil.token, CommonUtil.getSp().getString("TOKEN", ""));
		}

		// With a null uid the sign-in fails, which is reported by a toast instead of starting a
		// screen.
		signIn.setNextUid(null);
		refused(login, R.id.ib_login_sina, "授权失败");

		// acct-third-1 was registered by the WeChat tap inside the loop, so this uid is now known
		// to the server.
		signIn.setNextUid("acct-third-1");
		click(login, R.id.ib_login_wx);
		started(login, HomepageActivity.class);
		assertTrue(login.isFinishing());
	}
}
