/*
 * Makes an AutoCompleteTextView show its drop-down whatever is typed, relying on the adapter's
 * contents instead of its own filtering.
 */
package cn.talvora.easyanywhere.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView whose drop-down shows every entry of the adapter, even for empty text.
 * The callers fill the adapter with the matching entries themselves.
 */
public class MyAutoCompleteTextView extends AutoCompleteTextView {

	public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// The adapter's filter always gets empty text, which an ArrayAdapter answers with every
		// entry.
		super.performFiltering("", keyCode);
	}
}
