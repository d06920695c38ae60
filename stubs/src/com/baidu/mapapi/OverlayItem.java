// Stand-in for the Baidu map SDK's OverlayItem: one marker of an ItemizedOverlay (point, title,
// snippet).
package com.baidu.mapapi;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	static final int ITEM_STATE_PRESSED_MASK = 1;
	static final int ITEM_STATE_SELECTED_MASK = 2;
	static final int ITEM_STATE_FOCUSED_MASK = 4;

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * An item has no marker of its own; null lets the overlay use its default marker.
	 */
	public Drawable getMarker(int stateBitset) {
		return null;
	}

	public static void setState(Drawable drawable, int stateBitset) {
		int[] states = new int[3];
		int n = 0;
		if ((stateBitset & ITEM_STATE_PRESSED_MASK) != 0) {
			states[n++] = android.R.attr.state_pressed;
		}
		if ((stateBitset & ITEM_STATE_SELECTED_MASK) != 0) {
			states[n++] = android.R.attr.state_selected;
		}
		if ((stateBitset & ITEM_STATE_FOCUSED_MASK) != 0) {
			states[n++] = android.R.attr.state_focused;
		}
		int[] stateSet = new int[n];
		System.arraycopy(states, 0, stateSet, 0, n);
		drawable.setState(stateSet);
	}
}
