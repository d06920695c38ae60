/*
 * Reads screen size and converts dip to pixels from a Context's display metrics; the instance
 * methods only pass the Context given to the constructor on to the static ones.
 */
package cn.talvora.easyanywhere.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and dip conversion, statically or through an instance bound to a Context.
 */
public class DensityTool {
	private Context mContext;

	public DensityTool(Context context) {
		mContext = context;
	}

	public int getScreenWidth() {
		return getScreenWidth(mContext);
	}

	public int getScreenHeight() {
		return getScreenHeight(mContext);
	}

	public static int dip2px(Context context, float dip) {
		return (int) (dip * metrics(context).density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		// Taken from the current display metrics, so width and height swap with orientation.
		return metrics(context).widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return metrics(context).heightPixels;
	}

	private static DisplayMetrics metrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
