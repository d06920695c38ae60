/*
 * A Dialog styled by R.style.no_frame_dialog that is cancelled when the user touches outside it.
 */
package cn.talvora.easyanywhere.common.view;

import android.app.Dialog;
import android.content.Context;

import cn.talvora.easyanywhere.R;

/**
 * Dialog without title or frame; a touch outside closes it.
 */
public class DialogEx extends Dialog {

	public DialogEx(Context context) {
		super(context, R.style.no_frame_dialog);
		setCanceledOnTouchOutside(true);
	}
}
