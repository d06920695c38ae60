/*
 * Follows the same decode-and-deliver flow as ImageDownloadTask, with two differences. An empty
 * path produces no callback. A failure while reading or decoding is only printed, so the listener
 * hears nothing in either case.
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

class ImageLoadTask implements INetTask {
	
	private final Handler mHandler;
	private final int width; 
	private final int height; 
	private final INetManagerDownload mNetManagerDownload;
	private final String mSavepath;
	
	ImageLoadTask(Handler aHandler, int width, int height, INetManagerDownload aNetManagerDownload, String aSavepath) {
		mHandler = aHandler;
		this.width = width;
		this.height = height;
		mNetManagerDownload = aNetManagerDownload;
		mSavepath = aSavepath;
	}
	
	/**
	 * content is the local path of the image file; it is opened and decoded on the handler's
	 * thread, not on the calling thread.
	 */
	public void onEnd(final String content) {
		
		if (!StringUtils.isEmpty(content)) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
						try {
							InputStream is = new FileInputStream(content);
							Bitmap bitmap = BitmapFactory.decodeStream(is, null, ImageTools.getBitmapOption());
							is.close();
							// A width or height of -1 means the decoded size is kept; a width of
							// 600 or more also skips the thumbnail step.
							if (width != -1 && height != -1 && width < 600) {
								bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
							mNetManagerDownload.onEnd("", mSavepath, bitmap);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
			}
		}
		
	}
	
}
