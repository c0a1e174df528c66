package com.lorrato.magiclamp.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * String fields start empty rather than null, and sex starts as female.
 */
public class User implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String name = "";	//姓名
	public String cellPhone = "";//手机号
	public String sex = "女";//性别
	public String birth = "";//生日
	public String bloodType = "";//血型
	public String medicalhistory = "";//历史病历
	public String address = "";//地址
	public String headImage = "";//头像本地存放路径
	public int height;//身高
	public int weight;//体重
	
	public int lastScore;//上张疲劳报告分数
	public int totalScore;//历史疲劳测试平均分数
	
	public int rankInWorld;
	public int experience;
	
	/**
	 * Friends are nested User objects and are serialized along with this user.
	 */
	public ArrayList<User> friendsList = new ArrayList<User>();//好友列表
}
