/*
 * Signs in through the QQ button with a fresh uid, so the launcher opens the profile wizard. The
 * test then fills name, sex, birth year and height over the steps, leaving the month and the
 * weight at their defaults. After the last tap it checks that the lamp search opens with fromWhere
 * 1. It then polls the gerenxx profile until the saved name appears, and checks each stored field
 * against the values chosen in the pickers.
 */
package com.lorrato.magiclamp.account;

import static com.lorrato.magiclamp.account.Screens.click;
import static com.lorrato.magiclamp.account.Screens.launcher;
import static com.lorrato.magiclamp.account.Screens.open;
import static com.lorrato.magiclamp.account.Screens.refused;
import static com.lorrato.magiclamp.account.Screens.started;
import static com.lorrato.magiclamp.account.Screens.type;
import static com.lorrato.magiclamp.TestSupport.drag;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.LoginActivity;
import com.lorrato.magiclamp.activity.SearchEquipmentActivity;
import com.lorrato.magiclamp.activity.SettingActivity;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.umeng.socialize.controller.UMServiceFactory;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first-run profile wizard after a new sign-in, five steps, then Home/dengxing and the lamp search. */
@RunWith(RobolectricTestRunner.class)
public class SettingWizardTest {

	@Test
	public void fiveStepsStoreTheProfileAndOpenLampSearch() throws Exception {
		LoginActivity login = launcher();
		// setNextUid decides the uid the next social sign-in returns; a uid the server has never
		// seen leads to SettingActivity.
		UMServiceFactory.getUMSocialService("com.umeng.share").setNextUid("acct-wizard-1");
		click(login, R.id.ib_login_qq);
		SettingActivity setting = open(login, SettingActivity.class);

		// On the first step, next with an empty name is refused with a toast and the wizard stays
		// put.
		refused(setting, R.id.btn_setting_next, "请输入姓名");
		type(setting, R.id.et_setting_name, "小灯");
		next(setting);
		click(setting, R.id.ib_settingsex_mail);
		next(setting);
		drag(setting, R.id.pv_settingbirth_year, 31); // 1957 -> 1988; the month is left at 07
		next(setting);
		drag(setting, R.id.pv_settingheight_m, 1); // 0 -> 1
		drag(setting, R.id.pv_settingheight_cm, 25); // 50 -> 75
		next(setting);
		click(setting, R.id.btn_setting_next); // the weight is left at 80

		// The extra must be 1 here; BindTest's wizard path starts the search with the same value
		// and expects the homepage after success.
		assertEquals(1, started(setting, SearchEquipmentActivity.class).getIntExtra("fromWhere", 0));
		JSONObject[] profile = new JSONObject[1];
		// The profile is saved in the background, so the test polls until the name arrives;
		// checked JSON or network exceptions are rethrown as AssertionError because the lambda
		// cannot throw them.
		TestSupport.waitFor(() -> {
			try {
				profile[0] = TestSupport.post("gerenxx", "Token", CommonUtil.token).getJSONObject("b");
				return profile[0].getString("name").equals("小灯");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("男", profile[0].getString("sex"));
		// The year picker moved to 1988 and the untouched month picker gives 07.
		assertEquals("1988-07", profile[0].getString("birth"));
		// 175 combines the meter picker at 1 and the centimeter picker at 75, as set by the two
		// drags.
		assertEquals(175, profile[0].getInt("height"));
		assertEquals(80, profile[0].getInt("weight"));
	}

	/**
	 * Each step swaps in a new fragment, so the tap is followed by 100 ms of main-looper time;
	 * without it the next drag or click would not find the step's views.
	 */
	private static void next(SettingActivity setting) {
		click(setting, R.id.btn_setting_next);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the new step's fragment is laid out
	}
}
