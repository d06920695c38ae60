/*
 * Holds the bitmap, the ImageView that shows it, its local path and its list position. Each setter
 * only stores its argument, so the code that fills an item must keep the four fields consistent.
 */
package cn.talvora.easyanywhere.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 列表图片缓存项：图片、显示它的ImageView、本地路径和在列表中的位置
 */
public class BitmapItemEx {

	private Bitmap bitmap;
	private ImageView imageView;
	private String bitmapPath;
	/**
	 * Stored as given; no range is checked.
	 */
	private int position;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public String getBitmapPath() {
		return bitmapPath;
	}

	public void setBitmapPath(String bitmapPath) {
		this.bitmapPath = bitmapPath;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
