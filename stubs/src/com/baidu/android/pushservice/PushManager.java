// Stand-in for the Baidu push SDK's PushManager. There is no push service: it records in memory
// (static, for tests to read) whether the app started push work, with which login type and api key,
// and which tags are bound. It delivers nothing by itself.
package com.baidu.android.pushservice;

import android.content.Context;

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
		sTags.addAll(tags);
	}

	public static void delTags(Context context, List<String> tags) {
		sTags.removeAll(tags);
	}
}
