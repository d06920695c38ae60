/*
 * Supplies the ListView for the pull-to-refresh base class: createRefreshableView builds it from
 * this view's attributes, puts an empty header in row 0 and gives it the platform list id.
 */
package cn.talvora.easyanywhere.common.view.pull_refresh_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Pull-to-refresh over a ListView. The ListView takes the XML attributes of this view.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

	/**
	 * This is the only constructor, so the view is always made with an attribute set, as when it
	 * is inflated from XML.
	 */
	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new ListView(context, attrs);
		// Row 0 is an empty header row, as in PullToRefreshListViewEx: the screens read row n as item n - 1.
		lv.addHeaderView(new FrameLayout(context));
		// Set it to this so it can be used in ListActivity/ListFragment
		lv.setId(android.R.id.list);
		return lv;
	}
}
