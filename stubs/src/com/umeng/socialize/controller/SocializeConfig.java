// Stand-in for the Umeng social SDK's share configuration (what UMSocialService.getConfig() gives):
// which platforms the share board lists, the WeChat app id and url, and whether the SDK's own toasts
// show.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocializeConfig {

	final List<SHARE_MEDIA> mPlatforms = new ArrayList<SHARE_MEDIA>(Arrays.asList(SHARE_MEDIA.QZONE, SHARE_MEDIA.EMAIL,
			SHARE_MEDIA.DOUBAN, SHARE_MEDIA.SMS, SHARE_MEDIA.RENREN, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.TENCENT));
	boolean mShowToast = true;
	String mWXAppId;
	String mWXUrl;

	public void closeToast() {
		mShowToast = false;
	}

	public void removePlatform(SHARE_MEDIA... platforms) {
		mPlatforms.removeAll(Arrays.asList(platforms));
	}

	public void supportWXPlatform(Context context, String appId, String contentUrl) {
		addWX(SHARE_MEDIA.WEIXIN, appId, contentUrl);
	}

	public void supportWXCirclePlatform(Context context, String appId, String contentUrl) {
		addWX(SHARE_MEDIA.WEIXIN_CIRCLE, appId, contentUrl);
	}

	private void addWX(SHARE_MEDIA platform, String appId, String contentUrl) {
		mWXAppId = appId;
		mWXUrl = contentUrl;
		if (!mPlatforms.contains(platform)) {
			mPlatforms.add(platform);
		}
	}
}
