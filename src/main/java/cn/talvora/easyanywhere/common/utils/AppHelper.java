/*
 * Converts dip to pixels: dip times display density, plus 0.5 so the cast rounds (10 dip at
 * density 1.5 gives 15).
 */
package cn.talvora.easyanywhere.common.utils;

import android.content.Context;

public class AppHelper {

	/** Converts dip to pixels, rounded. */
	public static int dipTopx(Context context, float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}
}
