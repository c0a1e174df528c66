/*
 * Robolectric tests of logging in with phone and password on the launcher screen. With two
 * accounts registered, logging in as the second must save a token that the server maps to that
 * same number. The other test goes through the refusals for an empty password, a wrong password
 * and an unregistered number.
 */
package com.lorrato.magiclamp.account;

import static com.lorrato.magiclamp.account.Screens.click;
import static com.lorrato.magiclamp.account.Screens.launcher;
import static com.lorrato.magiclamp.account.Screens.refused;
import static com.lorrato.magiclamp.account.Screens.started;
import static com.lorrato.magiclamp.account.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.activity.LoginActivity;
import com.lorrato.magiclamp.utils.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in with phone and password on the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void loginSavesTokenOfThatAccountAndOpensHomepage() throws Exception {
		TestSupport.register("13588000001", "first1");
		// A second account shows that the saved token belongs to the number typed, not to
		// whichever account exists.
		TestSupport.register("13588000002", "second2");
		LoginActivity login = launcher();
		type(login, R.id.et_login_phone, "13588000002");
		type(login, R.id.et_login_password, "second2");
		click(login, R.id.btn_login_login);

		started(login, HomepageActivity.class);
		assertTrue(login.isFinishing());
		// The token in memory and the one in shared preferences must be the same.
		assertEquals(CommonUtil.token, CommonUtil.getSp().getString("TOKEN", ""));
		assertEquals("13588000002",
				TestSupport.post("gerenxx", "Token", CommonUtil.token).getJSONObject("b").getString("cellPhone"));
	}

	@Test
	public void emptyFieldWrongPasswordAndUnknownNumberAreRefused() throws Exception {
		TestSupport.register("13588000003", "right3");
		LoginActivity login = launcher();
		type(login, R.id.et_login_phone, "13588000003");
		refused(login, R.id.btn_login_login, "手机号码和密码不能为空");
		type(login, R.id.et_login_password, "wrong3");
		refused(login, R.id.btn_login_login, "密码错误");
		type(login, R.id.et_login_phone, "13588000009");
		refused(login, R.id.btn_login_login, "该号码未注册");
		// No refused attempt may leave a token in shared preferences.
		assertEquals("", CommonUtil.getSp().getString("TOKEN", ""));
	}
}
