/*
 * Lists print terminals page by page, either as a scrolling list or as markers on a Baidu map, and
 * lets the header button switch between the two views. Each page request goes through NetManager
 * tagged with a timestamp kept in mTaskFlag. handleMessage accepts only the reply carrying the
 * latest tag, merges its rows into mDataForTerminal, then posts WHAT_LOAD_SUCCEED (and
 * WHAT_MAP_BUTTON on the map) to redraw. nowPageNum moves before each request and mLoadedPageNum
 * remembers the last page that arrived, so a failed reply rolls the page back. onCreate builds the
 * views and the map before controlView runs, and data loads on the first onResume.
 */
package cn.talvora.easyanywhere.module.more;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.db.DBArea;
import cn.talvora.easyanywhere.model.AreaItem;
import cn.talvora.easyanywhere.model.SingleMapItem;
import cn.talvora.easyanywhere.model.TerminalItem;
import cn.talvora.easyanywhere.module.ActivityBaseMap;
import cn.talvora.easyanywhere.service.NetManager;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ActivityMoreTerminals extends ActivityBaseMap {
	private final static String TAG = "ActivityMoreTerminals";
	/**
	 * Timestamp of the newest request; handleMessage drops any reply whose taskFlag differs.
	 */
	private String 		mTaskFlag 	= "";
	
	private ListView mTerminalLV ;
	private Button mPagePrev;
	private Button mPageNext;
	private ImageButton btnMap;						//地图标签按钮
	private Button mTerminalLVFooter; 				// 列表脚部"更多"
	/**
	 * Rows in a full page: a reply with exactly 15 rows sets bHasNextData, e.g. 15 rows means more
	 * may follow, 9 rows means the end.
	 */
	private final int pageCount = 15;
	private final int FLAG_CONTROL_LIST = 0;
	private final int FLAG_CONTROL_MAP = 1; 
	private int flagControl = -1; 
	private Adapter_Terminal mAdapterTerminal = null;									//终端列表适配器
	/**
	 * In list mode this holds every page loaded so far; in map mode it holds only the current
	 * page. The adapter reads it directly, so notify the adapter after any change.
	 */
	private List<TerminalItem> mDataForTerminal = new ArrayList<TerminalItem>();		//终端列表数据
	private RelativeLayout mMapViewBox ; 
	private boolean bHasNextData = false; 											//是否还有更多的数据
	private boolean bHasinitData = false;		//是否已初始化数据
	private GeoPoint mLSGeoPoint = null; 											//定位点

	/**
	 * Page to request next. It is moved before the request is sent, so it differs from
	 * mLoadedPageNum while a reply is still pending. The intent extra can set the starting page.
	 */
	private int nowPageNum = 1;
	private int nowPageNumMax = 1;
	private int mLoadedPageNum = 1;		// the page last loaded: a failed request goes back to it
	private final int WHAT_LOAD_SUCCEED 	= 0x000001;
	private final int WHAT_MAP_BUTTON 		= 0x000066;
	/**
	 * Adapter position of the last visible row, counting the footer; updated by onScroll and read
	 * when scrolling stops.
	 */
	private int visibleLastIndex = 0; //最后的可视项索引
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_more_terminals);
		mContext = this; 
		initView();
		initMap();
		initLSGeoPoint();
		// flagControl starts at -1, so this first call always applies the map layout. Passing
		// false sends no reload message, because onResume loads the data.
		controlView(FLAG_CONTROL_MAP, false);
	}
	
	/**初始化视图 */
	private void initView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("打印网点查询");
		btnMap = (ImageButton) findViewById(R.id.sys_header_right_btn);
		btnMap.setVisibility(View.VISIBLE);
		btnMap.setImageResource(R.drawable.sys_header_more_btn);
		MyOnClickListener myOnClickListener = new MyOnClickListener();
		btnMap.setOnClickListener(myOnClickListener);
		mTerminalLV = (ListView) findViewById(R.id.act_more_terminal_lv);
		mTerminalLV.setOnScrollListener(new MyOnScrollListener());		
		mTerminalLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index mDataForTerminal directly because the list has no header views.
				TerminalItem terminalData = mDataForTerminal.get(position);
				final SingleMapItem itemData = new SingleMapItem();
				itemData.setTitle(terminalData.getAddress());
				itemData.setLongitude(terminalData.getLongitude());
				itemData.setLatitude(terminalData.getLatitude());
				Bundle oBundle = new Bundle();
				oBundle.putSerializable("cn.talvora.easyanywhere.model_item_data", itemData);
				ActivityMoreTerminals.this.startActivity(ActivityMoreSingleMap.class, oBundle, false);
			}
		});
		// The footer is added before setAdapter, which older Android versions require.
		View footerView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.common_listview_footer, null);
		mTerminalLVFooter = (Button) footerView.findViewById(R.id.common_listview_footer);
		// Hidden until the first WHAT_LOAD_SUCCEED in list mode sets its text.
		mTerminalLVFooter.setVisibility(View.GONE);
		mTerminalLVFooter.setOnClickListener(myOnClickListener);
		mTerminalLV.addFooterView(footerView);		
		mAdapterTerminal = new Adapter_Terminal();
		mTerminalLV.setAdapter(mAdapterTerminal);
		mMapViewBox = (RelativeLayout)findViewById(R.id.act_more_terminal_mv_box);
		mMapView = (MapView) findViewById(R.id.act_more_terminal_mapview);
		mPagePrev = (Button) findViewById(R.id.sys_page_btn_prev);
		mPageNext = (Button) findViewById(R.id.sys_page_btn_next);
		mPagePrev.setOnClickListener(myOnClickListener);
		mPageNext.setOnClickListener(myOnClickListener);
		Bundle mBundle = super.getIntent().getExtras();
		if (null != mBundle) {
			nowPageNum = mBundle.getInt("cn.talvora.easyanywhere.model_item_data", 1);
		}
		
	}
	
	/**
	 * 初始化地图
	 */
	private void initMap() {
		// 初始化地图Activity
		super.initMapActivity(ApplicationTalvoRa.getInstance().getMapManager());
		// 获取地图控制器
		mapController = mMapView.getController();
		// 添加弹出框
		mMapView.addView(mPopView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.TOP_LEFT));
		// The popup on this screen only shows a title, so its button is hidden.
		mPopView.findViewById(R.id.sys_map_popview_btn).setVisibility(View.GONE);
		mMapView.setBuiltInZoomControls(false);
		mMapView.setDrawOverlayWhenZooming(true); //  在缩放的时候绘制覆盖物层
		mapController.setZoom(13);
		mSiteOverlay = new Custom_ItemizedOverlay(defaultMarker);
		mMapView.getOverlays().add(mSiteOverlay);					// 加载终端图层
		myOverlay = new MyLocationOverlay(this, mMapView);			//我的位置重叠物
		mMapView.getOverlays().add(myOverlay);						//我的位置图层
		// Centres on the stored position only when a latitude exists; coordinates that fail to
		// parse give null and are skipped.
		if (!StringUtils.isEmpty(ApplicationTalvoRa.getInstance().getLatitude())) {
			GeoPoint station = getGeoPoint(ApplicationTalvoRa.getInstance().getLongitude(), ApplicationTalvoRa.getInstance().getLatitude());
			if (station != null) mapController.animateTo(station);
		}
	}
	
	/**
	 * 初始化定位点
	 */
	private void initLSGeoPoint() {
		// Stays null when the stored coordinates don't parse; onResume then adds no location
		// marker.
		mLSGeoPoint = getGeoPoint(ApplicationTalvoRa.getInstance().getLongitude(), ApplicationTalvoRa.getInstance().getLatitude());
	}
	
	/**
	 * 列表与地图显示切换
	 * @param flag	标签
	 */
	private void controlView(int flag, boolean isChooseControl){
		LogControl.i(TAG, "controlView(): flag="+flag+" isChooseControl="+isChooseControl);
		if(flag != flagControl){
			switch(flag){
			case FLAG_CONTROL_LIST :
				btnMap.setBackgroundResource(R.drawable.act_coupondetail_collect);
				mTerminalLV.setVisibility(View.VISIBLE);
				mMapViewBox.setVisibility(View.GONE);
				// A switch to the list redraws it from the data already held.
				if(isChooseControl)mHandler.sendEmptyMessage(WHAT_LOAD_SUCCEED);
				break;
			case FLAG_CONTROL_MAP :
				btnMap.setBackgroundResource(R.drawable.act_coupondetail_print);
				mTerminalLV.setVisibility(View.GONE);
				mMapViewBox.setVisibility(View.VISIBLE);
				// A switch to the map redraws its markers and page buttons from the data held.
				if(isChooseControl){mHandler.sendEmptyMessage(WHAT_MAP_BUTTON);mHandler.sendEmptyMessage(WHAT_LOAD_SUCCEED);}
				break;
			}  
			flagControl = flag;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag makes this run once, so returning from the single-map screen keeps the loaded
		// pages and the current page.
		if(!bHasinitData){
			getTerminalDataFromAPI();
			bHasinitData = true;
			if(mLSGeoPoint != null) super.showLocationOverlay(new Custom_OverlayItem(mLSGeoPoint, "我的位置", null, locationMarker, null, null), false);
		}	
	}

	@Override
	protected void onPause() {super.onPause();}

	@Override
	protected void onDestroy() {
		mDataForTerminal.clear();
		super.onDestroy();
	}

	/** 从网络获取数据 */
	private void getTerminalDataFromAPI() {
		showLoadingDialog("加载中...");
		// A fresh flag makes the reply of any earlier, still-pending request be ignored.
		mTaskFlag = String.valueOf(System.currentTimeMillis());
		NetManager.doGetTerminalList(mTaskFlag, ApplicationTalvoRa.getInstance().getLongitude(), ApplicationTalvoRa.getInstance().getLatitude(), nowPageNum);
	}
	
	/**
	 * 地图界面时控制分页按钮
	 * @param next
	 */
	private void changeMapViewButton(boolean next) {
		// Prev works only past page 1; Next follows whether the last reply was a full page.
		mPagePrev.setEnabled(nowPageNum > 1);
		mPageNext.setEnabled(next);
		if (nowPageNum == 1) {
			mPagePrev.setBackgroundResource(R.drawable.mapview_leftbtn_pressed);
		}else 
			mPagePrev.setBackgroundResource(R.drawable.mapview_leftbtn_selector);
		if (next == true) {
			mPageNext.setBackgroundResource(R.drawable.mapview_rightbtn_selector);
		}else 
			mPageNext.setBackgroundResource(R.drawable.mapview_rightbtn_pressed);
		
	}
	
	@Override
	public boolean handleMessage(Message msg) { 
		LogControl.i(TAG, "收到消息了："+"msg = "+msg.what);
		switch (msg.what) {
		case WHAT_LOAD_SUCCEED:
			/*** start *切换更多的按钮  */
			LogControl.i(TAG, "handleMessage(): size="+mDataForTerminal.size()+" mDataForTerminal="+mDataForTerminal);
			// The list branch updates the footer and refreshes rows; the map branch rebuilds every
			// marker from the held data.
			switch (flagControl) {
			case FLAG_CONTROL_LIST: 
				mTerminalLVFooter.setVisibility(View.VISIBLE);
				if (bHasNextData) {
					mTerminalLVFooter.setClickable(true);
					mTerminalLVFooter.setText(R.string.sys_common_lv_footer_more);
				} else {
					mTerminalLVFooter.setClickable(false);
					mTerminalLVFooter.setText(R.string.sys_common_lv_footer_over);
				}
				mAdapterTerminal.notifyDataSetChanged();
				break;
			case FLAG_CONTROL_MAP: 
				// 在地图上标注相关点
				mSiteOverlay.clearOverlay();
				for (TerminalItem item : mDataForTerminal) {
					GeoPoint mGeoPoint = getGeoPoint(item.getLongitude(), item.getLatitude());
					Custom_OverlayItem overItem = new Custom_OverlayItem(mGeoPoint, item.getAddress(), null, defaultMarker, defaultMarker, null);  
					mSiteOverlay.addOverlay(overItem);
					mMapView.refreshDrawableState();
			    }
				// Centres on the user when the located area's id equals the chosen setting area
				// id; otherwise on the first terminal. With no rows and a different area, the map
				// does not move.
				final AreaItem areaItem = (new DBArea(getBaseContext())).getOne(ApplicationTalvoRa.getInstance().getLocationAreaName());
				if(areaItem != null && areaItem.getAreaId() == ApplicationTalvoRa.getInstance().getSettingAreaId()) { 
					//设置布局到我所在的位置
					animateTo(ApplicationTalvoRa.getInstance().getLongitude(), ApplicationTalvoRa.getInstance().getLatitude());
				} else if( mDataForTerminal.size()>0 ){
					//移动到第一个终端
					super.animateTo(mDataForTerminal.get(0).getLongitude(), mDataForTerminal.get(0).getLatitude());
				}
				mSiteOverlay.updateOverlay();
				break;
			default:break;
			}
			/*** end *切换更多的按钮  */
			break;
		case WHAT_MAP_BUTTON:
			changeMapViewButton(bHasNextData);
			break;
		// Reply from NetManager; returnCode is read as -1 when the bundle lacks it.
		case 1029:
			Bundle lBundle = msg.getData();
			int lRetCode = lBundle.getInt("returnCode" , -1);
			// The stale-reply check comes before dismissLoadingDialog, so an old reply cannot
			// close the dialog of a newer request.
			if(!mTaskFlag.equals(lBundle.getString("taskFlag"))) break;
			dismissLoadingDialog();
			// Rolls the page back on failure, e.g. page 2 shown, Next moves to 3, the request
			// fails, and the page returns to 2. This keeps the buttons and the scroll check in
			// step.
			if(lRetCode!=0) nowPageNum = mLoadedPageNum;
			if(lRetCode==0){
				List<TerminalItem> lists = (List<TerminalItem>) lBundle.getSerializable("list");
				int listCount = lists.size();
				bHasNextData = (listCount == pageCount);
				switch (flagControl) {
				case FLAG_CONTROL_LIST: 
					// List mode appends each page below those already shown.
					mDataForTerminal.addAll(lists);
					break;
				case FLAG_CONTROL_MAP: 
					// Map mode replaces the data with this page only.
					mDataForTerminal = lists;
					break;
				}
				if(nowPageNum > nowPageNumMax) nowPageNumMax = nowPageNum;
				mLoadedPageNum = nowPageNum;
				// 第一页没有数据
				if (listCount < 1 && nowPageNum == 1) showToast("您选择城市无终端机数据.");
				if (FLAG_CONTROL_MAP == flagControl) mHandler.sendEmptyMessage(WHAT_MAP_BUTTON);
				mHandler.sendEmptyMessage(WHAT_LOAD_SUCCEED);
			}else if(lRetCode == -1000){
				showToast("网络太差，操作失败");
			}else {
				showToast("操作失败");
			}
			break;
		}
		return false;
	}
	
	// 字符串经纬度转换为GeoPoint，解析失败返回null
	private GeoPoint getGeoPoint(String aLongitude, String aLatitude) {
		GeoPoint geoPoint = null;
		try {
			// Double.valueOf throws on null or malformed text; the catch turns either case into a
			// null result.
			geoPoint = getGeoPoint(Double.valueOf(aLongitude), Double.valueOf(aLatitude));
		} catch (Exception e) {e.printStackTrace();}
		return geoPoint;
	}
	
	private GeoPoint getGeoPoint(double aLongitude, double aLatitude){ 
		// GeoPoint takes latitude first, in microdegrees truncated to int, e.g. latitude 31.25
		// becomes 31250000.
		return new GeoPoint((int)(aLatitude * 1E6), (int)(aLongitude * 1E6));	
	}
	
	@Override
	protected void SitesOverlayOnTag(int i,
			cn.talvora.easyanywhere.module.ActivityBaseMap.Custom_OverlayItem mCustomItem) {
		// A marker tap shows its title in the shared popup.
		final TextView mTV = (TextView) mPopView.findViewById(R.id.sys_map_popview_text);
		mTV.setText(mCustomItem.getTitle());
		final GeoPoint pt = mCustomItem.getPoint();
		// Re-anchors the popup at the marker's point, bottom-centred, so it sits above the marker.
		mMapView.updateViewLayout(mPopView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, pt, MapView.LayoutParams.BOTTOM_CENTER));
		mPopView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void SitesOverlayOnTag(GeoPoint geoPoint, MapView mapView) {
		// This overload hides the popup.
		mPopView.setVisibility(View.GONE);
	}
	
	/**
	 * 终端列表数据适配器
	 */
	public class Adapter_Terminal extends BaseAdapter { 
		/**
		 * Kilometre distances are shown with one decimal place.
		 */
		private DecimalFormat df = new DecimalFormat("##0.0");
		@Override
		public int getCount() { return mDataForTerminal.size(); }
		@Override
		public TerminalItem getItem(int position) { return mDataForTerminal.get(position); } 
		@Override
		public long getItemId(int position) { return position; }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				convertView = ((LayoutInflater)ActivityMoreTerminals.this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.act_more_terminal_lv_item, null);
				viewHolder = new ViewHolder();
				viewHolder.terminalDistance = (TextView) convertView.findViewById(R.id.act_more_terminal_distance);
				viewHolder.terminalAddress = (TextView) convertView.findViewById(R.id.act_more_terminal_lv_address); 
				convertView.setTag(viewHolder);
			} else viewHolder = (ViewHolder) convertView.getTag();
			// Row colours alternate by even and odd position.
			convertView.setBackgroundResource(position % 2 == 0 ? R.color.act_more_terminal_item_normal_odd : R.color.act_more_terminal_item_normal_even);
			// Distance is shown only when the located area's id equals the setting area id, the
			// same test the map uses to centre on the user. The area is looked up again for every
			// row drawn.
			final AreaItem areaItem = (new DBArea(getBaseContext())).getOne(ApplicationTalvoRa.getInstance().getLocationAreaName());
			if(areaItem != null && areaItem.getAreaId() == ApplicationTalvoRa.getInstance().getSettingAreaId()){ 
				viewHolder.terminalDistance.setVisibility(View.VISIBLE);
				viewHolder.terminalDistance.setText("距离"+distance(getItem(position).getDistance()));
			} else viewHolder.terminalDistance.setVisibility(View.GONE);
			viewHolder.terminalAddress.setText(getItem(position).getAddress());
			return convertView;
		}
		
		/**
		 * 列表项视图缓存
		 */
		private class ViewHolder {
			TextView terminalAddress;
			TextView terminalDistance;
		}
		
		/**
		 * Distance in metres becomes a label, e.g. 50 gives "100米内", 123 gives ceil(12.3)=13 tens,
		 * so "130米", 950 gives "1Km", and 1500 gives "1.5Km".
		 */
		private String distance(double distance){
			String 	strDistance;
			if (distance <= 100) {strDistance = "100米内";
			} else if (distance > 1000) {strDistance = df.format((distance/1000+0.0))+"Km";
			} else if (distance > 900) {strDistance = "1Km";
			} else {strDistance = (((int)Math.ceil(distance/10))*10)+"米";}
			return strDistance;
		} 
		
		
	}
	
	/**
	 * 点击事件监听
	 */
	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.sys_page_btn_prev:
				// Reachable only above page 1, since changeMapViewButton disables Prev on page 1.
				nowPageNum--;
				getTerminalDataFromAPI();
				break;
			case R.id.sys_page_btn_next:
				nowPageNum++;
				getTerminalDataFromAPI();
				break;
			case R.id.common_listview_footer:
				// The footer is clickable only while bHasNextData is true.
				nowPageNum++;
				getTerminalDataFromAPI();
				break;
			case R.id.sys_header_right_btn:
				// Toggles between list and map and redraws from the data already held, with no new
				// request.
				controlView(flagControl==FLAG_CONTROL_LIST?FLAG_CONTROL_MAP:FLAG_CONTROL_LIST, true);
				break;
			}
		} 
	}
	
	
	
	/**
	 * 滑屏
	 */
	private class MyOnScrollListener implements AbsListView.OnScrollListener { 
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {visibleLastIndex = firstVisibleItem+visibleItemCount-1;}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			final int itemsLastIndex = mAdapterTerminal.getCount()-1; 	//数据集最后一项的索引
			// Equals the footer's position, e.g. with 15 rows at positions 0 to 14, the footer
			// sits at 15.
			final int lastIndex = itemsLastIndex +1;             		//解决事件来源于自定义的FootView(即R.layout.common_listview_footer).
			// The next page loads only once scrolling stops with the footer as the last visible
			// row, and no page request is still waiting for its reply.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && bHasNextData && nowPageNum == mLoadedPageNum){
				nowPageNum++;
				getTerminalDataFromAPI();
			}
		}
	}
}
