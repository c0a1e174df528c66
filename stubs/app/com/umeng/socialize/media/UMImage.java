// Stand-in for the Umeng social SDK's share image: an image URL or a drawable resource id.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	private final String url;
	private final int resId;

	public UMImage(Context context, String url) {
		this.url = url;
		this.resId = 0;
	}

	public UMImage(Context context, int resId) {
		this.url = null;
		this.resId = resId;
	}

	/** The image URL; null for a drawable. */
	public String getTargetUrl() {
		return url;
	}

	@Override
	public String toString() {
		return url != null ? "UMImage(" + url + ")" : "UMImage(res 0x" + Integer.toHexString(resId) + ")";
	}
}
