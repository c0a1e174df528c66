/*
 * Reads every phone-number row from the device contacts provider and builds one ContactInfo per
 * row, keyed by the pinyin of the name. It sorts the rows with PinyinComparator and lists each one
 * as "name  number". Tapping a row passes that contact's digits-only number to AddFriendActivity
 * as the PHONE extra and closes this screen. The contacts list and the adapter items are filled in
 * the same sorted order, so one list position indexes both.
 */
package com.lorrato.magiclamp.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorrato.magiclamp.PinyinComparator;
import com.lorrato.magiclamp.R;
import com.lorrato.magiclamp.base.BaseActivity;
import com.lorrato.magiclamp.domain.ContactInfo;
import com.lorrato.magiclamp.utils.CommonUtil;
import com.lorrato.magiclamp.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 手机联系人界面：按拼音排序列出姓名和号码，选中的号码交给AddFriendActivity添加为好友
 */
public class ContactsActivity extends BaseActivity {

	private LinearLayout ll_contacts_bg;
	/**
	 * Kept as a field because the click listener looks up the tapped row by position, so it must
	 * stay in the same order as the adapter's items.
	 */
	private ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		ll_contacts_bg = (LinearLayout) findViewById(R.id.ll_contacts_bg);
		ListView lv_friend_contacts = (ListView) findViewById(R.id.lv_friend_contacts);

		// The Phone table has one row per number, so a contact with two numbers appears twice.
		// Column 0 is the display name and column 1 the number, matching the getString indexes
		// below.
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, null);
		ArrayList<String> items = new ArrayList<String>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				ContactInfo contactInfo = new ContactInfo(name, PinyinUtils.getAlpha(name), "");
				// Removes every non-digit character, e.g. "+86 138-0000-0000" becomes
				// "8613800000000".
				contactInfo.cellPhone = cursor.getString(1).replaceAll("[^0-9]", "");
				contacts.add(contactInfo);
			}
			cursor.close();
		}
		// Must run before the items list is built, otherwise adapter positions would not match the
		// contacts indexes used in onItemClick.
		Collections.sort(contacts, new PinyinComparator());
		for (ContactInfo contactInfo : contacts) {
			items.add(contactInfo.getName() + "  " + contactInfo.cellPhone);
		}
		lv_friend_contacts.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		lv_friend_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ContactsActivity.this, AddFriendActivity.class);
				intent.putExtra("PHONE", contacts.get(position).cellPhone);
				// CLEAR_TOP with SINGLE_TOP reuses an AddFriendActivity already in the task,
				// clearing the screens above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		// Runs on every resume before super.onResume, so the background is re-skinned each time
		// the screen comes back.
		CommonUtil.changeSkin(ll_contacts_bg);
		super.onResume();
	}
}
