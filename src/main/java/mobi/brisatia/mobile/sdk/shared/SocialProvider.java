/*
 * Keeps one process-wide SocialProvider that owns a single social service, obtained under a fixed
 * descriptor. It lazily creates the login and share helpers, and both of them work on that same
 * service. configPlatforms registers SMS, email and Sina SSO and sets the platform list.
 * addWXPlatform and addQQQZonePlatform register credentialed handlers bound to the activity from
 * the first getInstance call.
 */
package mobi.brisatia.mobile.sdk.shared;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.EmailHandler;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.weixin.controller.UMWXHandler;

public class SocialProvider {
	/**
	 * The login and share helpers read this flag to gate their logging; configPlatforms sets only
	 * the SDK's Log.LOG, not this flag.
	 */
	protected static boolean DEBUG=false;
	private SocialSharedProvider mSocialSharedProvider;
	private SocialLoginProvider mSocialLoginProvider;
	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	private static SocialProvider mSocialProvider;
	private Activity mActivity;
	
	private SocialProvider(Activity activity) {
		this.mActivity=activity;
	}

	public static SocialProvider getInstance(Activity activity){
		// Only the first call creates the instance; later calls return it and ignore their
		// activity argument.
		if(mSocialProvider==null){
			mSocialProvider=new SocialProvider(activity);
		}
		return mSocialProvider;
	}
	public SocialLoginProvider getSocialLoginProvider(){
		if(mSocialLoginProvider==null){
			// Each helper is created once and shares mController, so login and share work on the
			// same service config.
			mSocialLoginProvider=new SocialLoginProvider(mController);
		}
		return mSocialLoginProvider;
	}
	public SocialSharedProvider getSocialSharedProvider(){
		if(mSocialSharedProvider==null){
			mSocialSharedProvider=new SocialSharedProvider(mController);
		}
		return mSocialSharedProvider;
	}

	public void configPlatforms(boolean debug){
		Log.LOG = debug;
		addSmsPlatform();
		addEmailPlatform();
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setPlatforms(
				SHARE_MEDIA.WEIXIN,
				SHARE_MEDIA.QQ,
				SHARE_MEDIA.SINA,
				SHARE_MEDIA.WEIXIN_CIRCLE);
	}

	private void addSmsPlatform() {
		SmsHandler smsHandler = new SmsHandler();
		smsHandler.addToSocialSDK();
	}

	private void addEmailPlatform() {
		EmailHandler emailHandler = new EmailHandler();
		emailHandler.addToSocialSDK();
	}
	
	public void addWXPlatform(String appId,String appSecret) {
		// 添加微信
		UMWXHandler wxHandler = new UMWXHandler(mActivity,appId,appSecret);
		wxHandler.addToSocialSDK();

		// 添加微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(mActivity,appId,appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	public void addQQQZonePlatform(String appId,String appKey,String url) {
		// 添加QQ
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mActivity, appId,appKey);
		// The target url is set only on the QQ handler, not on the QZone one.
		qqSsoHandler.setTargetUrl(url);
		qqSsoHandler.addToSocialSDK();
		
		// 添加QZone
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(mActivity,appId,appKey);
        qZoneSsoHandler.addToSocialSDK(); 
	}
}
