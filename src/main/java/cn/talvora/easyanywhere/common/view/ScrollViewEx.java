/*
 * A ScrollView that passes each new vertical scroll position to one listener and can work out how
 * far it can scroll at most.
 */
package cn.talvora.easyanywhere.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position and its largest scroll offset.
 */
public class ScrollViewEx extends ScrollView {

	public interface OnScrollListener {
		void onScroll(int y);
	}

	private OnScrollListener mOnScrollListener;

	public ScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	/** The largest scroll Y: content height less the visible height, at least 0. */
	public int getSize() {
		if (getChildCount() == 0) {
			return 0;
		}
		int visible = getHeight() - getPaddingTop() - getPaddingBottom();
		// e.g. 800 px tall with no padding and a 2000 px child gives 1200; a shorter child gives
		// 0.
		return Math.max(0, getChildAt(0).getHeight() - visible);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollListener != null) {
			// Only the new top is passed on; the old one and the x values are dropped.
			mOnScrollListener.onScroll(t);
		}
	}
}
