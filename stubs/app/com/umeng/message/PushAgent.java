// Stand-in for the Umeng push agent: one instance keeps the app's message handler; receive(UMessage) hands it a
// custom message as the push service would (a run or a test calls it).
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class PushAgent {
	private static PushAgent instance;
	private Context context;
	private UmengMessageHandler messageHandler;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		instance.context = context;
		return instance;
	}

	public void setMessageHandler(UmengMessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	/** Delivers a custom message to the handler set by the app, on the calling thread. */
	public void receive(UMessage msg) {
		if (messageHandler != null) {
			messageHandler.dealWithCustomMessage(context, msg);
		}
	}
}
