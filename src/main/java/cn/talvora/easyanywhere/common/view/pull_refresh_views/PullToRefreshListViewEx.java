/*
 * Wraps an ExpandableListView in the pull-to-refresh base and, depending on the mode, adds a
 * second LoadingLayout inside the list as a header, a footer or both. When refreshing starts, the
 * base view's own layout is hidden and the in-list copy is shown, so the indicator scrolls with
 * the rows; resetHeader swaps them back. The label setters keep both copies showing the same text.
 */
package cn.talvora.easyanywhere.common.view.pull_refresh_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

public class PullToRefreshListViewEx extends PullToRefreshAdapterViewBase<ExpandableListView> {

	/**
	 * Each stays null unless the mode seen by createRefreshableView includes its direction, which
	 * is why the label setters check for null.
	 */
	private LoadingLayout headerLoadingView;
	private LoadingLayout footerLoadingView;
	/**
	 * Given to each LoadingLayout when it is built; calling setPullToRefreshConfig afterwards does
	 * not reach layouts already created.
	 */
	private IPullToRefreshConfig iPullToRefreshConfig;
	
	public PullToRefreshListViewEx(Context context) {
		super(context);
		setDisableScrollingWhileRefreshing(false);
	}

	public PullToRefreshListViewEx(Context context, int mode) {
		super(context, mode);
		setDisableScrollingWhileRefreshing(false);
	}

	public PullToRefreshListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDisableScrollingWhileRefreshing(false);
	}

	@Override
	public void init() {
		super.init();
	}
	
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// The cast holds because createRefreshableView always builds an InternalListView, whose
		// override of getContextMenuInfo is public.
		return ((InternalListView) getRefreshableView()).getContextMenuInfo();
	}

	/**
	 * Sets the base label, then the in-list header and footer copies, so every layout shows the
	 * same text.
	 */
	public void setReleaseLabel(String releaseLabel) {
		super.setReleaseLabel(releaseLabel);

		if (null != headerLoadingView) {
			headerLoadingView.setReleaseLabel(releaseLabel);
		}

		if (null != footerLoadingView) {
			footerLoadingView.setReleaseLabel(releaseLabel);
		}
	}

	public void setPullLabel(String pullLabel) {
		super.setPullLabel(pullLabel);

		if (null != headerLoadingView) {
			headerLoadingView.setPullLabel(pullLabel);
		}

		if (null != footerLoadingView) {
			footerLoadingView.setPullLabel(pullLabel);
		}
	}

	public void setRefreshingLabel(String refreshingLabel) {
		super.setRefreshingLabel(refreshingLabel);

		if (null != headerLoadingView) {
			headerLoadingView.setRefreshingLabel(refreshingLabel);
		}

		if (null != footerLoadingView) {
			footerLoadingView.setRefreshingLabel(refreshingLabel);
		}
	}

	@Override
	protected final ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
		ExpandableListView lv = new InternalListView(context, attrs);

		// mode: 1 = pull from start, 2 = pull from end, 3 = both
		int mode = getMode();
		if (mode == MODE_PULL_DOWN_TO_REFRESH || mode == MODE_BOTH) {
			// The FrameLayout stays in the list and only the inner layout's visibility changes; it
			// starts GONE until a refresh shows it.
			FrameLayout frame = new FrameLayout(context);
			headerLoadingView = new LoadingLayout(context, iPullToRefreshConfig);
			frame.addView(headerLoadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			headerLoadingView.setVisibility(View.GONE);
			lv.addHeaderView(frame);
		}
		if (mode == MODE_PULL_UP_TO_REFRESH || mode == MODE_BOTH) {
			FrameLayout frame = new FrameLayout(context);
			footerLoadingView = new LoadingLayout(context, iPullToRefreshConfig);
			frame.addView(footerLoadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			footerLoadingView.setVisibility(View.GONE);
			lv.addFooterView(frame);
		}
		// Set it to this so it can be used in ListActivity/ListFragment
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected void setRefreshingInternal(boolean doScroll) {
		// Passing false stops the base from scrolling; this method does its own scrolling after
		// choosing which layouts to swap.
		super.setRefreshingInternal(false);

		final LoadingLayout originalLoadingLayout;
		final LoadingLayout listViewLoadingLayout;
		final int selection;
		final int scrollToY;

		switch (getCurrentMode()) {
			case MODE_PULL_UP_TO_REFRESH:
				originalLoadingLayout = getFooterLayout();
				listViewLoadingLayout = footerLoadingView;
				// Pull-up selects the last position and lowers the header scroll by one header
				// height, e.g. scrollY 150 with height 100 gives 50; pull-down adds it instead,
				// e.g. -150 gives -50.
				selection = refreshableView.getCount() - 1;
				scrollToY = getScrollY() - getHeaderHeight();
				break;
			default:
				originalLoadingLayout = getHeaderLayout();
				listViewLoadingLayout = headerLoadingView;
				// headerLoadingView exists only when the mode includes pull-down; it takes the
				// last refresh time from the base header layout.
				headerLoadingView.setRefreshTime(originalLoadingLayout.getLastRefreshTime());
				selection = 0;
				scrollToY = getScrollY() + getHeaderHeight();
				break;
		}

		if (doScroll) {
			setHeaderScroll(scrollToY);
		}

		// Finally update the LoadingLayouts
		originalLoadingLayout.setVisibility(View.INVISIBLE);
		listViewLoadingLayout.setVisibility(View.VISIBLE);
		listViewLoadingLayout.refreshing();

		// Move to the selection and smooth scroll back to the top
		if (doScroll) {
			// Jumps to the first or last position so the in-list layout is on screen, then
			// animates the header scroll back to 0.
			refreshableView.setSelection(selection);
			smoothScrollTo(0);
		}
	}

	@Override
	protected void resetHeader() {
		int scrollToHeight = getHeaderHeight();
		final LoadingLayout originalLoadingLayout;
		final LoadingLayout listViewLoadingLayout;
		final boolean doScroll;
		// Pull-down scrolls to minus the header height and pull-up to plus it, e.g. -100 or 100
		// for a height of 100, but only when the list sits at that edge.
		switch (getCurrentMode()) {
			case MODE_PULL_UP_TO_REFRESH:
				originalLoadingLayout = getFooterLayout();
				listViewLoadingLayout = footerLoadingView;
				doScroll = isReadyForPullUp();
				break;
			default:
				originalLoadingLayout = getHeaderLayout();
				listViewLoadingLayout = headerLoadingView;
				scrollToHeight *= -1;
				doScroll = isReadyForPullDown();
				break;
		}
		// Show the original Loading Layout and hide the ListView one
		originalLoadingLayout.setVisibility(View.VISIBLE);
		if (doScroll) {
			setHeaderScroll(scrollToHeight);
		}
		// The in-list layout is hidden before the base reset runs, leaving only the base view's
		// layout visible.
		listViewLoadingLayout.setVisibility(View.GONE);
		super.resetHeader();
	}

	public void setPullToRefreshConfig(IPullToRefreshConfig iPullToRefreshConfig) {
		this.iPullToRefreshConfig = iPullToRefreshConfig;
	}

	@Override
	protected IPullToRefreshConfig getPullToRefreshConfig() {
		return iPullToRefreshConfig;
	}

	/**
	 * <p>
	 * Simple Listview which implements {@link cn.talvora.easyanywhere.common.view.pull_refresh_views.EmptyViewMethodAccessor}
	 * so that the empty View works 100%.
	 * </p> 
	 *
	 */
	class InternalListView extends ExpandableListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Empty-view requests on the inner list are routed to the outer view's setEmptyView;
		 * setEmptyViewInternal is the path that reaches ExpandableListView's own method.
		 */
		public void setEmptyView(View emptyView) {
			PullToRefreshListViewEx.this.setEmptyView(emptyView);
		}

		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}

		@Override
		public ContextMenu.ContextMenuInfo getContextMenuInfo() {
			return super.getContextMenuInfo();
		}
	}

}
