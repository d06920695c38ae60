/*
 * Shows one place on a map, taken from a SingleMapItem in the intent extras, together with the
 * user's stored location when one exists. Without the item, onCreate finishes at once. Otherwise
 * it sets the title, builds the map view, controller, popup and two overlays in fields inherited
 * from ActivityBaseMap, and converts the stored coordinates. The first onResume adds the place
 * marker, centres the map on it and adds the location marker; bHasinitData stops later resumes
 * from adding them again. Tapping a marker shows its title in a popup anchored at that point, and
 * tapping the map hides the popup.
 */
package cn.talvora.easyanywhere.module.more;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.model.SingleMapItem;
import cn.talvora.easyanywhere.module.ActivityBaseMap;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;

public class ActivityMoreSingleMap extends ActivityBaseMap {


	private final static String TAG="ActivityMoreSingleMap";//日志名称
	private SingleMapItem mDataForBundle=null;// 来自Bundle
	private GeoPoint mLSGeoPoint=null;//临时GeoPoint
	/**
	 * Set on the first onResume so the markers are added only once per activity instance.
	 */
	private boolean bHasinitData=false;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.act_more_single_map);
		mContext=this;
		
		Bundle mBundle=super.getIntent().getExtras();
		if(mBundle!=null)
		{
			mDataForBundle=(SingleMapItem) mBundle.getSerializable("cn.talvora.easyanywhere.model_item_data");
			LogControl.i(TAG, "mDataForBundle="+mDataForBundle);		
		}
		// Without the item there is nothing to draw, so the map is never initialised and the
		// activity finishes.
		if(mDataForBundle==null)
		{
			showToast("未找到相关数据");
			super.finish();
		}
		else
		{
			initView();
			initMap();
			initLSGeoPoint();
		}
		
		
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	private void initView()
	{
		ImageButton btnBack = (ImageButton) this.findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ActivityMoreSingleMap.this.finish();
			}
		});
		
		TextView tmpTextView = (TextView) this.findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText(mDataForBundle.getTitle());
		
	}
	private void initMap()
	{
		// initMapActivity receives the shared map manager and runs before the MapView is looked up
		// and configured.
		super.initMapActivity(ApplicationTalvoRa.getInstance().getMapManager());//初始化Activity
		
		mMapView = (MapView)findViewById(R.id.act_more_single_mapview);		
		mapController= mMapView.getController();
		// The popup is added once at top-left with no anchor point; SitesOverlayOnTag later
		// re-anchors it at the tapped item. Its button is hidden on this screen.
		mMapView.addView(mPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.TOP_LEFT));
		mPopView.findViewById(R.id.sys_map_popview_btn).setVisibility(View.GONE);
		///////////////////////////////////////////////SET MapView///////////////////////////////////////////
		mMapView.setBuiltInZoomControls(true);		
		mMapView.setDrawOverlayWhenZooming(true);
		
		
		
		// Zoom 13 is only the starting level; animateTo in onResume moves the centre but leaves
		// the zoom unchanged.
		mapController.setZoom(13);
		///////////////////////////////////////////////SET OVERLAY///////////////////////////////////////////
		////// 添加站点覆盖物 
        mSiteOverlay = new ActivityBaseMap.Custom_ItemizedOverlay(defaultMarker);
        
		mMapView.getOverlays().add(mSiteOverlay);
		
		myOverlay = new MyLocationOverlay(this, mMapView);
        mMapView.getOverlays().add(myOverlay);
        
        

	}
	private void initLSGeoPoint()
	{
		// Coordinates are read as strings from the application singleton; both getGeoPoint
		// overloads take longitude first.
		mLSGeoPoint=getGeoPoint(ApplicationTalvoRa.getInstance().getLongitude(), ApplicationTalvoRa.getInstance().getLatitude());
		// no location: no "我的位置" marker (getGeoPoint gives 0,0 for it)
		if(StringUtils.isEmpty(ApplicationTalvoRa.getInstance().getLatitude())) mLSGeoPoint=null;
	}
	private GeoPoint getGeoPoint(String aLongitude, String aLatitude)
	{
		GeoPoint geoPoint;
		try 
		{
			// A null or unparsable string makes Double.valueOf throw, and the point falls back to
			// 0,0 instead of failing.
			geoPoint = getGeoPoint(Double.valueOf(aLongitude), Double.valueOf(aLatitude));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			geoPoint = new GeoPoint(0, 0);
		}
		return geoPoint;
	}
	private GeoPoint getGeoPoint(double aLongitude, double aLatitude)
	{
		// GeoPoint takes latitude first, in integer microdegrees. For example, latitude 39.9 and
		// longitude 116.4 become (39900000, 116400000); the int cast drops anything below one
		// microdegree.
		return new GeoPoint((int) (aLatitude * 1E6), (int) (aLongitude * 1E6));
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		if(!bHasinitData)
		{
			bHasinitData=true;
			GeoPoint geoPoint = getGeoPoint(mDataForBundle.getLongitude(), mDataForBundle.getLatitude());
			
			Custom_OverlayItem cItem = new Custom_OverlayItem(geoPoint, mDataForBundle.getTitle(), null, defaultMarker, null, null);
			mSiteOverlay.addOverlay(cItem);		
			mSiteOverlay.updateOverlay();//必要			
			mapController.animateTo(geoPoint);//zoom移到所选Item的位置
			
			// mLSGeoPoint is null when no latitude is stored, and then no location marker is
			// added.
			if(mLSGeoPoint!=null)
			{
				super.showLocationOverlay(new Custom_OverlayItem(mLSGeoPoint, "我的位置", null, locationMarker,null, null),false);
			}
			
		}
		
	}
	@Override
	public void onPause()
	{
		super.onPause();

	}
	@Override
	protected boolean handleMessage(Message msg) 
	{
		return false;
	}
	@Override
	protected void SitesOverlayOnTag(int i, Custom_OverlayItem mCustomItem) 
	{
		((TextView)mPopView.findViewById(R.id.sys_map_popview_text)).setText(mCustomItem.getTitle());
		// Anchoring BOTTOM_CENTER at the item's point puts the popup's bottom edge over the tapped
		// marker.
		mMapView.updateViewLayout(mPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,mCustomItem.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		mPopView.setVisibility(View.VISIBLE);
	}
	@Override
	protected void SitesOverlayOnTag(GeoPoint geoPoint, MapView mapView) 
	{
		// Every map tap that reaches this overload hides the popup.
		mPopView.setVisibility(View.GONE);		
	}

}
