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

/**
 * Decodes the image file whose local path arrives as content on the handler's thread, then hands
 * the bitmap to the listener.
 */
class ImageDownloadTask implements INetTask {
	
	private final Handler aHandler;
	private final INetManagerDownload aNetManagerDownload;
	private final int width; 
	private final int height; 
	private final String aSavepath;
	
	ImageDownloadTask(Handler aHandler, INetManagerDownload aNetManagerDownload, int width, int height, String aSavepath) {
		this.aHandler = aHandler;
		this.aNetManagerDownload = aNetManagerDownload;
		this.width = width;
		this.height = height;
		this.aSavepath = aSavepath;
	}
	
	public void onEnd(final String content) {
		
		// An empty path reports onError. With a null handler, a non-empty path is dropped without
		// any callback.
		if (StringUtils.isEmpty(content)) {
			aNetManagerDownload.onError();
		}
		else {
			if (aHandler != null) {
				aHandler.post(new Runnable() {
					
					@Override
					public void run() {
						
						try {
							InputStream is = new FileInputStream(content);
							Bitmap bitmap = BitmapFactory.decodeStream(is, null, ImageTools.getBitmapOption());
							is.close();
							// Scales only when both sizes are set (not -1) and width is under 600.
							// OPTIONS_RECYCLE_INPUT recycles the full-size bitmap, so only the
							// thumbnail may be used.
							if (width != -1 && height != -1 && width < 600) {
								bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
							aNetManagerDownload.onEnd("", aSavepath, bitmap);
						} catch (Exception e) {
							e.printStackTrace();
							aNetManagerDownload.onError();
						}
						
					}
				});
			}
		}
		
	}
	
}
