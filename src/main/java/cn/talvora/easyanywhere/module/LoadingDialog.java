/*
 * Shares one loading dialog, built only for an ActivityMain. getInstance rebuilds it when a
 * different ActivityMain asks and returns the existing instance to other activities. If the first
 * caller was not an ActivityMain, the instance has no dialog, so show and dismiss do nothing and
 * loadingDialogStatus reports false.
 */
package cn.talvora.easyanywhere.module;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import cn.talvora.easyanywhere.R;

public class LoadingDialog {
	private static LoadingDialog instance = null;
	private Activity mActivity;
	private Dialog mDialog;
	private TextView mTextView;

	private LoadingDialog(Activity mActivity) {
		// For any other activity, mDialog stays null.
		if (mActivity instanceof ActivityMain) {
			this.mActivity = mActivity;
			init();
		}
	}

	/**
	 * The first caller's activity is used until another ActivityMain (e.g. the one recreated after a
	 * rotation) asks; other later arguments are ignored.
	 */
	public static LoadingDialog getInstance(Activity mActivity) {
		if (instance == null || (mActivity instanceof ActivityMain && mActivity != instance.mActivity)) {
			instance = new LoadingDialog(mActivity);
		}
		return instance;
	}

	private void init() {
		mDialog = new Dialog(mActivity, R.style.no_frame_dialog);
		mDialog.setContentView(R.layout.sys_dlg_loading);
		mTextView = (TextView) mDialog.findViewById(R.id.dlg_loading_tv);
		mDialog.setCanceledOnTouchOutside(false);
	}

	public void show(String mTip) {
		if (mDialog != null) {
			// The tip is only set while the dialog is hidden, so calling show again while it is
			// showing keeps the old text.
			if (!mDialog.isShowing()) {
				mTextView.setText(mTip);
				mDialog.show();
			}
		}
	}

	public void dismiss() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
	}

	public boolean loadingDialogStatus() {
		// True only when a dialog exists and is showing.
		return (mDialog == null) ? false : (mDialog.isShowing() ? true : false);
	}
}
