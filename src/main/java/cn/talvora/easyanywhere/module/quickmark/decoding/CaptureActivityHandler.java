/*
 * Drives one scan session on the thread that builds it. The constructor starts a decode thread and
 * the preview, then asks the camera for a frame that is delivered straight to the decode thread's
 * handler. Each frame is decoded there and answered with decode_succeeded or decode_failed; on a
 * failure the next frame is requested, and focus requests repeat while the state is PREVIEW. Once
 * a result arrives the state leaves PREVIEW, so no new frames or focus cycles are asked for.
 * quitSynchronously stops the camera and ends the thread before removing leftover messages.
 */
package cn.talvora.easyanywhere.module.quickmark.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.module.quickmark.CaptureActivity;
import cn.talvora.easyanywhere.module.quickmark.camera.CameraManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the scan of CaptureActivity: asks the camera for one preview frame at a time, decodes it on
 * a thread of its own and, once a code is read, gives the Result to the activity's handleDecode.
 */
public final class CaptureActivityHandler extends Handler {

	/**
	 * PREVIEW keeps the frame and focus loops going, while SUCCESS and DONE both stop them.
	 */
	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	private State state;

	/**
	 * @param decodeFormats
	 *            formats looked for, null for QR codes
	 * @param characterSet
	 *            text encoding of the codes, null to let the reader guess
	 */
	public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// A null or empty format list falls back to QR codes only.
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		} else {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		decodeThread = new DecodeThread(this, hints);
		decodeThread.start();
		// The preview must be running before restartPreviewAndDecode, because CameraManager
		// ignores frame and focus requests while it is not previewing.
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.auto_focus:
			if (state == State.PREVIEW) {
				// Each focus reply arms the next focus cycle, so focusing repeats about every
				// AUTO_FOCUS_INTERVAL_MS for as long as the scan stays in PREVIEW.
				CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			}
			break;
		case R.id.decode_succeeded:
			state = State.SUCCESS;
			// The result is handed over on this handler's thread, with null as the second
			// argument.
			activity.handleDecode((Result) message.obj, null);
			break;
		case R.id.decode_failed:
			// Not found in this frame: try the next one.
			if (state == State.PREVIEW) {
				// The frame goes straight to the decode thread's handler, so frames never pass
				// through this handler.
				CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			}
			break;
		}
	}

	/**
	 * Stops the preview and the decode thread, and waits for the thread to end.
	 */
	public void quitSynchronously() {
		// DONE is set first so that any frame or focus reply still in flight ends its loop instead
		// of asking again.
		state = State.DONE;
		CameraManager.get().stopPreview();
		Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// the thread is ending anyway
		}
		// Replies posted before the thread ended are dropped, so none of them reaches the activity
		// after quitting.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.auto_focus);
	}

	private void restartPreviewAndDecode() {
		state = State.PREVIEW;
		// getHandler blocks until the decode thread has created its handler, so this request can
		// come right after the thread starts.
		CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
		CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
		activity.drawViewfinder();
	}

	/**
	 * The decode thread: its handler takes the frames (R.id.decode) and answers the capture
	 * handler with R.id.decode_succeeded or R.id.decode_failed.
	 */
	private static final class DecodeThread extends Thread {
		private final Handler captureHandler;
		private final MultiFormatReader reader = new MultiFormatReader();
		/**
		 * The latch opens once run has built the handler, and getHandler waits on it.
		 */
		private final CountDownLatch handlerReady = new CountDownLatch(1);
		private Handler handler;

		DecodeThread(Handler captureHandler, Map<DecodeHintType, Object> hints) {
			this.captureHandler = captureHandler;
			reader.setHints(hints);
		}

		Handler getHandler() {
			try {
				// Every caller waits here until run has set the handler.
				handlerReady.await();
			} catch (InterruptedException e) {
				// the handler is set before the latch opens
			}
			return handler;
		}

		@Override
		public void run() {
			// The thread gets its own Looper, so frames are decoded off the caller's thread, one
			// at a time in the order they arrive.
			Looper.prepare();
			handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					if (message.what == R.id.decode) {
						decode((byte[]) message.obj, message.arg1, message.arg2);
					} else if (message.what == R.id.quit) {
						// Quitting the Looper ends the loop so run returns, which lets join in
						// quitSynchronously return.
						Looper.myLooper().quit();
					}
				}
			};
			handlerReady.countDown();
			Looper.loop();
		}

		private void decode(byte[] data, int width, int height) {
			Result rawResult = null;
			try {
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(CameraManager.get().buildLuminanceSource(data, width, height)));
				rawResult = reader.decodeWithState(bitmap);
			} catch (ReaderException re) {
				// no code in this frame
			} finally {
				// The reader is reset after every frame, found or not, which clears its state for
				// the next frame.
				reader.reset();
			}
			if (rawResult != null) {
				Message.obtain(captureHandler, R.id.decode_succeeded, rawResult).sendToTarget();
			} else {
				Message.obtain(captureHandler, R.id.decode_failed).sendToTarget();
			}
		}
	}
}
