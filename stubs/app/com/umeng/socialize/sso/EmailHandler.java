// Stand-in for the Umeng social SDK's e-mail share handler.
package com.umeng.socialize.sso;

public class EmailHandler extends UMSsoHandler {
	@Override
	public int getRequestCode() {
		return 5707;
	}
}
