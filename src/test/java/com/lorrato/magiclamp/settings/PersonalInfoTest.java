/*
 * Drives the personal-info page against the test server reached through TestSupport: one test
 * seeds a member's record, opens the page from the sidebar head, edits it and reads the record
 * back; one feeds each field good and bad input and checks the toast its focus-loss check raises;
 * one runs the album pick and crop through to the head image upload and a restart of the homepage.
 * The tests share the app's statics in CommonUtil (user, token, headBitmap), so each sets them
 * itself before building an activity.
 */
package com.lorrato.magiclamp.settings;

import static org.junit.Assert.assertArrayEquals;
import static com.lorrato.magiclamp.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.TestSupport;
import com.lorrato.magiclamp.activity.HomepageActivity;
import com.lorrato.magiclamp.activity.PersonalActivity;
import com.lorrato.magiclamp.domain.User;
import com.lorrato.magiclamp.utils.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.Period;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Personal info (PersonalActivity, from the sidebar's head image): shown user, field checks, blood types, save, head image. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoTest {

	/**
	 * Sets a field's text directly, with no key events and no focus change.
	 */
	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	@Test
	public void editBloodTypeAndSaveFromSidebarHead() throws Exception {
		// Each test registers its own phone number, so each works on a distinct member.
		String token = SidebarPagesTest.logIn("13952000001");
		// Seeds the record before the homepage loads it; the page shows the full birthday cut to
		// year and month, "1990-10", as the next assert checks.
		TestSupport.post("dengxing", "Token", token, "name", "小明", "gender", "男", "birthday", "1990-10-01", "humanHeight", "170",
				"weight", "65", "bloodType", "A", "medicalhistory", "无", "region", "北京", "age", "26");
		// fromSidebar waits until the homepage has fetched the user, so the page opens with
		// CommonUtil.user already filled.
		Activity personal = SidebarPagesTest.fromSidebar(R.id.riv_sidebar_head);
		assertEquals(PersonalActivity.class, personal.getClass());
		// Joining the seven fields with "|" compares them in one assert, so a mismatch shows every
		// value at once.
		assertEquals("小明|1990-10|170|65|A|无|北京", text(personal, R.id.et_personal_name) + "|" + text(personal, R.id.et_personal_birth)
				+ "|" + text(personal, R.id.et_personal_height) + "|" + text(personal, R.id.et_personal_weight) + "|"
				+ text(personal, R.id.et_personal_bloodtype) + "|" + text(personal, R.id.et_personal_medicalhistory) + "|"
				+ text(personal, R.id.et_personal_address));

		// Clicking the blood-type field opens a choice dialog rather than editing; the wait polls
		// until both the dialog and its list can be found.
		personal.findViewById(R.id.et_personal_bloodtype).performClick();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.lv_selectbloodtype_content) != null);
		Dialog choices = ShadowDialog.getLatestDialog();
		ListView list = (ListView) choices.findViewById(R.id.lv_selectbloodtype_content);
		String offered = "";
		// Builds each row's view from the adapter to read the labels in order; every label is
		// followed by a space, hence the trailing space in "A B AB O ".
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			offered += ((TextView) list.getAdapter().getView(i, null, list)).getText() + " ";
		}
		assertEquals("A B AB O ", offered);
		// Position 2 in that order is "AB"; the item click writes it into the field and closes the
		// dialog.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		assertEquals("AB", text(personal, R.id.et_personal_bloodtype));
		assertFalse(choices.isShowing());

		type(personal, R.id.et_personal_name, "小红");
		// Gender is set through the female label's click, not typed.
		personal.findViewById(R.id.tv_personal_female).performClick();
		type(personal, R.id.et_personal_birth, "1991-11");
		type(personal, R.id.et_personal_height, "300"); // not valid: the saved height stays
		type(personal, R.id.et_personal_weight, "60");
		type(personal, R.id.et_personal_medicalhistory, "失眠");
		type(personal, R.id.et_personal_address, "上海");
		// Leaving through the back button saves: the page finishes at once while the saved toast
		// comes later, hence the wait.
		personal.findViewById(R.id.ib_personal_back).performClick();
		assertTrue(personal.isFinishing());
		TestSupport.waitFor(() -> "个人信息已保存".equals(ShadowToast.getTextOfLatestToast()));

		// The record sits under "b", and its keys (sex, birth, height) differ from the ones used
		// to seed it.
		JSONObject saved = TestSupport.post("gerenxx", "Token", token).getJSONObject("b");
		assertEquals("小红|女|1991-11|170|60|AB|失眠|上海", saved.getString("name") + "|" + saved.getString("sex") + "|"
				+ saved.getString("birth") + "|" + saved.getInt("height") + "|" + saved.getInt("weight") + "|"
				+ saved.getString("bloodType") + "|" + saved.getString("medicalhistory") + "|" + saved.getString("region"));
		// Age is whole years from the first day of the birth month: for "1991-11" it counts full
		// years from 1 November 1991 to today.
		assertEquals(String.valueOf(Period.between(LocalDate.of(1991, 11, 1), LocalDate.now()).getYears()), saved.getString("age"));
		// The in-memory user mirrors the saved record, including the kept height.
		assertEquals("小红", CommonUtil.user.name);
		assertEquals(170, CommonUtil.user.height);
	}

	@Test
	public void eachFieldCheckToastsOnBadInputOnly() {
		// An empty User, so the page is built with no stored member.
		CommonUtil.user = new User();
		Activity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		// Each row is a field id, the input, and the toast expected once focus leaves, or null
		// when none may appear. The edges show the ranges: height accepts 50 to 249 while 49 and
		// 250 toast, weight 40 to 119 while 39 and 120 toast, medical history and region take ten
		// characters but not eleven, and blood type must be one of the four in upper case, so "ab"
		// fails.
		Object[][] cases = {
				{ R.id.et_personal_name, "  ", "姓名不能为空" }, { R.id.et_personal_name, "小明", null },
				{ R.id.et_personal_birth, "", "生日不能为空" }, { R.id.et_personal_birth, "1990/10", "生日格式不正确！（例：1990-10）" },
				{ R.id.et_personal_birth, "90-10", "生日格式不正确！（例：1990-10）" }, { R.id.et_personal_birth, "1990-10", null },
				{ R.id.et_personal_height, "", "身高不能为空" }, { R.id.et_personal_height, "49", "请输入50~250cm以内的身高！" },
				{ R.id.et_personal_height, "250", "请输入50~250cm以内的身高！" }, { R.id.et_personal_height, "50", null },
				{ R.id.et_personal_height, "249", null },
				{ R.id.et_personal_weight, "", "体重不能为空" }, { R.id.et_personal_weight, "39", "请输入40~120kg以内的体重！" },
				{ R.id.et_personal_weight, "120", "请输入40~120kg以内的体重！" }, { R.id.et_personal_weight, "40", null },
				{ R.id.et_personal_weight, "119", null },
				{ R.id.et_personal_bloodtype, "C", "请输入大写字母 A、B、O、AB 其中之一！" },
				{ R.id.et_personal_bloodtype, "ab", "请输入大写字母 A、B、O、AB 其中之一！" }, { R.id.et_personal_bloodtype, "AB", null },
				{ R.id.et_personal_medicalhistory, "一二三四五六七八九十一", "请输入10字以内的病史！" },
				{ R.id.et_personal_medicalhistory, "一二三四五六七八九十", null },
				{ R.id.et_personal_address, "一二三四五六七八九十一", "请输入10字以内的地区" },
				{ R.id.et_personal_address, "一二三四五六七八九十", null } };
		for (Object[] c : cases) {
			// Resetting first makes a null latest toast mean this input raised none, rather than
			// an earlier case's toast still showing.
			ShadowToast.reset();
			TextView field = (TextView) personal.findViewById((Integer) c[0]);
			field.setText((String) c[1]);
			// Calls the listener directly instead of moving focus, so each case runs the check
			// exactly once.
			field.getOnFocusChangeListener().onFocusChange(field, false); // the field loses the focus
			// The message names the input so a failing row is easy to find.
			assertEquals("input \"" + c[1] + "\"", c[2], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void croppedHeadImageIsUploadedAndShown() throws Exception {
		// Registering alone runs no homepage, so the token and user are set by hand.
		String token = TestSupport.register("13952000003", "abc123");
		CommonUtil.token = token;
		CommonUtil.user = new User();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);// a phone's storage, where the head is kept
		Activity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		// Tapping the head opens a chooser dialog whose album button starts a pick for result.
		personal.findViewById(R.id.rl_personal_head).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_headdialog_album).performClick();
		Intent album = shadowOf(personal).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, album.getAction());
		// Returning a picked image URI makes the page start a crop on it, checked next.
		shadowOf(personal).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(personal).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());

		// A single-colour image, so a pixel read back after lossy storage can be compared with
		// known channel values.
		Bitmap head = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		head.eraseColor(Color.rgb(3, 215, 173));
		// The crop result carries the image as the "data" extra; the page keeps that same object
		// as CommonUtil.headBitmap and shows it.
		shadowOf(personal).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", head));
		assertSame(head, CommonUtil.headBitmap);
		assertSame(head, ((BitmapDrawable) ((ImageView) personal.findViewById(R.id.riv_personal_head)).getDrawable()).getBitmap());

		// The upload ends after the result is handled; the wait polls until the server's file name
		// arrives in user.headImage.
		TestSupport.waitFor(() -> !CommonUtil.user.headImage.isEmpty());
		// The server's record names the same file, and the file served under "up/" equals, byte
		// for byte, a PNG of the image at quality 100.
		assertEquals(CommonUtil.user.headImage, TestSupport.post("gerenxx", "Token", token).getJSONObject("b").getString("headImage"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		head.compress(Bitmap.CompressFormat.PNG, 100, png);
		try (InputStream in = new URL(CommonUtil.url + "up/" + CommonUtil.user.headImage).openStream()) {
			assertArrayEquals(png.toByteArray(), in.readAllBytes());
		}

		TestSupport.resetStatics();// the app restarted: the homepage reads the kept head back
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		int p = CommonUtil.headBitmap.getPixel(75, 75);// kept as JPEG
		// The three channel gaps must sum below 10 because the copy read back is lossy; the hex
		// value becomes the failure message.
		assertTrue(Integer.toHexString(p), Math.abs(Color.red(p) - 3) + Math.abs(Color.green(p) - 215) + Math.abs(Color.blue(p) - 173) < 10);
		// The restarted homepage shows the loaded bitmap in its sidebar head.
		assertSame(CommonUtil.headBitmap, ((BitmapDrawable) ((ImageView) home.findViewById(R.id.riv_sidebar_head)).getDrawable()).getBitmap());
	}
}
