/*
 * Drives registration through the UI: the phone and password go in on the launcher, the register
 * tap leads to the code screen, and the test taps for a code, reads that code back from
 * BackendServer and confirms it. The first test checks that the token is persisted and that the
 * server knows both the phone and the password. The second walks the rejection messages in the
 * order the screens check them. Both lean on Screens helpers that wait for asynchronous replies
 * before asserting.
 */
package com.lorrato.magiclamp.account;

import static com.lorrato.magiclamp.account.Screens.click;
import static com.lorrato.magiclamp.account.Screens.launcher;
import static com.lorrato.magiclamp.account.Screens.open;
import static com.lorrato.magiclamp.account.Screens.refused;
import static com.lorrato.magiclamp.account.Screens.started;
import static com.lorrato.magiclamp.account.Screens.type;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.AuthcodeActivity;
import com.lorrato.magiclamp.activity.LoginActivity;
import com.lorrato.magiclamp.activity.SettingActivity;
import com.lorrato.magiclamp.host.BackendServer;
import com.lorrato.magiclamp.utils.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's register entry, then the code screen, then the profile wizard. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Test
	public void registerWithCodeSavesTokenAndOpensSetting() throws Exception {
		LoginActivity login = launcher();
		type(login, R.id.et_login_phone, "13588000011");
		type(login, R.id.et_login_password, "Reg123");
		click(login, R.id.tv_login_register);

		AuthcodeActivity authcode = open(login, AuthcodeActivity.class);
		assertEquals("13588000011", ((TextView) authcode.findViewById(R.id.tv_authcode_phone)).getText().toString());
		click(authcode, R.id.tv_authcode_time);
		// The code is sent asynchronously after the tap, so the test polls until the backend has
		// recorded one for this phone before reading it.
		TestSupport.waitFor(() -> BackendServer.lastCode("13588000011") != null);
		type(authcode, R.id.et_authcode_authcode, BackendServer.lastCode("13588000011"));
		click(authcode, R.id.btn_authcode_confirm);

		started(authcode, SettingActivity.class);
		// The in-memory token must also be stored under TOKEN, which is what the launcher reads on
		// the next start.
		assertEquals(CommonUtil.token, CommonUtil.getSp().getString("TOKEN", ""));
		assertEquals("13588000011",
				TestSupport.post("gerenxx", "Token", CommonUtil.token).getJSONObject("b").getString("cellPhone"));
		// A fresh denglu login with the typed password answering 1 shows that registration stored
		// that password, not only a token.
		assertEquals(1, TestSupport.post("denglu", "cellPhone", "13588000011", "password", "Reg123").getInt("a"));
	}

	@Test
	public void badNumberPasswordCodeAndTakenNumberAreRefused() throws Exception {
		// Registered up front so that the later attempt with 13588000013 meets a number that is
		// already taken.
		TestSupport.register("13588000013", "taken1");
		LoginActivity login = launcher();
		// The order matters: an empty phone is refused first, then a number starting 12 fails the
		// mainland check, then a valid number with a three-character password fails the password
		// rule.
		refused(login, R.id.tv_login_register, "手机号码不能为空");
		type(login, R.id.et_login_phone, "12588000012");
		refused(login, R.id.tv_login_register, "请使用大陆号码注册");
		type(login, R.id.et_login_phone, "13588000012");
		type(login, R.id.et_login_password, "abc");
		refused(login, R.id.tv_login_register, "密码为6~12数字和字母（区分大小写）组成！");

		type(login, R.id.et_login_password, "Reg456");
		click(login, R.id.tv_login_register);
		AuthcodeActivity authcode = open(login, AuthcodeActivity.class);
		refused(authcode, R.id.btn_authcode_confirm, "验证码不能为空");
		click(authcode, R.id.tv_authcode_time);
		TestSupport.waitFor(() -> BackendServer.lastCode("13588000012") != null);
		// A leading zero makes a code different from the one sent, so the server refuses it.
		type(authcode, R.id.et_authcode_authcode, "0" + BackendServer.lastCode("13588000012"));
		refused(authcode, R.id.btn_authcode_confirm, "验证码无效");

		// The login screen is still alive under the code screen, so this starts a second register
		// attempt, now for the taken number, whose code request then fails.
		type(login, R.id.et_login_phone, "13588000013");
		click(login, R.id.tv_login_register);
		refused(open(login, AuthcodeActivity.class), R.id.tv_authcode_time, "验证码获取失败，请稍后重试");
		// The answer is -2 rather than the 1 seen after a completed registration, so the refused
		// code left no account for 13588000012.
		assertEquals(-2, TestSupport.post("denglu", "cellPhone", "13588000012", "password", "Reg456").getInt("a"));
	}
}
