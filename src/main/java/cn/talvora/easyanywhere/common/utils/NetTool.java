/*
 * Answers whether the device is online, using the ConnectivityManager of the application singleton
 * so that no Context has to be passed.
 */
package cn.talvora.easyanywhere.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.talvora.easyanywhere.ApplicationTalvoRa;

public class NetTool {

	/** True when the device has a connected network. */
	public static boolean isNetConnected() {
		ConnectivityManager cm = (ConnectivityManager) ApplicationTalvoRa.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as offline.
		return info != null && info.isConnected();
	}
}
