// Stand-in for the Umeng social SDK's SHARE_MEDIA: the share platforms (toString gives the name shown
// on the share board).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QZONE("QQ空间"), EMAIL("邮件"), DOUBAN("豆瓣"), SMS("短信"), RENREN("人人网"), SINA("新浪微博"), QQ("QQ"), TENCENT("腾讯微博"),
	WEIXIN("微信"), WEIXIN_CIRCLE("微信朋友圈");

	private final String mName;

	private SHARE_MEDIA(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}
