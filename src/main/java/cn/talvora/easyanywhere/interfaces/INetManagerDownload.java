/*
 * Callback contract for a download: onEnd delivers the task flag, a message and a bitmap; onError
 * reports failure.
 */
package cn.talvora.easyanywhere.interfaces;

import android.graphics.Bitmap;

public interface INetManagerDownload {
	 abstract void onEnd(String aTaskFlag, String aMsg, Bitmap aBitmap);
	 abstract void onError();
}
