/*
 * Checks for a newer app version in two steps. manualUpdate or autoUpdate records which way the
 * check started and asks NetManager for the server's version under a task flag. The caller then
 * passes the returned VersionItem to initUpdate on the same instance. initUpdate compares it with
 * the installed versionCode and hands UpdateManager an update type and whether the check was
 * automatic.
 */
package cn.talvora.easyanywhere.module.more;

import android.content.Context;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.model.VersionItem;
import cn.talvora.easyanywhere.service.NetManager;
import cn.talvora.easyanywhere.service.UpdateManager;

/**
 * 软件更新管理
 * 
 */
public class ClassUpdate {
	private static final String TAG = "Class_Update";
	
	/** Activity上下文对象 **/
	private Context mContext = null;
	/** 自动更新检查标识 **/
	private boolean isAutoUpdate;
	
	/**
	 * Created on the first initUpdate call and reused on later calls.
	 */
	private UpdateManager updateManager;
	
	/**
	 * 构造
	 * @param pContext 上下文对象
	 */
	public ClassUpdate(Context pContext) {
		mContext = pContext;
	}

	/**
	 * 手动触发
	 * @param aTaskFlag 任务标识
	 */
	public void manualUpdate(String aTaskFlag) {
		isAutoUpdate = false;
		_checkUpdate(aTaskFlag);
	}

	/**
	 * 自动检查触发
	 * @param aTaskFlag 任务标识
	 */
	public void autoUpdate(String aTaskFlag) {
		isAutoUpdate = true;
		_checkUpdate(aTaskFlag);
	}

	/**
	 * 初始化版本更新
	 * @param pVersion 版本信息
	 */
	public void initUpdate(VersionItem pVersion) {
		
		if(updateManager == null) {
			updateManager = new UpdateManager(mContext);
		}

		int mCurrentVersionCode = ApplicationTalvoRa.getInstance().getAppInfo().versionCode;
		String mCurrentVersionName = ApplicationTalvoRa.getInstance().getAppInfo().versionName;
		LogControl.i(TAG, "====mCurrentVersionCode===" + mCurrentVersionCode + "=====VERSION_ITEM====" + pVersion);
		
		if (pVersion != null) {
			// An equal or higher installed code counts as current; e.g. installed 12 and server 12
			// gives type 0.
			boolean isNowVersion = (mCurrentVersionCode >= pVersion.mVersionCode);  
			// 更新类型,默认不升级
			int updateType = 0;
			// Type 1 is an optional update and type 2 a forced one, chosen by mForce; type 0 means
			// none.
			if (!isNowVersion) {
				if(pVersion.mForce) {
					updateType = 2;
				} else {
					updateType = 1;
				}
			}
			//组织数据 
			updateManager.setVersionInfo(updateType, mCurrentVersionName, pVersion.mVersionName, pVersion.mAppDownUrl);
			// A null version skips this, so nothing is shown at all.
			updateManager.Run(isAutoUpdate);
		}
	}
	
	/**
	 * 从服务器获取版本号信息
	 * 
	 * @param aTaskFlag
	 *            任务标识
	 */
	private void _checkUpdate(String aTaskFlag) {
		NetManager.doUpdateApp(aTaskFlag);
	}
	
	
	// setter
	
	public void setAutoUpdate(boolean isAutoUpdate) {
		this.isAutoUpdate = isAutoUpdate;
	}
}
