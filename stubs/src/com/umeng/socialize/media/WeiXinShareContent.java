// Stand-in for the Umeng social SDK's WeiXinShareContent: what is shared to a WeChat friend.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class WeiXinShareContent extends BaseShareContent {

	public WeiXinShareContent() {
		super(SHARE_MEDIA.WEIXIN);
	}
}
