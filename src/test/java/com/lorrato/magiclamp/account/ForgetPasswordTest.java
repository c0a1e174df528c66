/*
 * Robolectric tests of the forgotten-password screen opened from the login screen. The first
 * registers an account, asks for a code, sets a new password and checks that the homepage opens
 * with the token saved, that the token belongs to that number and that only the new password logs
 * in. The second walks through each refusal the screen shows, one field at a time, and ends by
 * checking that the old password still works.
 */
package com.lorrato.magiclamp.account;

import static com.lorrato.magiclamp.account.Screens.click;
import static com.lorrato.magiclamp.account.Screens.launcher;
import static com.lorrato.magiclamp.account.Screens.open;
import static com.lorrato.magiclamp.account.Screens.refused;
import static com.lorrato.magiclamp.account.Screens.started;
import static com.lorrato.magiclamp.account.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.ForgetPassword;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.activity.LoginActivity;
import com.lorrato.magiclamp.host.BackendServer;
import com.lorrato.magiclamp.utils.CommonUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new password through a code sent to the registered number. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {

	/** Lets the screen's 60 s countdown run out (the stand-in's own resend limit runs on the real clock). */
	private static void waitAMinute() {
		// Moves the paused main looper's clock 61 s on, one second past the countdown, and runs
		// whatever falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	@Test
	public void codeAndNewPasswordOpenHomepageAndNewPasswordLogsIn() throws Exception {
		TestSupport.register("13588000021", "old111");
		ForgetPassword forget = open(clickForget(), ForgetPassword.class);
		type(forget, R.id.et_forgetpwd_phone, "13588000021");
		click(forget, R.id.tv_forgetpwd_time);
		// The code request answers on another thread; waitFor pumps the main looper until the
		// server holds a code for this number.
		TestSupport.waitFor(() -> BackendServer.lastCode("13588000021") != null);
		type(forget, R.id.et_forgetpwd_pwd, "new222");
		type(forget, R.id.et_forgetpwd_repwd, "new222");
		type(forget, R.id.et_forgetpwd_authcode, BackendServer.lastCode("13588000021"));
		click(forget, R.id.btn_forgetpwd_ok);

		started(forget, HomepageActivity.class);
		assertEquals(CommonUtil.token, CommonUtil.getSp().getString("TOKEN", ""));
		assertEquals("13588000021",
				TestSupport.post("gerenxx", "Token", CommonUtil.token).getJSONObject("b").getString("cellPhone"));
		assertEquals(1, TestSupport.post("denglu", "cellPhone", "13588000021", "password", "new222").getInt("a"));
		// The old password is now refused, with a = -3 in the reply.
		assertEquals(-3, TestSupport.post("denglu", "cellPhone", "13588000021", "password", "old111").getInt("a"));
	}

	@Test
	public void eachRefusalGetsItsToast() throws Exception {
		TestSupport.register("13588000022", "old333");
		ForgetPassword forget = open(clickForget(), ForgetPassword.class);
		refused(forget, R.id.tv_forgetpwd_time, "手机号码不能为空");
		type(forget, R.id.et_forgetpwd_phone, "23588000022");
		refused(forget, R.id.tv_forgetpwd_time, "请使用大陆号码注册");
		type(forget, R.id.et_forgetpwd_phone, "13588000029");
		refused(forget, R.id.tv_forgetpwd_time, "该号码未注册账号");
		waitAMinute();
		type(forget, R.id.et_forgetpwd_phone, "13588000022");
		click(forget, R.id.tv_forgetpwd_time);
		TestSupport.waitFor(() -> BackendServer.lastCode("13588000022") != null);
		// The screen's timer has run out, so the button works again, but the server's own limit
		// counts real time, so this second request is refused.
		waitAMinute();
		refused(forget, R.id.tv_forgetpwd_time, "验证码不能重复发送，请稍后重试");

		refused(forget, R.id.btn_forgetpwd_ok, "密码和确认密码不能为空");
		type(forget, R.id.et_forgetpwd_pwd, "new444");
		refused(forget, R.id.btn_forgetpwd_ok, "两次输入密码不一致");
		type(forget, R.id.et_forgetpwd_pwd, "new44");
		type(forget, R.id.et_forgetpwd_repwd, "new44");
		refused(forget, R.id.btn_forgetpwd_ok, "密码为6~12数字和字母（区分大小写）组成！");
		type(forget, R.id.et_forgetpwd_pwd, "new444");
		type(forget, R.id.et_forgetpwd_repwd, "new444");
		refused(forget, R.id.btn_forgetpwd_ok, "验证码不能为空");
		// A leading zero gives a code that cannot match the one sent.
		type(forget, R.id.et_forgetpwd_authcode, "0" + BackendServer.lastCode("13588000022"));
		refused(forget, R.id.btn_forgetpwd_ok, "验证码有误");
		// None of the refused attempts changed the password.
		assertEquals(1, TestSupport.post("denglu", "cellPhone", "13588000022", "password", "old333").getInt("a"));
	}

	private static LoginActivity clickForget() {
		// Returns the login screen once the link is clicked, so the caller can open the activity
		// it started.
		LoginActivity login = launcher();
		click(login, R.id.tv_login_forgetpwd);
		return login;
	}
}
