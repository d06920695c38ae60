/*
 * Forwards app broadcasts to a caller-supplied Handler: each broadcast whose int RECEIVE_FLAG
 * extra is set becomes a message, with the flag as what and the extras as its data. The given
 * activity registers it, and only broadcasts with the action that are sent under the named
 * permission arrive. register must precede unRegister, because unregistering a receiver that is
 * not registered throws.
 */
package cn.talvora.easyanywhere.module;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import cn.talvora.easyanywhere.common.TalvoRaContants;

public class BroadcastTalvoRa extends BroadcastReceiver implements TalvoRaContants {
	private Activity mActivity;
	private Handler mHandler;

	public BroadcastTalvoRa(Activity activity, Handler aHandler) {
		mActivity = activity;
		mHandler = aHandler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			// A missing flag reads as -1, and such broadcasts are ignored.
			int lFlag = intent.getIntExtra("RECEIVE_FLAG", -1);
			if (lFlag != -1) {
				Message msg = mHandler.obtainMessage();
				msg.what = lFlag;
				msg.setData(intent.getExtras());
				msg.sendToTarget();
			}
		}
	}

	public void register() {
		IntentFilter filter = new IntentFilter("cn.talvora.easyanywhere.broadcast_action");
		mActivity.registerReceiver(this, filter, "cn.talvora.easyanywhere.broadcast_permission", null);
	}

	public void unRegister() {
		mActivity.unregisterReceiver(this);
	}
}
