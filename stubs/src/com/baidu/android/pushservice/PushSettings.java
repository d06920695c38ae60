// Stand-in for the Baidu push SDK's PushSettings: records the debug mode (static, for tests).
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {

	public static boolean sDebugMode = false;

	public static void enableDebugMode(Context context, boolean debugEnabled) {
		// Only the flag is kept; the real SDK also turns its debug logging on or off.
		sDebugMode = debugEnabled;
	}
}
