package mobi.brisatia.mobile.sdk.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginProviderTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<SHARE_MEDIA> asked = new ArrayList<SHARE_MEDIA>();
	private final UMSocialService service = new UMSocialService() {
		@Override
		public void doOauthVerify(Context c, SHARE_MEDIA platform, SocializeListeners.UMAuthListener l) {
			asked.add(platform);
			if (platform != null) {
				super.doOauthVerify(c, platform, l);
			}
		}
		@Override
		public void deleteOauth(Context c, SHARE_MEDIA platform, SocializeListeners.SocializeClientListener l) {
			asked.add(platform);
			super.deleteOauth(c, platform, l);
		}
	};
	private final SocialLoginProvider provider = new SocialLoginProvider(service);
	private final List<String> events = new ArrayList<String>();
	private String[] userinfo;

	private final SocialLoginProvider.OnAuthListener authListener = new SocialLoginProvider.OnAuthListener() {
		public void onSuccess(int sns, String[] info) {
			events.add("success " + sns);
			userinfo = info;
		}
		public void onError(int sns, String msg) {
			events.add("error " + sns + " " + msg);
		}
		public void onStart(int sns) {
		}
		public void onCancel(int sns) {
		}
	};
	private final SocialLoginProvider.OnDeleteOauthListener deleteListener = new SocialLoginProvider.OnDeleteOauthListener() {
		public void onSuccess(int sns) {
			events.add("deleted " + sns);
		}
		public void onError(int sns) {
			events.add("delete error " + sns);
		}
		public void onStart(int sns) {
		}
	};

	private String[] login(int sns) {
		provider.thirdLogin(context, sns, authListener);
		return userinfo;
	}

	@Test
	public void snsCodesChooseSinaQqWeixinAndOtherCodesNone() {
		for (int sns : new int[] { SocialLoginProvider.SINA, SocialLoginProvider.QQ, SocialLoginProvider.WEIXIN, 5 }) {
			provider.thirdLogin(context, sns, authListener);
			provider.deleteOauth(context, sns, deleteListener);
		}
		assertEquals(Arrays.asList(SHARE_MEDIA.SINA, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.QQ,
				SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN, null, null), asked);
	}

	@Test
	public void qqTakesIdFromUidAndMapsMaleTo1() {
		service.setNextUid("qq-42");
		service.putNextInfo("screen_name", "Lan");
		service.putNextInfo("profile_image_url", "http://example.com/lan.png");
		service.putNextInfo("gender", "男");
		assertArrayEquals(new String[] { "qq-42", "Lan", "http://example.com/lan.png", "1" },
				login(SocialLoginProvider.QQ));
		assertEquals("success 6", events.get(0));
		service.putNextInfo("gender", "女");
		assertEquals("2", login(SocialLoginProvider.QQ)[3]);
	}

	@Test
	public void weixinTakesIdFromProfileAndMapsSex1To1() {
		service.setNextUid("wx-uid");
		service.putNextInfo("openid", "wx-openid");
		service.putNextInfo("nickname", "Lan");
		service.putNextInfo("headimgurl", "http://example.com/lan.png");
		service.putNextInfo("sex", 1);
		assertArrayEquals(new String[] { "wx-openid", "Lan", "http://example.com/lan.png", "1" },
				login(SocialLoginProvider.WEIXIN));
		service.putNextInfo("sex", 2);
		assertEquals("2", login(SocialLoginProvider.WEIXIN)[3]);
	}

	@Test
	public void sinaTakesIdFromProfileAndMapsGender1To1() {
		service.setNextUid("sina-auth");
		service.putNextInfo("uid", "sina-profile");
		service.putNextInfo("screen_name", "Lan");
		service.putNextInfo("profile_image_url", "http://example.com/lan.png");
		service.putNextInfo("gender", 1);
		assertArrayEquals(new String[] { "sina-profile", "Lan", "http://example.com/lan.png", "1" },
				login(SocialLoginProvider.SINA));
		service.putNextInfo("gender", 0);
		assertEquals("2", login(SocialLoginProvider.SINA)[3]);
	}

	@Test
	public void missingUidEndsInError() {
		service.setNextUid(null);
		login(SocialLoginProvider.QQ);
		assertEquals(Arrays.asList("error 6 user_thirdlogin_auth_fail"), events);
	}

	@Test
	public void profileStatusOtherThan200EndsInError() {
		service.setNextStatus(500);
		login(SocialLoginProvider.SINA);
		assertEquals(Arrays.asList("error 4 user thirdlogin getuser fail"), events);
	}

	@Test
	public void deleteOauthSucceedsOnlyOn200() {
		provider.deleteOauth(context, SocialLoginProvider.QQ, deleteListener);
		service.setNextStatus(400);
		provider.deleteOauth(context, SocialLoginProvider.QQ, deleteListener);
		assertEquals(Arrays.asList("deleted 6", "delete error 6"), events);
	}
}
