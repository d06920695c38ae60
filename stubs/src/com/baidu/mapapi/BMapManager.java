// Stand-in for the Baidu map SDK's BMapManager: keeps the key, listener and started state; there is
// no map engine behind it, so no key check and no network.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	private Context mContext;
	private String mKey;
	private MKGeneralListener mListener;
	private boolean mStarted = false;

	public BMapManager(Context context) {
		mContext = context;
	}

	public boolean init(String strKey, MKGeneralListener listener) {
		mKey = strKey;
		mListener = listener;
		// The listener is never called, unlike the real manager, which reports the result of its
		// key check to onGetPermissionState.
		return true;
	}

	public void start() {
		mStarted = true;
	}

	public void stop() {
		mStarted = false;
	}

	public void destroy() {
		mStarted = false;
		mListener = null;
		mContext = null;
	}
}
