// Stand-in for the Baidu location SDK's LocationClient. The position comes from settings instead of
// a location service: system property "talvora.location" = "lat,lng" (default "39.915,116.404"; an
// empty value means no fix can be made), "talvora.location.city" (default "北京市") and
// "talvora.location.addr" (default: the city). Each start() delivers one fix to the registered
// listeners, posted to the main looper, unless stop() comes first; a start() while a fix is still
// pending adds none.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {

	private Context mContext;
	private LocationClientOption mOption = new LocationClientOption();
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mPending = false;

	private final Runnable mDeliver = new Runnable() {
		@Override
		public void run() {
			mPending = false;
			BDLocation location = locate();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if (mPending) {
			return;
		}
		mPending = true;
		mHandler.post(mDeliver);
	}

	public void stop() {
		mPending = false;
		mHandler.removeCallbacks(mDeliver);
	}

	private BDLocation locate() {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		String setting = System.getProperty("talvora.location", "39.915,116.404").trim();
		if (setting.length() == 0) {
			return new BDLocation(time, Double.MIN_VALUE, Double.MIN_VALUE, BDLocation.NO_FIX, null, null);
		}
		String[] latLng = setting.split(",");
		double latitude = Double.parseDouble(latLng[0].trim());
		double longitude = Double.parseDouble(latLng[1].trim());
		String city = null;
		String addr = null;
		// Only the address type of the option is read: scan span, coordinate type and GPS have no
		// effect, whereas the real client repeats fixes every scan span and gives coordinates in
		// the chosen type.
		if ("all".equals(mOption.mAddrType)) {
			city = System.getProperty("talvora.location.city", "北京市");
			addr = System.getProperty("talvora.location.addr", city);
		}
		return new BDLocation(time, latitude, longitude, BDLocation.NETWORK_FIX, city, addr);
	}
}
