/*
 * Bitmap helpers: decode options, releasing images from views, and a grey copy. recycleImage only
 * detaches, leaving the bitmap usable by other holders, while recycleBackground recycles it, so it
 * must not be used on a background that another view or cache still draws.
 */
package cn.talvora.easyanywhere.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ImageTools {

	/** Decode options for downloaded images: full colour with alpha, as PNG logos need it. */
	public static BitmapFactory.Options getBitmapOption() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_8888 keeps alpha at 4 bytes per pixel.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return options;
	}

	/**
	 * Detaches the image from the view so it can be collected. Images set from resources share
	 * their bitmap with the resource cache, so they are released, not recycled.
	 */
	public static void recycleImage(ImageView imageView) {
		if (imageView == null) {
			return;
		}
		Drawable drawable = imageView.getDrawable();
		imageView.setImageDrawable(null);
		if (drawable != null) {
			// Clearing the callback drops the drawable's reference back to the view.
			drawable.setCallback(null);
		}
	}

	/** Removes a bitmap background set in code and recycles its bitmap. */
	public static void recycleBackground(View view) {
		if (view == null) {
			return;
		}
		Drawable drawable = view.getBackground();
		view.setBackgroundDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			drawable.setCallback(null);
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			// A bitmap already recycled elsewhere is left alone.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	/** Returns a grey copy of the bitmap; recycles the source when recycleSource is set. */
	public static Bitmap toGrayscale(Bitmap source, boolean recycleSource) {
		// The copy keeps the source size and belongs to the caller.
		Bitmap gray = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(gray);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 makes the colour filter map every pixel to grey while keeping alpha.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(source, 0, 0, paint);
		// The source must not be drawn or read after it is recycled here.
		if (recycleSource && source != gray) {
			source.recycle();
		}
		return gray;
	}
}
