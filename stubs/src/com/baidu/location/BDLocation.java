// Stand-in for the Baidu location SDK's BDLocation: one fix (time, coordinates, fix type, city and
// address).
package com.baidu.location;

public class BDLocation {

	/** A fix that came from the network. */
	static final int NETWORK_FIX = 161;
	/** No fix could be made; latitude and longitude are then Double.MIN_VALUE. */
	static final int NO_FIX = 167;

	private String mTime;
	private double mLatitude;
	private double mLongitude;
	private int mLocType;
	private String mCity;
	private String mAddrStr;

	BDLocation(String time, double latitude, double longitude, int locType, String city, String addrStr) {
		mTime = time;
		mLatitude = latitude;
		mLongitude = longitude;
		mLocType = locType;
		mCity = city;
		mAddrStr = addrStr;
	}

	public String getTime() {
		return mTime;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public int getLocType() {
		return mLocType;
	}

	public String getCity() {
		return mCity;
	}

	public String getAddrStr() {
		return mAddrStr;
	}
}
