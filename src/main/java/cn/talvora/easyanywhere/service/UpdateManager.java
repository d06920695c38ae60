/*
 * Offers an app update and carries it out. setVersionInfo must be called before Run, which reads
 * the stored type. Type 0 ends with at most a toast, type 1 shows a dismissable dialog, and type 2
 * shows a non-cancelable one whose other button closes all activities. Choosing update calls
 * download, which checks the SD card, shows a progress dialog and fetches the package on a new
 * thread. The result is posted back through mHandler, where install hands the file to the system
 * package installer.
 */
package cn.talvora.easyanywhere.service;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.common.utils.http.HttpUtils;

import java.io.File;

/**
 * 软件更新：提示新版本(可选或强制)，下载安装包到SD卡 talvora.cn/temp/ 后交给系统安装
 */
public class UpdateManager {

	private static final String TAG = "UpdateManager";

	private Context mContext;
	/**
	 * Bound to the looper of the thread that builds this object, so the download result runs
	 * there; construct it on the main thread.
	 */
	private Handler mHandler = new Handler();

	/** 0：无需更新 1：可选更新 2：强制更新 */
	private int mUpdateType;
	private String mCurVersionName;
	private String mNewVersionName;
	private String mAppDownUrl;

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void setVersionInfo(int updateType, String curVersionName, String newVersionName, String appDownUrl) {
		mUpdateType = updateType;
		mCurVersionName = curVersionName;
		mNewVersionName = newVersionName;
		mAppDownUrl = appDownUrl;
	}

	/**
	 * @param isAutoUpdate 自动检查时已是最新版本则不提示
	 */
	public void Run(boolean isAutoUpdate) {
		// For example, a manual check (isAutoUpdate false) with type 0 shows the latest-version
		// toast, while an automatic one stays silent.
		if (mUpdateType == 0) {
			if (!isAutoUpdate) {
				Toast.makeText(mContext, "当前已是最新版本", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		String message = "当前版本：" + mCurVersionName + "\n最新版本：" + mNewVersionName;
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				download();
			}
		});
		// The message is set only after this branch because a forced update appends a line to it.
		if (mUpdateType == 2) {
			message += "\n当前版本已不能使用，请更新";
			builder.setCancelable(false);
			builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ApplicationTalvoRa.getInstance().closeActivities();
				}
			});
		} else {
			builder.setNegativeButton("以后再说", null);
		}
		builder.setMessage(message);
		builder.show();
	}

	private void download() {
		// getInstance reads the storage state (isAvailable is false until it has run)
		final String apkPath = SDTool.getInstance().getSdFullPath("talvora.cn/temp/talvora_" + mNewVersionName + ".apk");
		if (!SDTool.isAvailable()) {
			Toast.makeText(mContext, "SD卡不可用，无法下载", Toast.LENGTH_SHORT).show();
			return;
		}
		final ProgressDialog progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage("正在下载新版本...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays false when downLoadNew throws, so any exception ends in the failure toast.
				boolean ok = false;
				try {
					ok = HttpUtils.downLoadNew(NetManager.getUrl(mAppDownUrl), apkPath);
				} catch (Exception e) {
					LogControl.e(TAG, "download " + mAppDownUrl + " : " + e);
				}
				final boolean success = ok;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						if (success) {
							install(apkPath);
						} else {
							Toast.makeText(mContext, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	private void install(String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		// Needed when mContext is not an Activity, since starting an activity from another kind of
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
