// Stand-in for xUtils 2 BitmapUtils: the app only constructs it, so it holds nothing.
package com.lidroid.xutils;

import android.content.Context;

public class BitmapUtils {
	public BitmapUtils(Context context) {
	}
}
