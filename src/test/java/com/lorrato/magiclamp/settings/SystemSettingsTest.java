package com.lorrato.magiclamp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.TextView;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.AboutUsActivity;
import com.lorrato.magiclamp.activity.LoginActivity;
import com.lorrato.magiclamp.activity.SearchEquipmentActivity;
import com.lorrato.magiclamp.activity.SystemSettingActivity;
import com.lorrato.magiclamp.activity.UserHelpActivity;
import com.lorrato.magiclamp.activity.UserProtocolActivity;
import com.lorrato.magiclamp.domain.SendObjectManager;
import com.lorrato.magiclamp.host.LampStandIn;
import com.lorrato.magiclamp.service.ExchangeDataService;
import com.lorrato.magiclamp.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** System settings (SystemSettingActivity, from the sidebar): bind/unbind, help, about, check update, log out. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest {

	/**
	 * The app's shared preferences, where TOKEN, ISBOUND and DEVICE_ADDRESS are kept.
	 */
	private static SharedPreferences sp() {
		return CommonUtil.getSp();
	}

	/**
	 * The private file named "key" that the service reads its stored lamp key from; unbinding must
	 * delete it.
	 */
	private static File keyFile() {
		return CommonUtil.getContext().getFileStreamPath("key");
	}

	private static Activity open(String phone) throws Exception {
		SidebarPagesTest.logIn(phone);
		Activity settings = SidebarPagesTest.fromSidebar(R.id.rl_sidebar_setting);
		// Draining this leaves the queue empty, so later null checks on started-for-result
		// activities see only starts made after opening.
		shadowOf(settings).getNextStartedActivityForResult(); // the sidebar's own start of this page
		return settings;
	}

	@Test
	public void unbindOfTheConnectedLampClearsTheBinding() throws Exception {
		SidebarPagesTest.logIn("13953000001");
		LampStandIn lamp = LampStandIn.install("AA:BB:CC:53:00:01", -50);
		lamp.key = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
		// The file's middle eight bytes equal lamp.key, which the accepted-key check below depends
		// on.
		try (FileOutputStream out = CommonUtil.getContext().openFileOutput("key", Context.MODE_PRIVATE)) {
			out.write(new byte[] { (byte) 0xAE, 9, 2, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xAA });
		}
		// Marks the member as bound to this lamp, as a finished binding leaves it.
		sp().edit().putBoolean("ISBOUND", true).putString("DEVICE_ADDRESS", lamp.address).commit();
		// Creates and starts the exchange service directly with fromWhere set to 2; await then
		// reports whether the lamp received the given frame.
		Robolectric.buildService(ExchangeDataService.class, new Intent().putExtra("fromWhere", 2)).create().startCommand(0, 1);
		assertTrue(lamp.await("AE-08-30")); // the stored key was accepted and the time synced
		assertTrue(CommonUtil.connectionState);

		Activity settings = SidebarPagesTest.fromSidebar(R.id.rl_sidebar_setting);
		assertEquals(SystemSettingActivity.class, settings.getClass());
		// With the lamp bound the row offers unbinding, and one click unbinds with no confirmation
		// step.
		TextView label = (TextView) settings.findViewById(R.id.tv_systemsetting_isbound);
		assertEquals("解除绑定", label.getText().toString());
		settings.findViewById(R.id.ll_systemsetting_isbound).performClick();

		// Every trace of the binding goes: the flag, the address (set to an empty string, not
		// removed), the key file, the connection flag and the static gatt.
		assertFalse(sp().getBoolean("ISBOUND", true));
		assertEquals("", sp().getString("DEVICE_ADDRESS", null));
		assertFalse(keyFile().exists());
		assertFalse(CommonUtil.connectionState);
		assertNull(SendObjectManager.gatt);
		assertTrue(lamp.frames.contains("AE-01-51-AA")); // told the lamp to disconnect
		assertEquals("绑定设备", label.getText().toString());
		// A success dialog shows after unbinding; its OK button closes it.
		Dialog done = ShadowDialog.getLatestDialog();
		assertTrue(done.isShowing());
		done.findViewById(R.id.btn_systemsetting_unboundsuccessdialog_ok).performClick();
		assertFalse(done.isShowing());
	}

	@Test
	public void bindWithoutLampOpensSearchFromSettings() throws Exception {
		Activity settings = open("13953000002");
		new FileOutputStream(keyFile()).close(); // a key left from an earlier binding
		sp().edit().putString("DEVICE_ADDRESS", "AA:BB:CC:53:00:02").commit();
		// With an address and a key file but no ISBOUND flag the row offers binding, and the click
		// clears both before opening the search page with fromWhere 3.
		assertEquals("绑定设备", ((TextView) settings.findViewById(R.id.tv_systemsetting_isbound)).getText().toString());
		settings.findViewById(R.id.ll_systemsetting_isbound).performClick();
		Intent search = shadowOf(settings).getNextStartedActivity();
		assertEquals(SearchEquipmentActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(3, search.getIntExtra("fromWhere", 0));
		assertEquals("", sp().getString("DEVICE_ADDRESS", null));
		assertFalse(keyFile().exists());
	}

	@Test
	public void helpShowsTheServersText() throws Exception {
		Activity settings = open("13953000003");
		settings.findViewById(R.id.ll_systemsetting_help).performClick();
		Activity help = TestSupport.open(UserHelpActivity.class, settings);
		// Fetches the help text straight from the server; the page loads it later, so the wait
		// polls until its title matches, and optString keeps the wait polling rather than throwing
		// if the title is missing.
		JSONObject text = TestSupport.post("yonghubangz").getJSONObject("b");
		TestSupport.waitFor(() -> text.optString("newsTitle").equals(((TextView) help.findViewById(R.id.tv_userhelp_title)).getText().toString()));
		assertEquals(text.getString("newsContent"), ((TextView) help.findViewById(R.id.tv_userhelp_content)).getText().toString());
		help.findViewById(R.id.ib_userhelp_back).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void aboutShowsVersionLinkWeChatAndProtocol() throws Exception {
		Activity settings = open("13953000004");
		settings.findViewById(R.id.ll_systemsetting_aboutus).performClick();
		Activity about = TestSupport.open(AboutUsActivity.class, settings);
		assertEquals("应用版本：1.0", ((TextView) about.findViewById(R.id.tv_aboutus_version)).getText().toString());

		about.findViewById(R.id.ll_aboutus_web).performClick();
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.vendor.example", web.getDataString());

		about.findViewById(R.id.ll_aboutus_weixin).performClick();
		// The first pass clicks open, which closes the dialog and toasts that the app was not
		// found; the second pass checks that cancel closes it too.
		Dialog weChat = ShadowDialog.getLatestDialog();
		weChat.findViewById(R.id.btn_aboutus_open).performClick();
		assertFalse(weChat.isShowing());
		assertEquals("未发现微信应用", ShadowToast.getTextOfLatestToast());
		about.findViewById(R.id.ll_aboutus_weixin).performClick();
		weChat = ShadowDialog.getLatestDialog();
		weChat.findViewById(R.id.btn_aboutus_cancel).performClick();
		assertFalse(weChat.isShowing());

		about.findViewById(R.id.ll_aboutus_protocol).performClick();
		Activity protocol = TestSupport.open(UserProtocolActivity.class, about);
		protocol.findViewById(R.id.ib_userprotocol_back).performClick();
		assertTrue(protocol.isFinishing());
		about.findViewById(R.id.ib_aboutus_back).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void checkUpdateSaysLatestWhenTheServerHasThisVersion() throws Exception {
		Activity settings = open("13953000005");
		String served = TestSupport.post("banbenx", "Token", CommonUtil.token).getJSONObject("b").getString("versionNumber");
		// Gives this package the served version as its versionName, so the check finds them equal
		// and no offer dialog may appear.
		shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName()).versionName = served;
		settings.findViewById(R.id.ll_systemsetting_checkupdate).performClick();
		TestSupport.waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Clicks check update, checks the offer and clicks "升级"; returns once the downloaded file was judged. */
	private static void upgrade(Activity settings) throws Exception {
		// Reset so the final wait sees only toasts from this run.
		ShadowToast.reset();
		settings.findViewById(R.id.ll_systemsetting_checkupdate).performClick();
		// The offer appears once the version request returns, hence polling until it is showing.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		String served = TestSupport.post("banbenx", "Token", CommonUtil.token).getJSONObject("b").getString("versionNumber");
		assertEquals("最新版本：" + served, shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Clicking upgrade first toasts "正在下载"; waiting for any other toast waits for the verdict
		// on the downloaded file.
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !"正在下载".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the dialog record lets a second call wait for a fresh offer instead of finding
		// this one.
		ShadowAlertDialog.reset();
	}

	@Test
	public void offeredUpdateThatIsNotThisAppIsRefused() throws Exception {
		Activity settings = open("13953000006");
		upgrade(settings);
		assertEquals("安装包校验失败", ShadowToast.getTextOfLatestToast());
		// A non-empty download means the refusal came from the package check, not a failed
		// download.
		assertTrue(new File(settings.getFilesDir(), "magiclamp.apk").length() > 0);// the app's own files, which no other app writes
		// No installer was started.
		assertNull(shadowOf(settings).getNextStartedActivityForResult());
	}

	@Test
	public void downloadedUpdateIsInstalledOnlyWhenSignedAsThisApp() throws Exception {
		Activity settings = open("13953000007");
		PackageManager pm = settings.getPackageManager();
		// The installed app gets one signature and the archive at the download path another, with
		// the same package name, so only the signatures differ.
		Signature mine = new Signature("0a0b0c0d"), other = new Signature("01020304");
		shadowOf(pm).getInternalMutablePackageInfo(settings.getPackageName()).signatures = new Signature[] { mine };
		PackageInfo archive = new PackageInfo();
		archive.packageName = settings.getPackageName();
		archive.signatures = new Signature[] { other };
		String apk = new File(settings.getFilesDir(), "magiclamp.apk").getPath();
		shadowOf(pm).setPackageArchiveInfo(apk, archive);
		upgrade(settings);
		assertEquals("安装包校验失败", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivityForResult());

		// The same archive object, now signed alike: this upgrade passes the check and starts the
		// installer for the saved file with the package-archive type.
		archive.signatures = new Signature[] { mine };
		upgrade(settings);
		assertEquals("下载成功", ShadowToast.getTextOfLatestToast());
		Intent install = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk, install.getData().getPath());
	}

	@Test
	public void logOutClearsTokenAndStateAndOpensLogin() throws Exception {
		Activity settings = open("13953000008");
		// Set by hand so the test can see log out clear it.
		CommonUtil.connectionState = true;
		settings.findViewById(R.id.btn_systemsetting_exit).performClick();
		// The preference token becomes an empty string, while the static token is nulled and the
		// user's phone is empty again.
		assertEquals("", sp().getString("TOKEN", null));
		assertNull(CommonUtil.token);
		assertEquals("", CommonUtil.user.cellPhone);
		assertFalse(CommonUtil.connectionState);
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
		// Both the settings page and the homepage that opened it finish.
		assertTrue(SidebarPagesTest.home.isFinishing());
	}
}
