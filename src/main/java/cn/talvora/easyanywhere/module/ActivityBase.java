/*
 * Base for the app's ordinary screens. onCreate records the screen with the application object and
 * builds mHandler, so every message ends in the subclass's handleMessage, whether the screen
 * posted it or it came in as a broadcast through BroadcastTalvoRa. onDestroy dismisses the loading
 * dialog and unregisters the receiver before the framework teardown runs. The class also bundles
 * helpers for starting screens, opening the dialer, showing toasts and showing one reusable
 * loading dialog.
 */
package cn.talvora.easyanywhere.module;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.TalvoRaContants;
import cn.talvora.easyanywhere.common.utils.StringUtils;

/**
 * Base of the plain (non map) screens. The net replies arrive as broadcasts and, like the messages
 * a subclass posts itself, reach handleMessage through mHandler. No window feature is requested
 * here: some subclasses set their content view before calling super.onCreate, so the title bar is
 * left to the theme.
 */
public abstract class ActivityBase extends Activity implements TalvoRaContants {

	protected Context mContext = null;
	protected Handler mHandler;
	private BroadcastTalvoRa mBroadcastTalvoRa;
	private Dialog mLoadingDialog;
	private TextView mLoadingText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		ApplicationTalvoRa.getInstance().addActivity(this);
		// The callback hands every message to the abstract handleMessage, and its return value
		// tells the Handler whether the message was consumed.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return ActivityBase.this.handleMessage(msg);
			}
		});
		// The receiver is given mHandler, so its replies run on this screen's main thread. It is
		// registered once here and unregistered once in onDestroy, so the two calls stay paired
		// for each screen.
		mBroadcastTalvoRa = new BroadcastTalvoRa(this, mHandler);
		mBroadcastTalvoRa.register();
	}

	/**
	 * @param msg
	 * @return 返回true: 表示停止该消息的传播; false: 表示接着传播该消息
	 */
	protected abstract boolean handleMessage(Message msg);

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before super.onDestroy so a shown dialog does not outlive its
		// window. Any exception from the dismiss or the unregister is printed and dropped, so
		// super.onDestroy still runs.
		try {
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
			mLoadingDialog = null;
			if (mBroadcastTalvoRa != null) {
				mBroadcastTalvoRa.unRegister();
				mBroadcastTalvoRa = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * 无参跳转
	 */
	protected void startActivity(Class<?> mClass) {
		startActivity(mClass, null, false);
	}

	/**
	 * 有参跳转
	 */
	protected void startActivity(Class<?> mClass, Bundle mBundle) {
		startActivity(mClass, mBundle, false);
	}

	/**
	 * 跳转
	 * 
	 * @param finish
	 *            跳转后当前Aty是否关闭
	 */
	protected void startActivity(Class<?> mClass, Bundle mBundle, boolean finish) {
		Intent mIntent = new Intent(this, mClass);
		if (mBundle != null) {
			mIntent.putExtras(mBundle);
		}
		startActivity(mIntent);
		// finish runs only after the new screen was started, so the new screen is already queued
		// when this one closes.
		if (finish) {
			finish();
		}
	}

	protected void callOut(Context context, String calloutStr) {
		try {
			// The trimmed text passes through StringUtils.str2int before it becomes the tel:
			// number. If starting the dial screen throws, the same number is tried once more with
			// ACTION_CALL, and an exception from that second try reaches the caller.
			Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + StringUtils.str2int(calloutStr.trim())));
			context.startActivity(telIntent);
		} catch (Exception ex) {
			Intent telIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + StringUtils.str2int(calloutStr.trim())));
			context.startActivity(telIntent);
		}
	}

	protected void showToast(String aText) {
		Toast.makeText(this, aText, Toast.LENGTH_SHORT).show();
	}

	protected void showToast(int aResId) {
		Toast.makeText(this, aResId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示等待......, one dialog for each screen, built on first use.
	 */
	public void showLoadingDialog(String mTip) {
		// The dialog is built once per screen and reused. Later calls only change its text, and a
		// call made while it is already showing does not show it a second time.
		if (mLoadingDialog == null) {
			mLoadingDialog = new Dialog(this, R.style.no_frame_dialog);
			mLoadingDialog.setContentView(R.layout.sys_dlg_loading);
			mLoadingText = (TextView) mLoadingDialog.findViewById(R.id.dlg_loading_tv);
			mLoadingDialog.setCanceledOnTouchOutside(false);
		}
		mLoadingText.setText(mTip);
		if (!mLoadingDialog.isShowing()) {
			mLoadingDialog.show();
		}
	}

	/**
	 * 关闭等待......
	 */
	protected void dismissLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}
}
