/*
 * Builds share content for WEIXIN, WEIXIN circle, QQ and SINA from one title, text, url and image,
 * and registers each piece on the shared service. openShare then opens the SDK's share panel, so
 * setShareContent must be called first for the panel to have anything to share.
 */
package mobi.brisatia.mobile.sdk.shared;

import android.app.Activity;

import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class SocialSharedProvider {
	private static final String TAG = "SocialSharedProvider";
	private UMSocialService mController;
	
	protected SocialSharedProvider(UMSocialService controller){
		this.mController=controller;
	}
	private void setShareContent(String title, String content, String url, UMImage image) {
		if(SocialProvider.DEBUG){
			Log.d(TAG, "title="+title);
			Log.d(TAG, "content="+content);
			Log.d(TAG, "url="+url);
			// In debug mode the image must be non-null, because getTargetUrl is called on it.
			Log.d(TAG, "image="+image.getTargetUrl());
		}

		// 自定义微信的中分享的内容
		// 微信
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(content);
		weixinContent.setTitle(title);
		weixinContent.setTargetUrl(url);
		weixinContent.setShareMedia(image);
		mController.setShareMedia(weixinContent);

		// 微信在朋友圈中分享设置
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(content);
		circleMedia.setTitle(title);
		circleMedia.setShareImage(image);
		circleMedia.setTargetUrl(url);
		mController.setShareMedia(circleMedia);
		
		// 设置QQ分享内容
        QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setShareContent(content);
        qqShareContent.setTitle(title);
        qqShareContent.setShareImage(image);
        qqShareContent.setTargetUrl(url);
        mController.setShareMedia(qqShareContent);
        
        //设置Sina图片分享内容
        SinaShareContent sinaContent=new SinaShareContent(image);
        sinaContent.setShareContent(content);
        mController.setShareMedia(sinaContent);
	}
	/**
	 * The two public overloads differ only in the image source, a uri string here and a drawable
	 * resource id below. Both are wrapped in a UMImage bound to the activity.
	 */
	public void setShareContent(Activity activity,String title, String content, String url, String uri) {
		setShareContent(title, content, url,new UMImage(activity, uri));
	}
	public void setShareContent(Activity activity,String title, String content, String url, int drawable) {
		setShareContent(title, content, url,new UMImage(activity, drawable));
	}
	public void  openShare(Activity activity){
		mController.openShare(activity, false);	
	} 
}
