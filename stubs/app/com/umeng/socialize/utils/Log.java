// Stand-in for the Umeng social SDK's log: writes to the Android log while LOG is on.
package com.umeng.socialize.utils;

public class Log {
	public static boolean LOG = false;

	public static void d(String tag, String msg) {
		if (LOG) {
			android.util.Log.d(tag, msg);
		}
	}
}
