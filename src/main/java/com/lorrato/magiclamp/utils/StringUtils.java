/*
 * Holds shared string constants: an external website address and three broadcast action names for
 * refreshing the home page, Bluetooth state changes and a display check.
 */
package com.lorrato.magiclamp.utils;

public class StringUtils {
	
	/**外部网站*/
	public static final String MAGICLAMP_WEB = "http://www.vendor-site.example";
	/**发送广播，强制刷新首页*/
	public static final String FRUSH_HOMEPAGE = "com.lorrato.magiclamp.FRUSH_HOMEPAGE";
	/**发送广播，蓝牙状态变化*/
	public static final String MENU_BLE_STATE = "com.lorrato.magiclamp.BLE_STATE";
	/**发送广播，检查显示*/
	public static final String CHECK_SHOW = "com.lorrato.magiclamp.CHECK_SHOW";
}
