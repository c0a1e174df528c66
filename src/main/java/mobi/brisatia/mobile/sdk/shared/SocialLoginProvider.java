/*
 * Maps the int codes QQ, SINA and WEIXIN to SHARE_MEDIA platforms and drives the social SDK's
 * OAuth calls, turning its callbacks into simpler listeners keyed by that same code. thirdLogin
 * first runs OAuth. On a non-empty uid it fetches the profile through getPlatformInfo and hands
 * the listener a four-element array of id, name, avatar url and gender code. authorizeCallBack
 * must be fed the activity result so a matching SSO handler can finish authorization. deleteOauth
 * removes the stored authorization and reports status 200 as success.
 */
package mobi.brisatia.mobile.sdk.shared;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.Log;

import java.util.Map;

public class SocialLoginProvider {
	private static final String TAG="SocialLoginProvider";
	
	/**
	 * These codes are what callers pass as sns, and they are echoed back unchanged in every
	 * listener callback.
	 */
	public static final int QQ = 6;
	public static final int SINA = 4;
	public static final int WEIXIN = 8;

	private UMSocialService mController;

	protected SocialLoginProvider(UMSocialService controller){
		this.mController=controller;
	}
	public void deleteOauth(Context context,final int sns,final OnDeleteOauthListener onDeleteOauthListener){
		SHARE_MEDIA platform = null;
		// Any other code leaves platform null, and the null is passed on to the SDK as is.
		switch (sns) {
		case SINA:
			platform = SHARE_MEDIA.SINA;
			break;
		case QQ:
			platform = SHARE_MEDIA.QQ;
			break;
		case WEIXIN:
			platform = SHARE_MEDIA.WEIXIN;
			break;
		default:
			break;
		}
		mController.deleteOauth(context, platform,  
				new SocializeListeners.SocializeClientListener() {  
				    @Override  
				    public void onStart() {  
				    	if(onDeleteOauthListener!=null){
				    		onDeleteOauthListener.onStart(sns);
				    	}
				    }  
				    @Override  
				    public void onComplete(int status, SocializeEntity entity) {
				    	// Only status 200 counts as success; any other status goes to onError.
				    	if (status == 200) {
				    		if(onDeleteOauthListener!=null){
				    			onDeleteOauthListener.onSuccess(sns);
				    		}
                        }else{
	                        if(onDeleteOauthListener!=null){
	                        	onDeleteOauthListener.onError(sns);
	                        }
                        }
				    }  
				});
	}
	public void authorizeCallBack(int requestCode, int resultCode, Intent data){
		// The handler is looked up by request code, so a result whose code matches no registered
		// handler is dropped without any callback.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler!=null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	public void thirdLogin(final Context context,final int sns,final OnAuthListener onAuthListener) {	
		SHARE_MEDIA platform = null;
		switch (sns) {
		case SINA:
			platform = SHARE_MEDIA.SINA;
			break;
		case QQ:
			platform = SHARE_MEDIA.QQ;
			break;
		case WEIXIN:
			platform = SHARE_MEDIA.WEIXIN;
			break;
		default:
			break;
		}
		
		mController.doOauthVerify(context, platform, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
				if (onAuthListener != null) {
					onAuthListener.onStart(sns);
				}
			}			
			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				if (onAuthListener != null) {
					onAuthListener.onError(sns, e.getMessage());
				}
			}			
			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {	
				// A missing or empty uid ends the flow with a fixed error key instead of fetching
				// profile data.
				String uid= value.getString("uid");
				 if (!TextUtils.isEmpty(uid)) {
					 // Both the platform reported by the SDK and the caller's sns are passed on,
					 // so the success callback carries the caller's code.
					 getPlatformInfo(context,platform,sns,uid,onAuthListener);
				 }else{
					if(onAuthListener!=null){
						onAuthListener.onError(sns, "user_thirdlogin_auth_fail");
					}
				 }
			}
			
			@Override
			public void onCancel(SHARE_MEDIA platform) {
				if (onAuthListener != null) {
					onAuthListener.onCancel(sns);
				}
			}
		});
	}
	
	private void getPlatformInfo(Context context,final SHARE_MEDIA platform,final int sns,final String uid,final OnAuthListener onAuthListener){
		mController.getPlatformInfo(context, platform,new SocializeListeners.UMDataListener() {
			@Override
			public void onStart() {
			}
			@Override
			public void onComplete(int status, Map<String, Object> info) {
				if(SocialProvider.DEBUG)Log.d(TAG, "status="+status);
				if (status == 200) {
					if(SocialProvider.DEBUG)Log.d(TAG, "getPlatformInfo="+info.toString());
					// The slots are 0 for id, 1 for display name, 2 for avatar url and 3 for
					// gender as "1" or "2". For a platform outside the three branches, all four
					// slots stay null.
					String[] userinfo = new String[4];
					if(SHARE_MEDIA.QQ == platform){
						// For QQ the id comes from the OAuth uid, while WEIXIN and SINA take it
						// from the profile map.
						userinfo[0] = uid;
						userinfo[1]=info.get("screen_name").toString(); 	
						userinfo[2]=info.get("profile_image_url").toString();
						// QQ gender is text compared against a fixed string, while WEIXIN and SINA
						// compare against "1". A match gives "1" and anything else gives "2".
						userinfo[3]="男".equals(info.get("gender").toString()) ?  "1" : "2";					    		
					}else if(SHARE_MEDIA.WEIXIN == platform){
						userinfo[0]=info.get("openid").toString();
						userinfo[1]=info.get("nickname").toString(); 
						userinfo[2]=info.get("headimgurl").toString(); 
						userinfo[3]="1".equals(info.get("sex").toString()) ? "1" : "2";	
					}else if(SHARE_MEDIA.SINA == platform){
						userinfo[0]=info.get("uid").toString();
						userinfo[1]=info.get("screen_name").toString(); 
						userinfo[2]=info.get("profile_image_url").toString();
						userinfo[3]="1".equals(info.get("gender").toString()) ? "1" : "2";	
					}
					if(onAuthListener!=null){
						onAuthListener.onSuccess(sns,userinfo);					
					}
				} else {					
					if(onAuthListener!=null){
						onAuthListener.onError(sns,"user thirdlogin getuser fail");
					}
				}
			}
		});
	}

	/**
	 * Every callback receives the sns code that was passed to thirdLogin.
	 */
	public interface OnAuthListener {
		public void onSuccess(int sns, String[] userinfo);
		public void onError(int sns, String msg);
		public void onStart(int sns);
		public void onCancel(int sns);
	}
	
	public interface OnDeleteOauthListener {
		public void onSuccess(int sns);
		public void onError(int sns);
		public void onStart(int sns);
	}
}
