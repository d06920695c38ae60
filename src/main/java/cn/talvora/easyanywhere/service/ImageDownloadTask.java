/*
 * Turns a finished download into a Bitmap for an INetManagerDownload listener. The network layer
 * calls onEnd with the local file path of the downloaded image. An empty path is reported as an
 * error at once. Otherwise the file is decoded, optionally cut to a thumbnail, and handed to the
 * listener on the Handler's thread.
 */
package cn.talvora.easyanywhere.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;

import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.common.utils.http.INetTask;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;

import java.io.FileInputStream;
import java.io.InputStream;

class ImageDownloadTask implements INetTask {
	
	/**
	 * Decoding and the listener callback run on this handler's thread; with a null handler a
	 * non-empty result is dropped and nothing is called.
	 */
	private final Handler mHandler;
	private final INetManagerDownload mNetManagerDownload;
	private final int width; 
	private final int height; 
	private final String mSavepath;
	
	ImageDownloadTask(Handler aHandler, INetManagerDownload aNetManagerDownload, int width, int height, String aSavepath) {
		mHandler = aHandler;
		mNetManagerDownload = aNetManagerDownload;
		this.width = width;
		this.height = height;
		mSavepath = aSavepath;
	}
	
	public void onEnd(final String content) {
		
		if (StringUtils.isEmpty(content)) {
			mNetManagerDownload.onError();
		}
		else {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
						try {
							InputStream is = new FileInputStream(content);
							Bitmap bitmap = BitmapFactory.decodeStream(is, null, ImageTools.getBitmapOption());
							is.close();
							// Resizes only when both sizes were given (neither is -1) and width is
							// below 600; extractThumbnail center-crops and recycles the decoded
							// original.
							if (width != -1 && height != -1 && width < 600) {
								bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
							// The listener gets an empty string first, then the save path given to
							// the constructor; any exception before this turns into onError
							// instead.
							mNetManagerDownload.onEnd("", mSavepath, bitmap);
						} catch (Exception e) {
							e.printStackTrace();
							mNetManagerDownload.onError();
						}
						
					}
				});
			}
		}
		
	}
	
}
