package com.lorrato.magiclamp.domain;

/**
 * One row of the friend list: the friend's name, the upper-case pinyin of the name (used to sort
 * and to file the row under a letter) and the head image file name.
 */
public class ContactInfo {

	private String name;
	private String py;//名字的拼音（大写）
	private String headImage;//头像文件名
	public int friendId;//好友id
	public String address;//地址
	public String cellPhone;//手机号

	public ContactInfo(String name, String py, String headImage) {
		this.name = name;
		this.py = py;
		this.headImage = headImage;
	}

	public String getName() {
		return name;
	}

	public String getPy() {
		return py;
	}

	public String getHeadImage() {
		return headImage;
	}
}
