package cn.talvora.easyanywhere.common.view.pull_refresh_views;

import android.view.View;

/**
 * Implemented by the lists inside the pull-to-refresh views, so that an empty view set on the
 * list is placed by the wrapper, while the wrapper can still hand it to the list itself.
 */
public interface EmptyViewMethodAccessor {

	/** Called by users of the list: passes the empty view on to the wrapper. */
	public void setEmptyView(View emptyView);

	/** Called by the wrapper: the list's own setEmptyView. */
	public void setEmptyViewInternal(View emptyView);
}
