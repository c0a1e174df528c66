// Stand-in for the Umeng social sign-in and share service. Authorization completes at once on the calling thread
// with a uid made from the platform name and a counter; the profile answer carries the fields each platform
// gives; openShare records the content it would show. A test can set the next answer (status, uid, profile
// fields) with the setNext and putNextInfo methods.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class UMSocialService {
	private static final String AVATAR = "http://example.com/avatar/";
	private final Map<SHARE_MEDIA, String> authorized = new HashMap<SHARE_MEDIA, String>();
	private final Map<SHARE_MEDIA, BaseShareContent> shareContents = new HashMap<SHARE_MEDIA, BaseShareContent>();
	private Map<SHARE_MEDIA, BaseShareContent> openedShare;
	private int uidCounter;
	private Integer nextStatus;
	private boolean nextUidSet;
	private String nextUid;
	private final Map<String, Object> nextInfo = new HashMap<String, Object>();

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		String uid = nextUidSet ? nextUid : platform.name().toLowerCase() + "-" + (++uidCounter);
		nextUidSet = false;
		Bundle value = new Bundle();
		if (uid != null) {
			authorized.put(platform, uid);
			value.putString("uid", uid);
		}
		listener.onComplete(value, platform);
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
		listener.onStart();
		String uid = authorized.get(platform);
		int status = takeStatus(uid != null ? 200 : 401);
		Map<String, Object> info = null;
		if (status == 200) {
			info = new HashMap<String, Object>();
			if (platform == SHARE_MEDIA.QQ) {
				info.put("screen_name", "QQ " + uid);
				info.put("profile_image_url", AVATAR + uid + ".png");
				info.put("gender", "男");
			} else if (platform == SHARE_MEDIA.WEIXIN) {
				info.put("openid", uid);
				info.put("nickname", "WeChat " + uid);
				info.put("headimgurl", AVATAR + uid + ".png");
				info.put("sex", 1);
			} else if (platform == SHARE_MEDIA.SINA) {
				info.put("uid", uid);
				info.put("screen_name", "Weibo " + uid);
				info.put("profile_image_url", AVATAR + uid + ".png");
				info.put("gender", 1);
			}
			info.putAll(nextInfo);
		}
		nextInfo.clear();
		listener.onComplete(status, info);
	}

	public void deleteOauth(Context context, SHARE_MEDIA platform,
			SocializeListeners.SocializeClientListener listener) {
		listener.onStart();
		int status = takeStatus(200);
		if (status == 200) {
			authorized.remove(platform);
		}
		listener.onComplete(status, new SocializeEntity());
	}

	public void setShareMedia(BaseShareContent content) {
		shareContents.put(content.getTargetPlatform(), content);
	}

	/** "Opens" the share panel: records the content set for each configured platform. */
	public void openShare(Activity activity, boolean forceLogin) {
		openedShare = new LinkedHashMap<SHARE_MEDIA, BaseShareContent>();
		for (SHARE_MEDIA platform : getConfig().getPlatforms()) {
			openedShare.put(platform, shareContents.get(platform));
		}
	}

	/** What the last openShare showed, per platform; null before any. */
	public Map<SHARE_MEDIA, BaseShareContent> getOpenedShare() {
		return openedShare;
	}

	/** The status of the next getPlatformInfo or deleteOauth answer. */
	public void setNextStatus(int status) {
		nextStatus = status;
	}

	/** The uid of the next doOauthVerify answer; null answers without a uid. */
	public void setNextUid(String uid) {
		nextUidSet = true;
		nextUid = uid;
	}

	/** A profile field of the next getPlatformInfo answer. */
	public void putNextInfo(String key, Object value) {
		nextInfo.put(key, value);
	}

	private int takeStatus(int status) {
		if (nextStatus != null) {
			status = nextStatus;
			nextStatus = null;
		}
		return status;
	}
}
