// Stand-in for the Umeng social SDK's SSO handler base: registers itself in the configuration under its request
// code and takes the activity result for that code.
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.utils.Log;

public abstract class UMSsoHandler {
	public abstract int getRequestCode();

	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}

	/** Authorization here completes at once, so a late activity result is only logged. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Log.d(getClass().getSimpleName(), "authorizeCallBack requestCode=" + requestCode + " resultCode=" + resultCode);
	}
}
