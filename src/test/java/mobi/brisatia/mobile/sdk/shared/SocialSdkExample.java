package mobi.brisatia.mobile.sdk.shared;

import android.app.Activity;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.SinaSsoHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The SDK used as a caller uses it: platform setup, a login on each platform, removing an authorization,
 * forwarding an activity result, and sharing with an image from a URI and from a drawable.
 * Run: mvn -q test -Dtest=SocialSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSdkExample {

	@Test
	public void runExample() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowLog.stream = System.out; // the SDK's own log lines (configPlatforms(true) turns them on)

		SocialProvider provider = SocialProvider.getInstance(activity);
		provider.configPlatforms(true);
		provider.addWXPlatform("wx-app-id", "wx-app-secret");
		provider.addQQQZonePlatform("qq-app-id", "qq-app-key", "http://example.com/");

		SocialLoginProvider login = provider.getSocialLoginProvider();
		SocialLoginProvider.OnAuthListener authListener = new SocialLoginProvider.OnAuthListener() {
			public void onStart(int sns) {
				System.out.println("login onStart sns=" + sns);
			}
			public void onSuccess(int sns, String[] userinfo) {
				System.out.println("login onSuccess sns=" + sns + " userinfo=" + Arrays.toString(userinfo));
			}
			public void onError(int sns, String msg) {
				System.out.println("login onError sns=" + sns + " " + msg);
			}
			public void onCancel(int sns) {
				System.out.println("login onCancel sns=" + sns);
			}
		};
		login.thirdLogin(activity, SocialLoginProvider.QQ, authListener);
		login.thirdLogin(activity, SocialLoginProvider.WEIXIN, authListener);
		login.thirdLogin(activity, SocialLoginProvider.SINA, authListener);

		login.deleteOauth(activity, SocialLoginProvider.QQ, new SocialLoginProvider.OnDeleteOauthListener() {
			public void onStart(int sns) {
				System.out.println("deleteOauth onStart sns=" + sns);
			}
			public void onSuccess(int sns) {
				System.out.println("deleteOauth onSuccess sns=" + sns);
			}
			public void onError(int sns) {
				System.out.println("deleteOauth onError sns=" + sns);
			}
		});

		// An activity's onActivityResult hands the result on; the Sina handler registered by configPlatforms takes it.
		login.authorizeCallBack(new SinaSsoHandler().getRequestCode(), Activity.RESULT_OK, null);

		UMSocialService service = UMServiceFactory.getUMSocialService("com.umeng.share");
		SocialSharedProvider share = provider.getSocialSharedProvider();
		share.setShareContent(activity, "Magic Lamp", "I slept well", "http://example.com/s/1",
				"http://example.com/s/1.png");
		share.openShare(activity);
		System.out.println("share panel (image URI): " + service.getOpenedShare());
		share.setShareContent(activity, "Magic Lamp", "I slept well", "http://example.com/s/1",
				com.lorrato.magiclamp.R.drawable.app_icon);
		share.openShare(activity);
		System.out.println("share panel (drawable): " + service.getOpenedShare());
		ShadowLog.stream = null;
	}
}
