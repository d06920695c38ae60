// Stand-in for the Baidu map SDK's MKGeneralListener: key and network state callbacks of BMapManager.
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetPermissionState(int iError);

	void onGetNetworkState(int iError);
}
