// Stand-in for the Baidu map SDK's ItemizedOverlay: a layer of markers built by populate() from
// size()/createItem(i); draws each marker at its point and turns a tap on a marker into onTap(index).
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private Drawable mDefaultMarker;
	private List<Item> mItems = new ArrayList<Item>();
	private Item mFocus = null;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds so that the bottom centre of the drawable sits on the point.
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		int h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		return balloon;
	}

	protected final void populate() {
		int n = size();
		List<Item> items = new ArrayList<Item>(n);
		for (int i = 0; i < n; i++) {
			items.add(createItem(i));
		}
		mItems = items;
		if (mFocus != null && !items.contains(mFocus)) {
			mFocus = null;
		}
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	public void setFocus(Item item) {
		mFocus = item;
	}

	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * The topmost item whose marker covers the tapped point gets onTap(index).
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		Point at = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Item item = mItems.get(i);
			Drawable marker = getItemMarker(item, 0);
			mapView.toPixels(item.getPoint(), at);
			Rect bounds = marker.getBounds();
			if (bounds.contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Point at = new Point();
		for (int i = 0; i < mItems.size(); i++) {
			Item item = mItems.get(i);
			Drawable marker = getItemMarker(item, item == mFocus ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0);
			mapView.toPixels(item.getPoint(), at);
			canvas.save();
			canvas.translate(at.x, at.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	private Drawable getItemMarker(Item item, int state) {
		Drawable marker = item.getMarker(state);
		if (marker == null) {
			marker = mDefaultMarker;
			OverlayItem.setState(marker, state);
		}
		return marker;
	}
}
