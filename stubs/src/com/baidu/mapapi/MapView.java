// Stand-in for the Baidu map SDK's MapView: a ViewGroup with no map tiles. It keeps the centre, the
// zoom and the overlays, draws the overlays, places child views given MapView.LayoutParams at their
// point, pans on a drag and passes a tap to the overlays' onTap (topmost first).
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private GeoPoint mCenter = new GeoPoint(39915000, 116404000);
	private int mZoom = 12;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private boolean mBuiltInZoomControls = false;
	private boolean mDrawOverlayWhenZooming = true;

	private int mTouchSlop;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void setBuiltInZoomControls(boolean on) {
		// The flag is only stored and no zoom buttons appear, whereas the real MapView shows its
		// built-in zoom controls when this is on.
		mBuiltInZoomControls = on;
	}

	public void setDrawOverlayWhenZooming(boolean on) {
		mDrawOverlayWhenZooming = on;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	void setCenter(GeoPoint point) {
		mCenter = point;
		requestLayout();
		invalidate();
	}

	int setZoom(int zoomLevel) {
		// Any level is kept as given, whereas the real map limits the zoom to the levels it
		// supports and returns the level it actually set.
		mZoom = zoomLevel;
		requestLayout();
		invalidate();
		return mZoom;
	}

	/**
	 * Microdegrees per pixel: the whole 360 degrees span 256 * 2^zoom pixels, on both axes.
	 */
	private double microDegreesPerPixel() {
		return 360e6 / (256.0 * Math.pow(2, mZoom));
	}

	Point toPixels(GeoPoint point) {
		return toPixels(point, new Point());
	}

	Point toPixels(GeoPoint point, Point out) {
		double scale = microDegreesPerPixel();
		out.x = getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - mCenter.getLongitudeE6()) / scale);
		out.y = getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - mCenter.getLatitudeE6()) / scale);
		return out;
	}

	GeoPoint fromPixels(int x, int y) {
		double scale = microDegreesPerPixel();
		int lat = mCenter.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) * scale);
		int lng = mCenter.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) * scale);
		return new GeoPoint(lat, lng);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop)) {
				mDragging = true;
			}
			if (mDragging) {
				// The map follows the finger: the point under the last position moves to the new one.
				int dx = Math.round(event.getX() - mLastX);
				int dy = Math.round(event.getY() - mLastY);
				setCenter(fromPixels(getWidth() / 2 - dx, getHeight() / 2 - dy));
				mLastX = event.getX();
				mLastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				GeoPoint p = fromPixels(Math.round(event.getX()), Math.round(event.getY()));
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onTap(p, this)) {
						break;
					}
				}
				invalidate();
			}
			mDragging = false;
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (int i = 0; i < mOverlays.size(); i++) {
			mOverlays.get(i).draw(canvas, this, true);
			mOverlays.get(i).draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * A child is placed by its alignment relative to its point, or to the top left corner when it
	 * has no point.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point at = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int alignment = LayoutParams.TOP_LEFT;
			at.set(0, 0);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp instanceof LayoutParams) {
				alignment = ((LayoutParams) lp).alignment;
				if (((LayoutParams) lp).point != null) {
					toPixels(((LayoutParams) lp).point, at);
				}
			}
			int x = at.x;
			int y = at.y;
			switch (alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				x -= w / 2;
				break;
			case Gravity.RIGHT:
				x -= w;
				break;
			}
			switch (alignment & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				y -= h / 2;
				break;
			case Gravity.BOTTOM:
				y -= h;
				break;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
