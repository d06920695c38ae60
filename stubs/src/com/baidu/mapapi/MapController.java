// Stand-in for the Baidu map SDK's MapController: moves the centre and sets the zoom of its MapView
// at once (no animation).
package com.baidu.mapapi;

public class MapController {

	private MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}
}
