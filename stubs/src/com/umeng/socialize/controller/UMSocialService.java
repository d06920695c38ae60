// Stand-in for the Umeng social SDK's UMSocialService. openShare shows a plain share board (a dialog
// listing the configured platforms); picking one posts nothing: the content set for that platform is
// recorded in sSent (static, for tests to read) and the registered listeners get onStart and then
// onComplete with 200, or with -1 when no content was set for that platform.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {

	public static final List<BaseShareContent> sSent = Collections.synchronizedList(new ArrayList<BaseShareContent>());

	private final SocializeEntity mEntity;
	private final SocializeConfig mConfig = new SocializeConfig();
	private final List<SocializeListeners.SnsPostListener> mListeners = new ArrayList<SocializeListeners.SnsPostListener>();
	private final Map<SHARE_MEDIA, BaseShareContent> mMedia = new HashMap<SHARE_MEDIA, BaseShareContent>();
	private String mAppWebSite;

	UMSocialService(String descriptor) {
		mEntity = new SocializeEntity(descriptor);
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void setAppWebSite(String url) {
		mAppWebSite = url;
	}

	public void registerListener(SocializeListeners.SnsPostListener listener) {
		mListeners.add(listener);
	}

	public void unregisterListener(SocializeListeners.SnsPostListener listener) {
		mListeners.remove(listener);
	}

	public void setShareMedia(BaseShareContent media) {
		mMedia.put(media.getTargetPlatform(), media);
	}

	public void openShare(final Activity activity, boolean option) {
		final List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>(mConfig.mPlatforms);
		String[] names = new String[platforms.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = platforms.get(i).toString();
		}
		new AlertDialog.Builder(activity).setTitle("分享到").setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				share(activity, platforms.get(which));
			}
		}).show();
	}

	private void share(Activity activity, SHARE_MEDIA platform) {
		List<SocializeListeners.SnsPostListener> listeners = new ArrayList<SocializeListeners.SnsPostListener>(mListeners);
		for (SocializeListeners.SnsPostListener listener : listeners) {
			listener.onStart();
		}
		BaseShareContent media = mMedia.get(platform);
		int eCode = -1;
		if (media != null) {
			sSent.add(media);
			eCode = 200;
		}
		if (mConfig.mShowToast) {
			Toast.makeText(activity, eCode == 200 ? "分享成功" : "分享失败", Toast.LENGTH_SHORT).show();
		}
		for (SocializeListeners.SnsPostListener listener : listeners) {
			listener.onComplete(platform, eCode, mEntity);
		}
	}
}
