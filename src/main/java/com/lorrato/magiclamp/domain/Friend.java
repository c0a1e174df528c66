package com.lorrato.magiclamp.domain;

/**
 * Friend list entry; friendId identifies the friend, the other fields are for display.
 */
public class Friend {

	public int friendId;//好友id
	public String name;//昵称 
	public String address;//地址
	public String cellPhone;//手机号
	public String headImage;
}
