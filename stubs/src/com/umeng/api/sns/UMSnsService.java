// Stand-in for the old Umeng SNS SDK's UMSnsService. Nothing is posted: each share is recorded in
// sSent (static, for tests to read) and the listener is told UPDATED for that platform.
package com.umeng.api.sns;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UMSnsService {

	public enum SHARE_TO {
		SINA, TENC, RENR
	}

	public enum RETURN_STATUS {
		UPDATED, REPEATED, NETWORK_UNAVAILABLE, SEND_TIME_EXTENDS_LIMIT
	}

	public interface DataSendCallbackListener {

		void onDataSendFinished(RETURN_STATUS returnStatus, SHARE_TO userPlatform);

		void onDataSendFailedWithException(UMSNSException exception, SHARE_TO userPlatform);
	}

	/** One recorded share: the platform and the text. */
	public static class Sent {
		public final SHARE_TO platform;
		public final String status;

		Sent(SHARE_TO platform, String status) {
			this.platform = platform;
			this.status = status;
		}
	}

	public static final List<Sent> sSent = Collections.synchronizedList(new ArrayList<Sent>());

	public static void shareToSina(Context context, String status, DataSendCallbackListener listener) {
		share(SHARE_TO.SINA, status, listener);
	}

	public static void shareToTenc(Context context, String status, DataSendCallbackListener listener) {
		share(SHARE_TO.TENC, status, listener);
	}

	public static void shareToRenr(Context context, String status, DataSendCallbackListener listener) {
		share(SHARE_TO.RENR, status, listener);
	}

	private static void share(SHARE_TO platform, String status, DataSendCallbackListener listener) {
		sSent.add(new Sent(platform, status));
		// Never reports REPEATED, NETWORK_UNAVAILABLE, SEND_TIME_EXTENDS_LIMIT or an exception,
		// which the Umeng SDK gives when its network post fails or is refused.
		listener.onDataSendFinished(RETURN_STATUS.UPDATED, platform);
	}
}
