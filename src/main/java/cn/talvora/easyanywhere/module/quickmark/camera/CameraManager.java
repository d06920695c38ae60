/*
 * Owns the one camera session used for QR scanning. init builds the single instance from the
 * screen size, and openDriver opens the camera and picks a preview size. startPreview and
 * stopPreview bracket the scanning. requestPreviewFrame and requestAutoFocus each arm a one-time
 * callback that answers a given Handler with a given message code. The framing rect is computed
 * once in screen pixels and scaled into preview-frame coordinates for decoding, with the axes
 * swapped in portrait. Calls run init, get, openDriver, startPreview, the requests, stopPreview
 * and closeDriver.
 */
package cn.talvora.easyanywhere.module.quickmark.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * 二维码扫描的摄像头: opens the camera, shows its preview on the scan surface, hands single preview
 * frames to the decoder and keeps the camera focusing. The framing rect is in screen pixels; in a
 * portrait screen the preview (which the sensor gives in landscape) is turned by 90 degrees, and
 * the rect is mapped back onto the sensor frame for decoding.
 */
public final class CameraManager {

	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	/**
	 * Process-wide instance. get returns null until init has run, and only the context from the
	 * first init is used.
	 */
	private static CameraManager cameraManager;

	private final Point screenResolution;
	private final boolean portrait;
	private Camera camera;
	private Point previewSize;
	private Rect framingRect;
	private boolean previewing;
	private boolean useAutoFocus;

	private Handler previewHandler;
	private int previewMessage;
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	/**
	 * Gives the next preview frame (NV21 bytes, width, height) to the handler that asked for it.
	 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (previewHandler != null) {
				// The handler is cleared after one frame, so each request yields at most one
				// message. The width and height sent are the preview size chosen in openDriver.
				previewHandler.obtainMessage(previewMessage, previewSize.x, previewSize.y, data).sendToTarget();
				previewHandler = null;
			}
		}
	};

	/**
	 * Tells the handler, after a pause, that the focus ran so it may ask again.
	 */
	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			if (autoFocusHandler != null) {
				// The callback runs once for each autoFocus call. Delaying the reply by
				// AUTO_FOCUS_INTERVAL_MS paces the focus loop, because the receiver asks again on
				// each reply.
				autoFocusHandler.sendMessageDelayed(autoFocusHandler.obtainMessage(autoFocusMessage, success), AUTO_FOCUS_INTERVAL_MS);
				autoFocusHandler = null;
			}
		}
	};

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		screenResolution = new Point();
		manager.getDefaultDisplay().getSize(screenResolution);
		// Orientation is fixed here from the display size at init, and a square screen counts as
		// landscape.
		portrait = screenResolution.x < screenResolution.y;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		// A second openDriver while a camera is open does nothing, so it keeps the first surface
		// and preview size.
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
			Camera.Parameters parameters = camera.getParameters();
			// The preview size nearest to the screen, both taken the way the sensor lies.
			int wantX = portrait ? screenResolution.y : screenResolution.x;
			int wantY = portrait ? screenResolution.x : screenResolution.y;
			Camera.Size best = parameters.getPreviewSize();
			// The search starts from the current preview size and keeps it unless a supported size
			// is strictly closer. Distance is the sum of the width and height differences. For a
			// wanted 1920x1080, a 1280x720 size scores 640 + 360 = 1000 and a 1920x1080 size
			// scores 0.
			int bestDiff = Math.abs(best.width - wantX) + Math.abs(best.height - wantY);
			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				int diff = Math.abs(size.width - wantX) + Math.abs(size.height - wantY);
				if (diff < bestDiff) {
					best = size;
					bestDiff = diff;
				}
			}
			parameters.setPreviewSize(best.width, best.height);
			camera.setParameters(parameters);
			previewSize = new Point(best.width, best.height);
			String focusMode = parameters.getFocusMode();
			// Only these two focus modes take autoFocus calls, so requestAutoFocus does nothing
			// under any other mode.
			useAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
					|| Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
			if (portrait) {
				// This turns only the shown preview. The frames handed to the decoder stay in the
				// sensor's landscape layout, which is why getFramingRectInPreview maps the rect
				// back.
				camera.setDisplayOrientation(90);
			}
		}
	}

	public void closeDriver() {
		if (camera != null) {
			// previewing is reset together with the release, so startPreview runs again on the
			// next camera that openDriver opens.
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// The one-shot callback is removed before stopping, so no frame arrives after the
			// stop. Clearing both handlers drops any reply that is still armed.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			autoFocusHandler = null;
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to handler as message what (obj = data, arg1 = width, arg2 =
	 * height).
	 */
	public void requestPreviewFrame(Handler handler, int what) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = what;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	public void requestAutoFocus(Handler handler, int what) {
		if (camera != null && previewing && useAutoFocus) {
			autoFocusHandler = handler;
			autoFocusMessage = what;
			camera.autoFocus(autoFocusCallback);
		}
	}

	/**
	 * 扫描框: a centred square, five eighths of the shorter screen side, in screen pixels.
	 */
	public Rect getFramingRect() {
		if (framingRect == null) {
			// Example: on a 1080x1920 screen the side is 1080*5/8 = 675, the left edge is
			// (1080-675)/2 = 202 and the top edge is (1920-675)/2 = 622, giving (202, 622, 877,
			// 1297). The rect is cached, so it keeps the screen size measured at init.
			int side = Math.min(screenResolution.x, screenResolution.y) * 5 / 8;
			int left = (screenResolution.x - side) / 2;
			int top = (screenResolution.y - side) / 2;
			framingRect = new Rect(left, top, left + side, top + side);
		}
		return framingRect;
	}

	/**
	 * The framing rect in the coordinates of the preview frame.
	 */
	private Rect getFramingRectInPreview() {
		Rect rect = getFramingRect();
		if (portrait) {
			// In portrait the screen's y axis runs along the preview's x axis, so top and bottom
			// become left and right. With the rect above and a 1920x1080 preview, left =
			// 622*1920/1920 = 622 and top = 202*1080/1080 = 202, giving (622, 202, 1297, 877).
			// Integer division rounds each edge down.
			return new Rect(rect.top * previewSize.x / screenResolution.y, rect.left * previewSize.y / screenResolution.x,
					rect.bottom * previewSize.x / screenResolution.y, rect.right * previewSize.y / screenResolution.x);
		}
		return new Rect(rect.left * previewSize.x / screenResolution.x, rect.top * previewSize.y / screenResolution.y,
				rect.right * previewSize.x / screenResolution.x, rect.bottom * previewSize.y / screenResolution.y);
	}

	/**
	 * The part of a preview frame inside the framing rect, for the decoder.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview();
		// The crop must lie inside the frame, so the width and height passed in must match
		// previewSize. The last argument, false, leaves the image unmirrored.
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
	}
}
