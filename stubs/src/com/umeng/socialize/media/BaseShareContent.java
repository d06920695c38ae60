// Stand-in for the Umeng social SDK's common base of per-platform share contents: text, title, target
// url and image for one platform.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent {

	private final SHARE_MEDIA mPlatform;
	private String mShareContent;
	private String mTitle;
	private String mTargetUrl;
	private UMImage mShareImage;

	protected BaseShareContent(SHARE_MEDIA platform) {
		mPlatform = platform;
	}

	public SHARE_MEDIA getTargetPlatform() {
		return mPlatform;
	}

	public void setShareContent(String shareContent) {
		mShareContent = shareContent;
	}

	public String getShareContent() {
		return mShareContent;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTargetUrl(String targetUrl) {
		mTargetUrl = targetUrl;
	}

	public String getTargetUrl() {
		return mTargetUrl;
	}

	public void setShareImage(UMImage shareImage) {
		mShareImage = shareImage;
	}

	public UMImage getShareImage() {
		return mShareImage;
	}

	@Override
	public String toString() {
		return mPlatform.name() + "[title=" + mTitle + ", content=" + mShareContent + ", url=" + mTargetUrl
				+ ", image=" + (mShareImage != null) + "]";
	}
}
