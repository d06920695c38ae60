/*
 * Finishes the given activity once the delay passes without an onActivity call; the constructor
 * starts the timer and shutdown cancels it.
 */
package cn.talvora.easyanywhere.module.quickmark.decoding;

import android.app.Activity;
import android.os.Handler;

/**
 * Closes the scan screen when nothing has happened on it for five minutes.
 */
public final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Activity activity;
	private final Handler handler = new Handler();
	private final Runnable finishRunnable = new Runnable() {
		public void run() {
			activity.finish();
		}
	};

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		onActivity();
	}

	/**
	 * Starts the delay again.
	 */
	public void onActivity() {
		// Removing before posting keeps only one finish pending, so each call restarts the full
		// delay.
		handler.removeCallbacks(finishRunnable);
		handler.postDelayed(finishRunnable, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		handler.removeCallbacks(finishRunnable);
	}
}
