/*
 * Serializable holder of one friend's profile: head image, sex, phone, name, address, the nearCode
 * and totalCode values and friendID. toString prints every field on one bracketed line.
 */
package com.lorrato.magiclamp.domain;

import java.io.Serializable;

public class FriendDetailsInfo implements Serializable{
	private static final long serialVersionUID = 0L;

	public String headImage;//头像
	public String sex;//性别
	public String phone;//手机号
	public String name;//用户名
	public String address;//地点
	public String nearCode;//好友评分
	public int totalCode;
	public int friendID;
	
	
	@Override
	public String toString() {
		return "FriendDetailsInfo [headImage=" + headImage + ", sex=" + sex
				+ ", noteName=, phone=" + phone + ", name=" + name
				+ ", address=" + address + ", nearCode=" + nearCode
				+ ", totalCode=" + totalCode + ", friendID=" + friendID + "]";
	}
	
}
