/*
 * A GridView measured with an AT_MOST height so large that it lays out every row at full height.
 */
package cn.talvora.easyanywhere.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView for use inside a ScrollView: it takes the full height of its rows and does not scroll.
 */
public class GridViewEx extends GridView {

	public GridViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is small enough to fit in the 30 bits a measure spec keeps for
		// the size.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
