// Stand-in for the Baidu map SDK's MapActivity: an Activity that hosts MapViews and is tied to the
// app's BMapManager.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	private BMapManager mMapManager;

	public boolean initMapActivity(BMapManager bmapMan) {
		mMapManager = bmapMan;
		return bmapMan != null;
	}

	protected abstract boolean isRouteDisplayed();
}
