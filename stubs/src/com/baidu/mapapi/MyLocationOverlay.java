// Stand-in for the Baidu map SDK's MyLocationOverlay: the "my location" layer; it only keeps whether
// the compass is on (the app draws its own location marker).
package com.baidu.mapapi;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	private Context mContext;
	private MapView mMapView;
	private boolean mCompassEnabled = false;

	public MyLocationOverlay(Context context, MapView mapView) {
		mContext = context;
		mMapView = mapView;
	}

	public boolean enableCompass() {
		mCompassEnabled = true;
		return true;
	}

	public void disableCompass() {
		mCompassEnabled = false;
	}
}
