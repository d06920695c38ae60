// Stand-in for the Baidu location SDK's LocationClientOption: the options a LocationClient runs
// with.
package com.baidu.location;

public class LocationClientOption {

	String mServiceName;
	boolean mOpenGps = false;
	String mAddrType = "";
	String mCoorType = "gcj02";
	int mScanSpan = 0;
	int mPriority = 0;
	boolean mDisableCache = false;

	public void setServiceName(String serviceName) {
		mServiceName = serviceName;
	}

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	/**
	 * "all" asks for the city and the address with each fix.
	 */
	public void setAddrType(String addrType) {
		mAddrType = addrType;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	public void disableCache(boolean disable) {
		mDisableCache = disable;
	}
}
