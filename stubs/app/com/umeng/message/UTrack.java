// Stand-in for Umeng push tracking: clicks and dismissals are only logged.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {
	private static final String TAG = "UTrack";
	private static final UTrack instance = new UTrack();

	public static UTrack getInstance(Context context) {
		return instance;
	}

	public void trackMsgClick(UMessage msg) {
		Log.i(TAG, "click " + msg.custom);
	}

	public void trackMsgDismissed(UMessage msg) {
		Log.i(TAG, "dismissed " + msg.custom);
	}
}
