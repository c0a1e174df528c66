// Stand-in for the Umeng social SDK's SMS share handler.
package com.umeng.socialize.sso;

public class SmsHandler extends UMSsoHandler {
	@Override
	public int getRequestCode() {
		return 5706;
	}
}
