/*
 * Checks that the pinyin keys from getAlpha order a mix of Chinese and Latin names, and that a key
 * can start with a character other than a letter.
 */
package com.lorrato.magiclamp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorrato.magiclamp.PinyinComparator;
import com.lorrato.magiclamp.domain.ContactInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PinyinUtilsTest {

	private static ContactInfo contact(String name) {
		// The pinyin key is built the same way the friend list builds it; the head image is not
		// needed for sorting.
		return new ContactInfo(name, PinyinUtils.getAlpha(name), null);
	}

	@Test
	public void chineseAndLatinNamesSortByPinyin() {
		ContactInfo[] contacts = { contact("张三"), contact("bob"), contact("李四"),
				contact("Alice"), contact("阿强") };
		Arrays.sort(contacts, new PinyinComparator());
		String[] names = new String[contacts.length];
		for (int i = 0; i < contacts.length; i++) {
			names[i] = contacts[i].getName();
		}
		// The expected order is the alphabetical order of the keys ALICE, AQIANG, BOB, LISI and
		// ZHANGSAN. Lower-case "bob" falls after "Alice" only because getAlpha upper-cases Latin
		// letters.
		assertEquals(Arrays.asList("Alice", "阿强", "bob", "李四", "张三"), Arrays.asList(names));
		assertEquals(0, new PinyinComparator().compare(contact("李四"), contact("李四")));
	}

	@Test
	public void nameNotStartingWithALetterFallsUnderHash() {
		// FriendActivity files a name under the first letter of its pinyin, or under # otherwise.
		assertEquals("3HAO", PinyinUtils.getAlpha("3号"));
		// The digit is kept as it is, so the key starts with '3' and not with a letter.
		assertFalse(PinyinUtils.getAlpha("3号").substring(0, 1).matches("[A-Z]"));
	}
}
