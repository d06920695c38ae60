/*
 * Shows one site, taken from a serialized SingleMapItem in the launching intent, on a map so the
 * user can pan until the map centre marks the right position, then sends that centre with the
 * merchant and coupon ids to ActivityReportError. onCreate finishes at once when the item is
 * missing; otherwise it sets up the header and buttons, then the map and overlays, then the user's
 * position. onResume then uses the overlay and controller that initMap set up. The shared map
 * fields (mMapView, mapController, mPopView, the markers) come from ActivityBaseMap.
 */
package cn.talvora.easyanywhere.module.more;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.model.SingleMapItem;
import cn.talvora.easyanywhere.module.ActivityBaseMap;
import cn.talvora.easyanywhere.module.discount.ActivityReportError;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;

public class ActivityReportErrorMap extends ActivityBaseMap {
	
	private final static String TAG = "ActivityReportErrorMap";
	private SingleMapItem mDataForBundle = null; // 站点数据
	/**
	 * User's current position, built in initLSGeoPoint from the application-wide coordinates;
	 * drawn as the "my location" marker on first resume.
	 */
	private GeoPoint mLSGeoPoint = null;

	/**
	 * Lets onResume place the site marker and recenter only on the first resume, so coming back to
	 * this screen neither adds a duplicate marker nor moves the map away from where the user
	 * panned.
	 */
	private boolean bHasinitData = false;//标识数据是否已初始化

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.act_more_single_map);
		
		mContext = this;
		
		Bundle mBundle = super.getIntent().getExtras();
		if (mBundle != null) {
			// The extra must hold a SingleMapItem under this key; any other type fails the cast.
			mDataForBundle = (SingleMapItem) mBundle.getSerializable("cn.talvora.easyanywhere.model_item_data");
			LogControl.i(TAG, "mDataForBundle=" + mDataForBundle);
		}
		// With no item there is nothing to show, so the map setup is skipped entirely.
		if (mDataForBundle == null) {
			showToast("未找到相关数据");
			super.finish();
		} else {
			initView();
			initMap();
			initLSGeoPoint();

			findViewById(R.id.container).setVisibility(View.VISIBLE);
			findViewById(R.id.center_icon).setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void initView() {
		//回退
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//站点名称
		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText(mDataForBundle.getTitle());
		
		//回到站点位置
		findViewById(R.id.cur_location).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Recentres on the site itself, parsing its string coordinates the same way
				// onResume does.
				GeoPoint geoPoint = getGeoPoint(mDataForBundle.getLongitude(), mDataForBundle.getLatitude());
				mapController.animateTo(geoPoint);
			}
		});

		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityReportErrorMap.this, ActivityReportError.class);
				intent.putExtra("errType", ActivityReportError.ERROR_MAP);
				// Reports the current map centre, not the site's stored point, as
				// "longitudeE6,latitudeE6"; e.g. a centre at 116.397456 E, 39.908123 N becomes
				// "116397456,39908123".
				intent.putExtra("coord", "" + mMapView.getMapCenter().getLongitudeE6() + "," + mMapView.getMapCenter().getLatitudeE6());
				// Missing ids are forwarded as empty strings rather than null.
				intent.putExtra("merchantId", getStrExtra("merchantId"));
				intent.putExtra("couponId", getStrExtra("couponId"));
				startActivity(intent);
				// Closing this map means going back from the report form skips over it.
				finish();
			}
		});
	}

	private String getStrExtra(String key) {
		String ret = getIntent().getStringExtra(key);
		if(ret == null) {
			ret = "";
		}
		return ret;
	}
	
	/**
	 * 地图初始化
	 */
	private void initMap() {
		super.initMapActivity(ApplicationTalvoRa.getInstance().getMapManager());
		mMapView = (MapView) findViewById(R.id.act_more_single_mapview);
		mapController = mMapView.getController();
		
		//站点弹出窗口
		mMapView.addView(mPopView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, Gravity.TOP | Gravity.LEFT));
		/** 隐藏弹出窗口按钮 **/
		mPopView.findViewById(R.id.sys_map_popview_btn).setVisibility(View.GONE);
		
		// Keeps markers drawn during zoom gestures.
		mMapView.setDrawOverlayWhenZooming(true);
		mapController.setZoom(13);

		//地图标注
		mSiteOverlay = new Custom_ItemizedOverlay(defaultMarker);
		mMapView.getOverlays().add(mSiteOverlay);
		
		//定位图层
		myOverlay = new MyLocationOverlay(this, mMapView);
		// Added after the site overlay, so it comes later in the overlay list.
		mMapView.getOverlays().add(myOverlay); // 添加定位图层
	}

	/**
	 * 获取当前位置的经纬度
	 */
	private void initLSGeoPoint() {
		mLSGeoPoint = getGeoPoint(ApplicationTalvoRa.getInstance().getLongitude(), ApplicationTalvoRa.getInstance()
				.getLatitude());
	}

	/**
	 * 字符串转经纬度
	 * 
	 * @param aLongitude
	 *            经度
	 * @param aLatitude
	 *            纬度
	 * @return GeoPoint
	 */
	private GeoPoint getGeoPoint(String aLongitude, String aLatitude) {
		GeoPoint geoPoint = null;
		try {
			// Double.valueOf throws on a null or non-numeric string; that case is caught below.
			geoPoint = getGeoPoint(Double.valueOf(aLongitude), Double.valueOf(aLatitude));
		} catch (Exception e) {
			e.printStackTrace();
			// Bad input yields the point (0,0) rather than null, so callers never get null here.
			geoPoint=new GeoPoint(0,0);
		}
		return geoPoint;
	}

	/**
	 * 经纬度转换
	 * 
	 * @param aLongitude
	 *            经度
	 * @param aLatitude
	 *            纬度
	 * @return GeoPoint
	 */
	private GeoPoint getGeoPoint(double aLongitude, double aLatitude) {
		// GeoPoint takes latitude first, in integer microdegrees; the cast truncates, e.g.
		// latitude 39.9081239 becomes 39908123.
		return new GeoPoint((int) (aLatitude * 1E6), (int) (aLongitude * 1E6));
    }

    @Override
    protected void onResume() {
        super.onResume();

		// Runs only once; onCreate has already set mSiteOverlay and mapController because this
		// branch is reached only when the item exists.
		if(!bHasinitData){
			bHasinitData=true;
        	GeoPoint geoPoint = getGeoPoint(mDataForBundle.getLongitude(), mDataForBundle.getLatitude());
        	Custom_OverlayItem cItem = new Custom_OverlayItem(geoPoint, mDataForBundle.getTitle(), null, defaultMarker, null, null);
        	//站点
        	mSiteOverlay.addOverlay(cItem);
        	mSiteOverlay.updateOverlay();
        	mapController.animateTo(geoPoint);

		if (mLSGeoPoint != null) {
			// 定位图标
			super.showLocationOverlay(new Custom_OverlayItem(mLSGeoPoint, "我的位置", null, locationMarker, null, null), false);
		}
		}
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
	protected boolean handleMessage(Message msg) {
		// No messages are handled here; false is returned for every message.
		return false;
	}

	/**
	 * 单击后回调方法
	 * @param index Overlay index
	 * @param mCustomItem Overlay
	 */
	@Override
	protected void SitesOverlayOnTag(int index, Custom_OverlayItem mCustomItem) {
		((TextView) mPopView.findViewById(R.id.sys_map_popview_text)).setText(mCustomItem.getTitle());
		// Anchors the popup's bottom centre at the tapped item's point and fills in the item's
		// title.
		mMapView.updateViewLayout(mPopView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, mCustomItem.getPoint(), 
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		mPopView.setVisibility(View.VISIBLE);
	}

	/**
	 * 点击地图回调方法
	 * @param geoPoint 经纬度
	 * @param mapView 地图View
	 */
	@Override
	protected void SitesOverlayOnTag(GeoPoint geoPoint, MapView mapView) {
		// Tapping the map itself hides any open popup.
		mPopView.setVisibility(View.GONE);
	}

}
