// Stand-in for the Baidu push SDK's PushManager. There is no push service: it records in memory
// (static, for tests to read) whether the app started push work, with which login type and api key,
// and which tags are bound. A message pushed through push() reaches the app as the service's
// notification.SHOW broadcast.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.message.PublicMsg;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PushManager {

	public static boolean sWorking = false;
	public static int sLoginType = -1;
	public static String sApiKey = null;
	public static final Set<String> sTags = new LinkedHashSet<String>();

	public static void startWork(Context context, int loginType, String apiKey) {
		sWorking = true;
		sLoginType = loginType;
		sApiKey = apiKey;
	}

	public static void setTags(Context context, List<String> tags) {
		// Tags are added at once and the app gets no setTags result back, unlike the real SDK,
		// which answers through its push message receiver.
		sTags.addAll(tags);
	}

	public static void delTags(Context context, List<String> tags) {
		sTags.removeAll(tags);
	}

	/**
	 * The push service receiving a message for a tag (null: for every device): when the app has
	 * started push work and has the tag bound, the app gets the SHOW broadcast with the title and
	 * content in "public_msg". Returns whether it was delivered.
	 */
	public static boolean push(Context context, String tag, String title, String content) {
		if (!sWorking || (tag != null && !sTags.contains(tag))) {
			return false;
		}
		PublicMsg msg = new PublicMsg();
		msg.c = title;
		msg.d = content;
		Intent intent = new Intent("com.baidu.android.pushservice.action.notification.SHOW");
		intent.setPackage(context.getPackageName());
		intent.putExtra("public_msg", msg);
		context.sendBroadcast(intent);
		return true;
	}
}
