/*
 * Shows a paged list of merchants that can be switched to a map with ten markers per page. Each
 * network request is tagged with a timestamp in mTaskFlag, and handleMessage applies only the
 * reply whose tag matches. Each reply is added both to mDataForMerchant, which backs the list, and
 * to the DBMerchantList table, from which map pages are read back by offset. mSearchItem's page
 * number counts the network pages loaded so far, while currentPage is the map page shown.
 * isClearList chooses whether a reply replaces the loaded rows or is appended to them.
 */
package cn.talvora.easyanywhere.module.cover;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshBase;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshListView;
import cn.talvora.easyanywhere.db.DBMerchantList;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;
import cn.talvora.easyanywhere.listeners.PullToRefreshConfig;
import cn.talvora.easyanywhere.model.BitmapItemEx;
import cn.talvora.easyanywhere.model.MerchantItem;
import cn.talvora.easyanywhere.model.SearchItem;
import cn.talvora.easyanywhere.module.ActivityBaseMap;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.service.ListImageManagerEx;
import cn.talvora.easyanywhere.service.NetManager;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 商家列表
 * 
 */
public class ActivityMerchantListForCover extends ActivityBaseMap {
	private static String TAG = "ActivityMerchantList";
	/**
	 * Timestamp of the newest request; replies carrying any other flag are ignored. Being static,
	 * it is shared by every instance of this class.
	 */
	private static String mTaskFlag = "";
	/**
	 * mDataForMerchant holds every fetched row in arrival order; mDataForMap holds only the
	 * ten-row page last read back from the table.
	 */
	private List<MerchantItem> mDataForMerchant, mDataForMap;

	private ImageButton mHeadRightBtn;

	private ListView mMerchantListView;
	private Adapter_MerchantList mListViewAdapter;

	private RelativeLayout mMapViewBox;
	private Button mPagePrev, mPageNext;

	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Set by pull-to-refresh, which shows no loading dialog, so the reply ends the pull animation
	 * instead of dismissing a dialog.
	 */
	private boolean isRefresh = false;
	/**
	 * True when a request restarts at page 1, so its reply replaces the list and table rather than
	 * appending to them.
	 */
	private boolean isClearList = false;
	/**
	 * One-based map page of ten rows, kept separate from the network page number in mSearchItem.
	 */
	private int currentPage = 1;
	/**
	 * True while the last reply had a full page of ten rows; scrolling to the bottom loads more
	 * only while it holds.
	 */
	private boolean mHasNextData = true;
	private SearchItem mSearchItem;
	private ListImageManagerEx mListImageManager;
	private boolean isShowListView = true;

	/**
	 * Mirrors mDataForMerchant in the same order, so map page n is rows (n-1)*10 to (n-1)*10+9 of
	 * this table.
	 */
	private DBMerchantList mDbMerchant = null;
	/**
	 * Public and static, so it can be set from outside this class; onResume reloads from page 1
	 * while it is set and then clears it.
	 */
	public static boolean isRefreshData = false;
	/** 是否是第一次进来 */
	private boolean isFirst;

	private int curPosition = 0;// 当前页面位置
	/**
	 * Holds first visible position plus visible count, one past the last visible position, and is
	 * compared against the adapter count plus the header row.
	 */
	private int visibleLastIndex = 0;// 用户界面中可见的最后一个item

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_merchantlist);
		initData();
		initHeaderView();
		initOtherView();
		// initMapView uses mMapView, which initOtherView assigns, so the two calls must keep this
		// order.
		initMapView();

		// Makes the first onResume fetch page 1.
		isRefreshData = true;

		// The search criteria come from the application object rather than being created here.
		mSearchItem = ApplicationTalvoRa.getInstance().getData().getSearchItem();
		mSearchItem.initSearchData();
		
		isFirst = true;

	}

	@Override
	protected void onResume() {

		super.onResume();

		// The first resume searches with area 0. A later reload takes the area from the settings
		// unless one was picked on the search screen.
		if (isFirst) {
			mSearchItem.setAreaId(0L);
			isFirst = false;
		} else if (isRefreshData && mSearchItem.getAreaId() == 0) {
			mSearchItem.setAreaId(ApplicationTalvoRa.getInstance().getSettingAreaId());
		}

		if (isRefreshData) {
			isRefreshData = false;

			// A fresh flag makes handleMessage drop replies to any earlier request still in
			// flight.
			mTaskFlag = String.valueOf(System.currentTimeMillis());
			showLoadingDialog("请稍等...");
			mSearchItem.setPageNo(1);
			NetManager.doGetMerchantList(mTaskFlag, mSearchItem.getAreaId(), mSearchItem.getLongitude(),
					mSearchItem.getLatitude(), mSearchItem.getNodeId(), mSearchItem.getPageNo(),
					mSearchItem.getKeyword(),mSearchItem.getUsage());
			// The reply to this page-1 request replaces the list and table instead of appending.
			isClearList = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mDataForMerchant != null) {
			mDataForMerchant.clear();
		}
		
		if (mDataForMap != null) {
			mDataForMap.clear();
		}

		// Releases the logo bitmaps that the adapter registered as they loaded.
		mListImageManager.clear();
	}

	private void initData() {

		mListImageManager = new ListImageManagerEx(7);
		mDataForMerchant = new ArrayList<MerchantItem>();
		mDataForMap = new ArrayList<MerchantItem>();
		mDbMerchant = new DBMerchantList(this);
		// Empties the table at start so map pages read only rows fetched in this session.
		mDbMerchant.deleteAll();
	}

	private void initHeaderView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tmpTextView = ((TextView) findViewById(R.id.sys_header_middle_title));
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("商家列表");

		Drawable rightDrawable = getResources().getDrawable(R.drawable.sys_header_middle_img);
		tmpTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
		tmpTextView.setCompoundDrawablePadding(6);

		tmpTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title opens the search screen.
				startActivity(new Intent(ActivityMerchantListForCover.this, ActivityMerchantSearchForCover.class));
				overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
			}
		});

		mHeadRightBtn = (ImageButton) findViewById(R.id.sys_header_right_btn);
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setImageResource(R.drawable.sys_header_map_btn_normal);

		mHeadRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowListView) {
					mPullToRefreshListView.setVisibility(View.GONE);
					mMapViewBox.setVisibility(View.VISIBLE);
					mHeadRightBtn.setImageResource(R.drawable.sys_header_list_btn_normal);
					// This maps the first visible row to a ten-row map page. Position 0 is the
					// header row, so position 25 (merchant 25) gives page 3.
					currentPage = (Math.max(curPosition - 1, 0) / 10) + 1;
					// Reads the page from the table if it is already loaded, or else fetches the
					// next network page.
					loadMerchantDataByMap();
				} else {
					mPullToRefreshListView.setVisibility(View.VISIBLE);
					mMapViewBox.setVisibility(View.GONE);
					mHeadRightBtn.setImageResource(R.drawable.sys_header_map_btn_normal);
					// Rows may have been appended while the map was showing, so the list is
					// redrawn.
					mListViewAdapter.notifyDataSetChanged();
				}
				isShowListView = !isShowListView;
			}
		});

	}

	private void initOtherView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.act_merchantlist_listview);
		mPullToRefreshListView.setPullToRefreshConfig(PullToRefreshConfig.getInstance());
		mPullToRefreshListView.init();
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// No loading dialog is shown for a pull refresh; handleMessage checks this flag to
				// end the pull animation instead.
				isRefresh = true;

				mTaskFlag = String.valueOf(System.currentTimeMillis());
				mSearchItem.setPageNo(1);
				NetManager.doGetMerchantList(mTaskFlag, mSearchItem.getAreaId(), mSearchItem.getLongitude(),
						mSearchItem.getLatitude(), mSearchItem.getNodeId(), mSearchItem.getPageNo(),
						mSearchItem.getKeyword(),mSearchItem.getUsage());
				isClearList = true;

			}
		});

		mMerchantListView = mPullToRefreshListView.getRefreshableView();
		configListView(mMerchantListView);
		mPullToRefreshListView.setVisibility(View.VISIBLE);

		mMerchantListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is treated as the header row, so list position n shows
				// mDataForMerchant index n-1.
				if (position > 0) {
					Intent intent = new Intent(ActivityMerchantListForCover.this, ActivityMerchantDetail.class);
					Bundle bundle = new Bundle();
					bundle.putInt("cn.talvora.easyanywhere.model_item_type", 1);
					bundle.putSerializable("cn.talvora.easyanywhere.model_item_data",
							mDbMerchant.item2base(mDataForMerchant.get(position - 1)));
					intent.putExtras(bundle);
					startActivity(intent);

				}
			}
		});

		mListViewAdapter = new Adapter_MerchantList();
		mMerchantListView.setAdapter(mListViewAdapter);

		mMerchantListView.setOnScrollListener(new MyOnScrollListener());
		
		
		mMapViewBox = (RelativeLayout) findViewById(R.id.act_merchantlist_map_box);
		mMapView = (MapView) findViewById(R.id.act_merchantlist_mapview);

		mPagePrev = (Button) findViewById(R.id.act_merchant_mapview_btn_prev);
		mPageNext = (Button) findViewById(R.id.act_merchant_mapview_btn_next);

		mPagePrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentPage--;
				// The button stays disabled until loadMerchantDataByMap sets it again through
				// changeMapViewButton, which after a fetch happens only once the reply arrives, so
				// repeated taps cannot skip pages.
				mPagePrev.setEnabled(false);
				loadMerchantDataByMap();
			}
		});

		mPageNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentPage++;
				// Disabled for the same reason as the previous-page button.
				mPageNext.setEnabled(false);
				loadMerchantDataByMap();
			}
		});
	}

	/** 初始化地图 */
	private void initMapView() {

		super.initMapActivity(ApplicationTalvoRa.getInstance().getMapManager());

		mapController = mMapView.getController();
		mMapView.addView(mPopView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				null, MapView.LayoutParams.TOP_LEFT));
		View v = mPopView.findViewById(R.id.sys_map_popview_btn);
		// The popup's button stays hidden until showPopView is called with a detail intent.
		v.setVisibility(View.GONE);
		mMapView.setBuiltInZoomControls(false);
		mMapView.setDrawOverlayWhenZooming(true);
		mapController.setZoom(13);

		mSiteOverlay = new Custom_ItemizedOverlay(defaultMarker);
		mMapView.getOverlays().add(mSiteOverlay);

		myOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(myOverlay);
		/** 当前位置 */
		if (!StringUtils.isEmpty(ApplicationTalvoRa.getInstance().getLatitude())) {
			// getGeoPoint returns null for unparsable coordinates, in which case the map is not
			// moved.
			GeoPoint station = getGeoPoint(ApplicationTalvoRa.getInstance().getLongitude(), ApplicationTalvoRa
					.getInstance().getLatitude());
			if (station != null) {
				mapController.animateTo(station);
			}
		}
	}

	/** 加载地图商家数据 */
	private void loadMerchantDataByMap() {
		LogControl.i(TAG, "currentPage = " + currentPage + ", pageNo = " + mSearchItem.getPageNo());
		// When currentPage is within the pages already fetched, the page is read from the table;
		// otherwise the next network page is requested and its reply calls this method again.
		// Example: with pageNo 2 and currentPage 3, page 3 is fetched, and afterwards pageNo 3
		// lets rows 20 to 29 be read.
		if (mSearchItem.getPageNo() >= currentPage) {
			// Builds "offset,count"; page 3 gives "20,10".
			String limit = (currentPage - 1) * 10 + "," + 10;
			mDataForMap = mDbMerchant.getRowByLimit(limit, "id asc");

			LogControl.i(TAG, "mDataForMap = " + mDataForMap);

			// Previous is enabled past page 1, and next only when the page read back was a full
			// ten rows.
			changeMapViewButton(currentPage > 1, mDataForMap.size() == 10);
			loadMapData(mDataForMap);
		} else {
			mTaskFlag = String.valueOf(System.currentTimeMillis());
			showLoadingDialog("请稍等...");
			mSearchItem.setPageNo(mSearchItem.getPageNo() + 1);
			NetManager.doGetMerchantList(mTaskFlag, mSearchItem.getAreaId(), mSearchItem.getLongitude(),
					mSearchItem.getLatitude(), mSearchItem.getNodeId(), mSearchItem.getPageNo(),
					mSearchItem.getKeyword(),mSearchItem.getUsage());
			// The reply to this request is appended to the list and table.
			isClearList = false;
		}
	}

	private void changeMapViewButton(boolean pre, boolean next) {
		// 切换上一页，下一页
		mPagePrev.setEnabled(pre);
		mPageNext.setEnabled(next);

		// A disabled button is given the pressed drawable as its look.
		if (pre) {
			mPagePrev.setBackgroundResource(R.drawable.mapview_leftbtn_selector);
		} else {
			mPagePrev.setBackgroundResource(R.drawable.mapview_leftbtn_pressed);
		}

		if (next) {
			mPageNext.setBackgroundResource(R.drawable.mapview_rightbtn_selector);
		} else {
			mPageNext.setBackgroundResource(R.drawable.mapview_rightbtn_pressed);
		}
	}

	/** 加载商家地点数据 */
	private void loadMapData(List<MerchantItem> aList) {

		// Clears the markers of the previous page before the new ones are added.
		mSiteOverlay.clearOverlay();

		int size = aList.size();

		// Caps the markers at ten, one map page.
		if (size > 10) {
			size = 10;
		}

		for (int i = 0; i < size; i++) {
			MerchantItem item = aList.get(i);
			GeoPoint mGeoPoint = getGeoPoint(item.getLongitude(), item.getLatitude());

			Custom_OverlayItem overItem = new Custom_OverlayItem(mGeoPoint, item.getCompanyName(), null, defaultMarker,
					defaultMarker, getIntent(item));
			mSiteOverlay.addOverlay(overItem);
		}

		// 绑定当前用户位置
		if (!StringUtils.isEmpty(ApplicationTalvoRa.getInstance().getLongitude())) {
			super.showLocationOverlay(new Custom_OverlayItem(getGeoPoint(ApplicationTalvoRa.getInstance()
					.getLongitude(), ApplicationTalvoRa.getInstance().getLatitude()), "我的位置", null, locationMarker,
					null, null), false);

			/** 当前所在位置 */
			GeoPoint pt = animateTo(ApplicationTalvoRa.getInstance().getLongitude(), ApplicationTalvoRa.getInstance()
					.getLatitude());
			showPopView("我的位置", pt, null);

		} else {
			if (aList.size() > 0) {
				MerchantItem item = aList.get(0);
				GeoPoint pt = super.animateTo(item.getLongitude(), item.getLatitude());
				showPopView(item.getCompanyName(), pt, getIntent(item));
			}
		}

		mSiteOverlay.updateOverlay();
	}

	private Intent getIntent(MerchantItem item) {
		// Uses the same extras as a list-row click: type 1 and the item converted by item2base.
		Intent intent = new Intent(this, ActivityMerchantDetail.class);
		Bundle bundle = new Bundle();
		bundle.putInt("cn.talvora.easyanywhere.model_item_type", 1);
		bundle.putSerializable("cn.talvora.easyanywhere.model_item_data", mDbMerchant.item2base(item));
		intent.putExtras(bundle);
		return intent;
	}

	private GeoPoint getGeoPoint(String aLongitude, String aLatitude) {
		GeoPoint geoPoint = null;
		try {
			// Double.valueOf throws for null or non-numeric text; the exception is caught, so the
			// method returns null.
			geoPoint = getGeoPoint(Double.valueOf(aLongitude), Double.valueOf(aLatitude));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return geoPoint;
	}

	private GeoPoint getGeoPoint(double aLongitude, double aLatitude) {
		// Converts degrees to integer microdegrees, latitude first; 39.9 becomes 39900000, and the
		// cast truncates toward zero.
		return new GeoPoint((int) (aLatitude * 1E6), (int) (aLongitude * 1E6));
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void SitesOverlayOnTag(int i, Custom_OverlayItem mCustomItem) {
		// A marker tap shows that marker's title, position and detail intent in the popup.
		if (mCustomItem != null) {
			showPopView(mCustomItem.getTitle(), mCustomItem.getPoint(), mCustomItem.getIntent());
		}
	}

	@Override
	protected void SitesOverlayOnTag(GeoPoint geoPoint, MapView mapView) {
	}

	private void showPopView(CharSequence title, GeoPoint pt, final Intent mIntent) {
		LogControl.i(TAG, "showPopView(): title=" + title + " pt=" + pt, " mIntent = " + mIntent);
		((TextView) mPopView.findViewById(R.id.sys_map_popview_text)).setText(title);
		ImageView btn = (ImageView) mPopView.findViewById(R.id.sys_map_popview_btn);

		// The popup is clickable only when there is a detail to open; a click hides it and then
		// starts the detail screen.
		if (mIntent != null) {
			btn.setVisibility(View.VISIBLE);
			mPopView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hiddenPopView();
					startActivity(mIntent);
				}
			});
		} else {
			btn.setVisibility(View.GONE);
			mPopView.setOnClickListener(null);
		}

		// Anchors the popup's bottom centre at the given point.
		mMapView.updateViewLayout(mPopView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, pt, MapView.LayoutParams.BOTTOM_CENTER));
		mPopView.setVisibility(View.VISIBLE);
	}

	private void hiddenPopView() {
		mPopView.setVisibility(View.GONE);
	}

	private class Adapter_MerchantList extends BaseAdapter {
		/**
		 * Formats kilometres with one decimal place.
		 */
		private DecimalFormat df = new DecimalFormat("##0.0");

		@Override
		public int getCount() {
			return mDataForMerchant.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataForMerchant.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates and caches the child views only for new rows; recycled rows reuse the
			// holder stored in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(ActivityMerchantListForCover.this).inflate(
						R.layout.act_merchantlist_lv_items, null);
				viewHolder = new ViewHolder();
				viewHolder.cmpLogo = (ImageView) convertView.findViewById(R.id.act_merchant_merchantlist_lv_logo);
				viewHolder.cmpName = (TextView) convertView.findViewById(R.id.act_merchant_merchantlist_lv_name);
				viewHolder.printer = (TextView) convertView.findViewById(R.id.act_merchantlist_printer);
				viewHolder.show = (TextView) convertView.findViewById(R.id.act_merchantlist_show);
				viewHolder.cmpSummary = (TextView) convertView.findViewById(R.id.act_merchant_merchantlist_lv_summary);
				viewHolder.cmpDistance = (TextView) convertView.findViewById(R.id.act_merchantlist_distance);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			MerchantItem mData = mDataForMerchant.get(position);

			viewHolder.cmpName.setText(mData.getCompanyName());
			viewHolder.cmpSummary.setText(mData.getSummary());

			// A zero or negative distance hides the distance field.
			if (mData.getDistance() > 0) {
				viewHolder.cmpDistance.setVisibility(View.VISIBLE);
				viewHolder.cmpDistance.setText(distance(mData.getDistance()));
			} else {
				viewHolder.cmpDistance.setVisibility(View.GONE);
			}

			viewHolder.printer.setVisibility(mData.isCoufalg() ? View.VISIBLE : View.GONE);
			viewHolder.show.setVisibility(mData.isSmsfalg() ? View.VISIBLE : View.GONE);
			// Resets to the default image first, so a recycled row does not show the previous
			// merchant's logo while the new one loads.
			viewHolder.cmpLogo.setImageResource(R.drawable.sys_default_image);
			final String fileurl = mData.getLogo();
			final String filepath = SDTool.getInstance().getMerchantDir(mData.getCompanyId(), fileurl);
			// Tagging the logo with its file path lets the callback find it only while the row
			// still shows the same merchant; once the row has been recycled to another path,
			// findViewWithTag returns null and the bitmap is not applied.
			viewHolder.cmpLogo.setTag(filepath);
			final View headView = convertView;
			
			NetManager.doGetTalvoRaImage(fileurl, filepath, mHandler, 90, 90, new INetManagerDownload() {

				@Override
				public void onError() {
					
				}

				@Override
				public void onEnd(String aTaskFlag, String aFilePath, Bitmap bm) {
					try {
						if (headView != null) {
							ImageView lHead = (ImageView) headView.findViewWithTag(aFilePath);
							if (lHead != null) {
								lHead.setImageBitmap(bm);
								BitmapItemEx bitmapItemEx = new BitmapItemEx();
								bitmapItemEx.setBitmap(bm);
								bitmapItemEx.setImageView(lHead);
								bitmapItemEx.setBitmapPath(aFilePath);
								// Registered so that onDestroy can release the bitmap through
								// mListImageManager.
								bitmapItemEx.setPosition(position);
								// 将获取来的图片对象保存起来,方便退出时回收 
								
								mListImageManager.addBitmap(bitmapItemEx);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
			return convertView;
		}

		private class ViewHolder {
			ImageView cmpLogo;
			TextView cmpName, printer, show;
			TextView cmpSummary;
			TextView cmpDistance;
		}

		/**
		 * Treats the value as metres. Examples: 50 gives "100米内"; 432 rounds up to 440 and gives
		 * "440米"; 950 and exactly 1000 give "1Km"; 1234 gives "1.2Km".
		 */
		private String distance(double distance) {
			String strDistance;
			if (distance <= 100) {
				strDistance = "100米内";
			} else if (distance > 1000) {
				distance = distance / 1000 + 0.0;
				strDistance = df.format(distance) + "Km";
			} else if (distance > 900) {
				strDistance = "1Km";
			} else {
				distance = Math.ceil(distance / 10) * 10;
				strDistance = (int) distance + "米";
			}

			return strDistance;
		}
	}

	@Override
	protected boolean handleMessage(Message msg) {
		LogControl.i(TAG, "收到消息了：msg = " + msg.what);
		Bundle lBundle = msg.getData();

		// Only the reply to the newest request is handled; stale replies fall through untouched.
		if (mTaskFlag.equals(lBundle.getString("taskFlag"))) {

			// Defaults to -1 when the reply carries no return code, which counts as a failure.
			int lRetCode = lBundle.getInt("returnCode", -1);

			switch (msg.what) {
			case 1002:
				if (isRefresh) {
					mPullToRefreshListView.onRefreshComplete(true);
					isRefresh = false;
				} else {
					dismissLoadingDialog();
				}

				if (lRetCode == 0) {
					@SuppressWarnings("unchecked")
					ArrayList<MerchantItem> tmpList = (ArrayList<MerchantItem>) lBundle
							.getSerializable("list");

					// A full page of ten rows means more rows may exist.
					mHasNextData = tmpList.size() == 10;

					if (tmpList.isEmpty()) {
						Toast.makeText(this, "无数据...", Toast.LENGTH_LONG).show();

						// An empty page undoes the page increment made for it, and in map mode
						// steps back to the previous map page as well.
						if (mSearchItem.getPageNo() > 1) {
							mSearchItem.setPageNo(mSearchItem.getPageNo() - 1);
						}

						if (!isShowListView) {
							currentPage--;
						}
					}

					// Clears both stores together so the table keeps mirroring the list that map
					// offsets rely on.
					if (isClearList) {
						mDataForMerchant.clear();
						mDbMerchant.deleteAll();
					}
					mDataForMerchant.addAll(tmpList);
					mDbMerchant.insertList(tmpList);

					if (isShowListView) {
						mListViewAdapter.notifyDataSetChanged();
					} else {
						// In map mode the page is drawn again, now found in the table.
						loadMerchantDataByMap();
					}
				} else {
					if (lRetCode == -1000) {
						showToast("网络太差，操作失败");
						// A failed refresh keeps the rows shown, so the page number counts them again.
						if (isClearList) {
							mSearchItem.setPageNo((mDataForMerchant.size() + 9) / 10);
						} else if (mSearchItem.getPageNo() > 1) {
							mSearchItem.setPageNo(mSearchItem.getPageNo() - 1);
						}

						// In map mode the map steps back and redraws the previous page from the
						// table.
						if (!isShowListView) {
							currentPage--;
							loadMerchantDataByMap();
						}
					} else {
						showToast("操作失败");
						// A failed refresh keeps the rows shown, so the page number counts them again.
						if (isClearList) {
							mSearchItem.setPageNo((mDataForMerchant.size() + 9) / 10);
						} else if (mSearchItem.getPageNo() > 1) {
							mSearchItem.setPageNo(mSearchItem.getPageNo() - 1);
						}

						if (!isShowListView) {
							currentPage--;
							loadMerchantDataByMap();
						}
					}
				}
				break;

			default:
				break;
			}
		}
		return false;
	}

	/** 
     * 滚动时一些状态的监听 
     */  
    private class MyOnScrollListener implements AbsListView.OnScrollListener{  
          
        @Override  
        public void onScroll(AbsListView view, int firstVisibleItem,  
                int visibleItemCount, int totalItemCount) {  
        	curPosition = firstVisibleItem;
        	visibleLastIndex = curPosition + visibleItemCount;
        }  
  
        @Override  
        public void onScrollStateChanged(AbsListView view, int scrollState) {  
        	// Adds one for the header row. Example: with 10 rows the count is 11, and first
        	// visible 5 with 6 visible also gives 11, so the next page loads.
        	int itemsLastIndex = mListViewAdapter.getCount() + 1;
        	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == itemsLastIndex && mHasNextData) {
				mTaskFlag = String.valueOf(System.currentTimeMillis());
				showLoadingDialog("请稍等...");
				mSearchItem.setPageNo(mSearchItem.getPageNo() + 1);
				NetManager.doGetMerchantList(mTaskFlag, mSearchItem.getAreaId(), mSearchItem.getLongitude(),
						mSearchItem.getLatitude(), mSearchItem.getNodeId(), mSearchItem.getPageNo(),
						mSearchItem.getKeyword(),mSearchItem.getUsage());
				// The reply to this request is appended to the loaded rows.
				isClearList = false;
			} 
        }  
    }  

}
