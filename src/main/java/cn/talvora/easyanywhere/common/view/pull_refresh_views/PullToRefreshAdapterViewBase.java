/*
 * Adds list behaviour to PullToRefreshBase: the base class asks isReadyForPullDown and
 * isReadyForPullUp before starting a drag, and these answer from the list's visible rows.
 * addRefreshableView wraps the list in a frame, which setEmptyView uses to lay the empty view over
 * the list, so init must run first.
 */
package cn.talvora.easyanywhere.common.view.pull_refresh_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Pull-to-refresh over a list: ready to pull down when the first row is fully shown, ready to pull
 * up when the last one is. The list sits in a frame that also holds its empty view.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	private FrameLayout refreshableViewHolder;
	private View emptyView;

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
	}

	public PullToRefreshAdapterViewBase(Context context, int mode) {
		super(context, mode);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void addRefreshableView(Context context, T refreshableView) {
		refreshableViewHolder = new FrameLayout(context);
		refreshableViewHolder.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Height 0 with weight 1 lets the frame fill the space the loading layouts leave.
		addView(refreshableViewHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	/** Shows emptyView in place of the list while the list has no rows. */
	public void setEmptyView(View newEmptyView) {
		if (emptyView != null) {
			refreshableViewHolder.removeView(emptyView);
		}
		if (newEmptyView != null) {
			// A view can have only one parent, so it is taken from its old one before being added.
			ViewParent parent = newEmptyView.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(newEmptyView);
			}
			refreshableViewHolder.addView(newEmptyView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// A list implementing EmptyViewMethodAccessor gets the view through setEmptyViewInternal,
		// since the interface reserves its setEmptyView for handing the view to the wrapper; other
		// lists use AdapterView.setEmptyView, which shows it while the adapter is empty.
		if (refreshableView instanceof EmptyViewMethodAccessor) {
			((EmptyViewMethodAccessor) refreshableView).setEmptyViewInternal(newEmptyView);
		} else {
			refreshableView.setEmptyView(newEmptyView);
		}
		emptyView = newEmptyView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		// An empty list is always ready, so an empty screen can still be pulled.
		if (refreshableView.getCount() == 0) {
			return true;
		}
		if (refreshableView.getFirstVisiblePosition() == 0) {
			View first = refreshableView.getChildAt(0);
			if (first != null) {
				// The first row counts as fully shown when its top is not above the list's top
				// padding.
				return first.getTop() >= refreshableView.getPaddingTop();
			}
		}
		return false;
	}

	@Override
	protected boolean isReadyForPullUp() {
		int count = refreshableView.getCount();
		if (count == 0) {
			return true;
		}
		int lastVisible = refreshableView.getLastVisiblePosition();
		if (lastVisible >= count - 1) {
			// getChildAt counts visible children only, e.g. first visible 5 and last visible 9
			// give child 4.
			View last = refreshableView.getChildAt(lastVisible - refreshableView.getFirstVisiblePosition());
			if (last != null) {
				return last.getBottom() <= refreshableView.getHeight() - refreshableView.getPaddingBottom();
			}
		}
		return false;
	}
}
