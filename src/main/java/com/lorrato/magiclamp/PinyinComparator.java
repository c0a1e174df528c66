/*
 * Sorts contacts by their pinyin string, comparing characters by code value up to the shorter
 * length so the first difference decides; when the shared prefix is equal, the shorter string
 * sorts first.
 */
package com.lorrato.magiclamp;

import com.lorrato.magiclamp.domain.ContactInfo;

import java.util.Comparator;

public class PinyinComparator implements Comparator<ContactInfo> {

	@Override
	public int compare(ContactInfo lhs, ContactInfo rhs) {
		String pylhs = lhs.getPy();
		String pyrhs = rhs.getPy();
		char[] clhs = pylhs.toCharArray();
		char[] crhs = pyrhs.toCharArray();
		int len = clhs.length<crhs.length?clhs.length:crhs.length;
		int result=1;
		for (int i = 0; i < len; i++) {
			char cl = clhs[i];
			char cr = crhs[i];	
			if(cl<cr){
				result=-1;
				return result;
			}else if(cl>cr){
				return result;
			}
			
		}
		// Reached only when no differing character was found, for example "ab" against "abc" gives
		// -1 and equal strings give 0, while a longer lhs keeps 1.
		if(result==1&&clhs.length<=crhs.length){
			result=clhs.length<crhs.length?-1:0;
		}
		return result;
		
	}

}
