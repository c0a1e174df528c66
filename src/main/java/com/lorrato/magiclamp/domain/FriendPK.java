/*
 * Holder of public fields: name, score, head image, grade and position.
 */
package com.lorrato.magiclamp.domain;

public class FriendPK {

	public String name;
	public String score;
	public String headImage;//头像地址
	public String grade;//等级
	public int time;//第几名
}
