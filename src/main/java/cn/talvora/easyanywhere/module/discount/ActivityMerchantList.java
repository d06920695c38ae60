/*
 * Shows the merchants that match the app-wide search item, ten per page, either as a
 * pull-to-refresh list or as markers on a map. Every fetch goes through
 * NetManager.doGetMerchantList under a fresh time-stamp task flag, and handleMessage drops any
 * reply whose flag is not the newest. Each accepted page is added to the in-memory list and to the
 * DBMerchantList table, and the map side reads that table back in ten-row slices. isClearList
 * tells the reply handler whether to replace or append, and isRefresh tells it whether to end the
 * pull animation or the loading dialog. Comparing currentPage with the search item's page number
 * decides whether the map can draw from the table or must fetch one more server page first.
 */
package cn.talvora.easyanywhere.module.discount;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshBase.OnRefreshListener;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshListView;
import cn.talvora.easyanywhere.db.DBArea;
import cn.talvora.easyanywhere.db.DBMerchantList;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;
import cn.talvora.easyanywhere.listeners.PullToRefreshConfig;
import cn.talvora.easyanywhere.model.AreaItem;
import cn.talvora.easyanywhere.model.BitmapItemEx;
import cn.talvora.easyanywhere.model.MerchantItem;
import cn.talvora.easyanywhere.model.SearchItem;
import cn.talvora.easyanywhere.module.ActivityBaseMap;
import cn.talvora.easyanywhere.service.ListImageManagerEx;
import cn.talvora.easyanywhere.service.NetManager;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ActivityMerchantList extends ActivityBaseMap {
	private static String TAG = "ActivityMerchantList";

	private PullToRefreshListView mPullToRefreshListView;

	private ListView mMerchantListView;

	private Adapter_MerchantList mListViewAdapter;

	private ListImageManagerEx mListImageManager;

	private RelativeLayout mMapViewBox;

	/**
	 * Static, so every instance of this activity shares it. It holds the flag of the newest
	 * request, and handleMessage ignores replies carrying any other flag.
	 */
	private static String mTaskFlag = "";

	/**
	 * isRefresh is set only by pull-to-refresh and cleared when its reply arrives. isClearList is
	 * true for full reloads (first load, refresh), which replace the rows, and false for next-page
	 * fetches, which append.
	 */
	private boolean isRefresh = false, isClearList = false;

	/** 当前页 */
	private int currentPage = 1;

	/**
	 * Comes from the application-wide data and is changed in place. Its page number counts how
	 * many server pages this screen holds.
	 */
	private SearchItem mSearchItem;

	/**
	 * mDataForMerchant holds every fetched row in arrival order and backs the list adapter.
	 * mDataForMap holds only the ten-row slice currently drawn on the map.
	 */
	private List<MerchantItem> mDataForMerchant, mDataForMap;

	/** 还有下一页数据 */
	private boolean mHasNextData = true;

	/**
	 * True while the list is shown, false while the map box is shown. Only the right header button
	 * flips it.
	 */
	private boolean isShowListView = true;

	private Button mPagePrev;

	private Button mPageNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_merchantlist);

		initData();

		initHeaderView();

		initOtherView();

		// Uses mMapView, which initOtherView looks up, so it must run after initOtherView.
		initMapView();

		loadMerchantData();
	}

	private void initData() {
		mListImageManager = new ListImageManagerEx(7);
		mSearchItem = ApplicationTalvoRa.getInstance().getData().getSearchItem();

		mDataForMerchant = new ArrayList<MerchantItem>();
		mDataForMap = new ArrayList<MerchantItem>();

		mDbMerchant = new DBMerchantList(this);
		// Starts with an empty table, so map slices only ever contain rows fetched by this screen.
		mDbMerchant.deleteAll();
	}

	private void initHeaderView() {
		ImageButton btnBack = (ImageButton) super.findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMerchantList.this.finish();
			}
		});

		TextView tmpTextView = (TextView) super.findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("商家列表");
		tmpTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
				.getDrawable(R.drawable.sys_header_middle_img), null);
		tmpTextView.setCompoundDrawablePadding(6);
		tmpTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMerchantList.this.finish();
			}
		});

		final ImageButton rightBtn = (ImageButton) super.findViewById(R.id.sys_header_right_btn);

		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setImageResource(R.drawable.sys_header_map_btn_normal);
		rightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowListView) {

					mPullToRefreshListView.setVisibility(View.GONE);
					mMapViewBox.setVisibility(View.VISIBLE);
					rightBtn.setImageResource(R.drawable.sys_header_list_btn_normal);

					// Maps the first visible list row to a map page by integer division; row 0 is
					// the header row, so row 23 (merchant 23) gives page 3.
					currentPage = (Math.max(curPosition - 1, 0) / 10) + 1;
					// Either draws that page from the table or, if it has not been fetched yet,
					// requests the next server page.
					loadMerchantDataByMap();

				} else {

					mPullToRefreshListView.setVisibility(View.VISIBLE);
					mMapViewBox.setVisibility(View.GONE);
					rightBtn.setImageResource(R.drawable.sys_header_map_btn_normal);
					// Pages fetched while the map was showing were added to mDataForMerchant
					// without notifying the adapter, so the list is redrawn here.
					mListViewAdapter.notifyDataSetChanged();
				}
				// Flipped after the branch, so inside the branch the flag still names the view
				// being left.
				isShowListView = !isShowListView;
			}
		});
	}

	private void initOtherView() {
		mPullToRefreshListView = (PullToRefreshListView) super.findViewById(R.id.act_merchantlist_listview);
		mPullToRefreshListView.setPullToRefreshConfig(PullToRefreshConfig.getInstance());
		mPullToRefreshListView.init();
		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				isRefresh = true;
				mTaskFlag = String.valueOf(System.currentTimeMillis());
				// A refresh restarts at page 1. Because isClearList is true, the reply replaces
				// both the list and the table.
				mSearchItem.setPageNo(1);
				NetManager.doGetMerchantList(mTaskFlag, mSearchItem.getAreaId(), mSearchItem.getLongitude(),
						mSearchItem.getLatitude(), mSearchItem.getNodeId(), mSearchItem.getPageNo(),
						mSearchItem.getKeyword(), mSearchItem.getUsage());
				isClearList = true;
			}
		});
		mMerchantListView = mPullToRefreshListView.getRefreshableView();

		super.configListView(mMerchantListView);

		mPullToRefreshListView.setVisibility(View.VISIBLE);

		this.mMerchantListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Row 0 is the pull-to-refresh header, so list row n maps to data index n - 1.
				if (position > 0) {
					Intent intent = new Intent(ActivityMerchantList.this, ActivityMerchantDetail.class);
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
		this.mMerchantListView.setAdapter(mListViewAdapter);
		this.mMerchantListView.setOnScrollListener(new MyOnScrollListener());

		mMapViewBox = (RelativeLayout) super.findViewById(R.id.act_merchantlist_map_box);

		mMapView = (MapView) findViewById(R.id.act_merchantlist_mapview);

		mPagePrev = (Button) findViewById(R.id.act_merchant_mapview_btn_prev);
		mPageNext = (Button) findViewById(R.id.act_merchant_mapview_btn_next);

		mPagePrev.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				currentPage -= 1;
				// Disabled at once so repeated taps cannot step currentPage several times before a
				// page is drawn. changeMapViewButton sets the button again once a slice is shown.
				mPagePrev.setEnabled(false);
				loadMerchantDataByMap();
			}
		});
		mPageNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				currentPage += 1;
				mPageNext.setEnabled(false);
				loadMerchantDataByMap();
			}
		});
	}

	private void initMapView() {
		super.initMapActivity(ApplicationTalvoRa.getInstance().getMapManager());
		mapController = mMapView.getController();
		mMapView.addView(mPopView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.TOP_LEFT));
		mPopView.findViewById(R.id.sys_map_popview_btn).setVisibility(View.GONE);
		mMapView.setBuiltInZoomControls(false);
		mMapView.setDrawOverlayWhenZooming(true);
		mapController.setZoom(13);
		mSiteOverlay = new Custom_ItemizedOverlay(defaultMarker);
		mMapView.getOverlays().add(mSiteOverlay);
		myOverlay = new MyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(myOverlay);
		// The map only centres on the device position when a latitude is known. getGeoPoint
		// returns null for text that does not parse.
		if (!StringUtils.isEmpty(ApplicationTalvoRa.getInstance().getLatitude())) {
			GeoPoint station = getGeoPoint(ApplicationTalvoRa.getInstance().getLongitude(), ApplicationTalvoRa
					.getInstance().getLatitude());
			if (station != null) {
				mapController.animateTo(station);
			}
		}

	}

	/**
	 * This is the initial full load: it fetches page 1 with a blocking dialog and replaces
	 * whatever the list holds.
	 */
	private void loadMerchantData() {
		mTaskFlag = String.valueOf(System.currentTimeMillis());
		showLoadingDialog("请稍等...");
		mSearchItem.setPageNo(1);
		NetManager.doGetMerchantList(mTaskFlag, mSearchItem.getAreaId(), mSearchItem.getLongitude(),
				mSearchItem.getLatitude(), mSearchItem.getNodeId(), mSearchItem.getPageNo(), mSearchItem.getKeyword(),
				mSearchItem.getUsage());
		isClearList = true;
	}

	private void loadMerchantDataByMap() {
		LogControl.i(TAG, "currentPage = " + currentPage + ", pageNo = " + mSearchItem.getPageNo());
		// If enough server pages are stored, the slice is read locally. For example, currentPage 3
		// gives limit "20,10", which means rows 21 to 30 ordered by id.
		if (mSearchItem.getPageNo() >= currentPage) {
			String limit = (currentPage - 1) * 10 + "," + 10;
			mDataForMap = mDbMerchant.getRowByLimit(limit, "id asc");

			LogControl.i(TAG, "mDataForMap = " + mDataForMap);
			// Prev is allowed past page 1. Next is allowed only when the slice came back full: 23
			// stored rows on page 3 give 3 rows, so Next is off.
			changeMapViewButton(currentPage > 1, mDataForMap.size() == 10);
			loadMapData(mDataForMap);

		} else {
			mTaskFlag = String.valueOf(System.currentTimeMillis());
			showLoadingDialog("请稍等...");
			// Fetches exactly one page ahead and appends it. When the reply arrives with the map
			// showing, handleMessage calls this method again, and the stored page count now covers
			// currentPage.
			mSearchItem.setPageNo(mSearchItem.getPageNo() + 1);
			NetManager.doGetMerchantList(mTaskFlag, mSearchItem.getAreaId(), mSearchItem.getLongitude(),
					mSearchItem.getLatitude(), mSearchItem.getNodeId(), mSearchItem.getPageNo(),
					mSearchItem.getKeyword(), mSearchItem.getUsage());
			isClearList = false;

		}
	}

	/**
	 * An enabled button gets its selector background, and a disabled one gets the fixed
	 * pressed-look drawable.
	 */
	private void changeMapViewButton(boolean pre, boolean next) {
		mPagePrev.setEnabled(pre);
		mPageNext.setEnabled(next);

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

	private void loadMapData(List<MerchantItem> aList) {
		// Drops the previous page's markers before adding at most ten new ones. Each marker
		// carries an intent that opens that merchant's detail screen.
		mSiteOverlay.clearOverlay();
		int size = aList.size();
		int len = size > 10 ? 10 : size;
		for (int i = 0; i < len; i++) {
			MerchantItem item = aList.get(i);
			GeoPoint mGeoPoint = getGeoPoint(item.getLongitude(), item.getLatitude());
			Custom_OverlayItem overItem = new Custom_OverlayItem(mGeoPoint, item.getCompanyName(), null, defaultMarker,
					defaultMarker, getIntent(item));
			mSiteOverlay.addOverlay(overItem);
		}
		AreaItem areaItem = new DBArea(getBaseContext()).getOne(ApplicationTalvoRa.getInstance()
				.getLocationAreaName());
		LogControl.i("talvora", "areaItem = " + areaItem);
		// When the area found from the device location has the same id as the area chosen in
		// settings, the map centres on "my location". Otherwise it centres on the first merchant
		// and opens its pop-up.
		if (areaItem != null && areaItem.getAreaId() == ApplicationTalvoRa.getInstance().getSettingAreaId()) {
			super.showLocationOverlay(new Custom_OverlayItem(getGeoPoint(ApplicationTalvoRa.getInstance()
					.getLongitude(), ApplicationTalvoRa.getInstance().getLatitude()), "我的位置", null, locationMarker,
					null, null), false);
			GeoPoint pt = animateTo(ApplicationTalvoRa.getInstance().getLongitude(), ApplicationTalvoRa.getInstance()
					.getLatitude());
			showPopView("我的位置", pt, null);

		} else if (aList.size() > 0) {
			MerchantItem item = aList.get(0);
			GeoPoint pt = super.animateTo(item.getLongitude(), item.getLatitude());
			showPopView(item.getCompanyName(), pt, getIntent(item));
		}

		// Called once after every marker is added, so the overlay is redrawn a single time.
		mSiteOverlay.updateOverlay();
	}

	/**
	 * Builds the same extras as a list-row click: item type 1 plus the merchant converted by
	 * item2base.
	 */
	private Intent getIntent(MerchantItem item) {
		Intent intent = new Intent(this, ActivityMerchantDetail.class);
		Bundle bundle = new Bundle();
		bundle.putInt("cn.talvora.easyanywhere.model_item_type", 1);
		bundle.putSerializable("cn.talvora.easyanywhere.model_item_data", mDbMerchant.item2base(item));
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Parses both strings. For null or non-numeric input it prints the exception and returns null,
	 * so callers have to check the result.
	 */
	private GeoPoint getGeoPoint(String aLongitude, String aLatitude) {
		GeoPoint geoPoint = null;
		try {
			geoPoint = getGeoPoint(Double.valueOf(aLongitude), Double.valueOf(aLatitude));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return geoPoint;
	}

	private GeoPoint getGeoPoint(double aLongitude, double aLatitude) {
		// GeoPoint takes microdegrees with latitude first. Longitude 116.4 and latitude 39.9
		// become (39900000, 116400000), and the cast truncates toward zero.
		return new GeoPoint((int) (aLatitude * 1E6), (int) (aLongitude * 1E6));
	}

	/**
	 * curPosition is the first visible list row, counting the header, and it picks the map page.
	 * visibleLastIndex is one past the last visible row.
	 */
	private int curPosition = 0;
	private DBMerchantList mDbMerchant = null;
	private int visibleLastIndex = 0;

	private class MyOnScrollListener implements OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			curPosition = firstVisibleItem;
			visibleLastIndex = firstVisibleItem + visibleItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// This is the adapter count plus the header row. Equality with visibleLastIndex means
			// the final row is on screen when scrolling stops.
			int lastIndex = mListViewAdapter.getCount() + 1;
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
				// Stays true only while the last reply was a full page of ten, so a short page
				// stops further loading.
				if (mHasNextData) {
					mTaskFlag = String.valueOf(System.currentTimeMillis());
					showLoadingDialog("请稍等...");
					mSearchItem.setPageNo(mSearchItem.getPageNo() + 1);
					NetManager.doGetMerchantList(mTaskFlag, mSearchItem.getAreaId(), mSearchItem.getLongitude(),
							mSearchItem.getLatitude(), mSearchItem.getNodeId(), mSearchItem.getPageNo(),
							mSearchItem.getKeyword(), mSearchItem.getUsage());
					isClearList = false;

				}

			}
		}
	}

	/**
	 * Binds each merchant row through a ViewHolder and starts a logo download per bind. The
	 * download callback finds its image view by file-path tag.
	 */
	private class Adapter_MerchantList extends BaseAdapter {
		private DecimalFormat df = new DecimalFormat("##0.0");

		public int getCount() {
			return mDataForMerchant.size();
		}

		public Object getItem(int position) {
			return mDataForMerchant.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final View headView;
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(ActivityMerchantList.this).inflate(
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
			// A distance of zero or less hides the label. longValue drops fractional metres before
			// formatting.
			if (mData.getDistance() > 0) {
				viewHolder.cmpDistance.setVisibility(View.VISIBLE);
				viewHolder.cmpDistance.setText(distance(mData.getDistance().longValue()));
			} else {
				viewHolder.cmpDistance.setVisibility(View.GONE);
			}
			viewHolder.printer.setVisibility(mData.isCoufalg() ? View.VISIBLE : View.GONE);
			viewHolder.show.setVisibility(mData.isSmsfalg() ? View.VISIBLE : View.GONE);

			// The placeholder is set first so a recycled row does not keep the previous merchant's
			// logo until the download ends.
			viewHolder.cmpLogo.setImageResource(R.drawable.sys_default_image);
			headView = convertView;
			String fileurl = mData.getLogo();
			String filepath = SDTool.getInstance().getMerchantDir(mData.getCompanyId(), fileurl);
			// The tag is what onEnd searches for. If the row has since been rebound to another
			// merchant, the tag differs, the lookup returns null, and the bitmap is not applied.
			viewHolder.cmpLogo.setTag(filepath);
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
								bitmapItemEx.setPosition(position);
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

		/**
		 * Worked cases: 50 gives "100米内", 345 gives ceil(34.5)*10 = "350米", 950 gives "1Km", and
		 * 1234 gives "1.2Km" through the "##0.0" pattern.
		 */
		private String distance(double distance) {
			String strDistance;
			if (distance <= 100) {
				strDistance = "100米内";
			} else if (distance > 1000) {
				strDistance = df.format(0 + (distance / 1000)) + "Km";
			} else if (distance > 900) {
				strDistance = "1Km";
			} else { // ceil向上取整 floor向下取整
				strDistance = (int) (Math.ceil(distance / 10) * 10) + "米";
			}
			return strDistance;
		}

		private class ViewHolder {
			ImageView cmpLogo;
			TextView cmpName;
			TextView printer;
			TextView show;
			TextView cmpSummary;
			TextView cmpDistance;
		}

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void SitesOverlayOnTag(int i, Custom_OverlayItem mCustomItem) {
		if (mCustomItem != null) {
			showPopView(mCustomItem.getTitle(), mCustomItem.getPoint(), mCustomItem.getIntent());
		}
	}

	@Override
	protected void SitesOverlayOnTag(GeoPoint geoPoint, MapView mapView) {

	}

	/**
	 * The pop-up is clickable and shows its button only when an intent is given. It is anchored
	 * bottom-centre on the point, so it sits above the marker.
	 */
	private void showPopView(CharSequence title, GeoPoint pt, final Intent mIntent) {
		LogControl.i(TAG, "showPopView(): title=" + title + " pt=" + pt, " mIntent = " + mIntent);
		((TextView) mPopView.findViewById(R.id.sys_map_popview_text)).setText(title);
		ImageView btn = (ImageView) mPopView.findViewById(R.id.sys_map_popview_btn);
		if (mIntent != null) {
			btn.setVisibility(View.VISIBLE);
			mPopView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					hiddenPopView();
					startActivity(mIntent);
				}
			});
		} else {
			btn.setVisibility(View.GONE);
			mPopView.setOnClickListener(null);
		}
		mMapView.updateViewLayout(mPopView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, pt, MapView.LayoutParams.BOTTOM_CENTER));
		mPopView.setVisibility(View.VISIBLE);
	}

	private void hiddenPopView() {
		mPopView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the bitmaps registered by the adapter's download callbacks.
		mListImageManager.clear();
	}

	@Override
	protected boolean handleMessage(Message msg) {
		LogControl.i(TAG, "收到消息了：msg = " + msg.what);
		Bundle lBundle = msg.getData();
		// Replies from superseded requests are ignored. A missing return code defaults to -1 and
		// falls into the generic failure branch.
		if (mTaskFlag.equals(lBundle.getString("taskFlag"))) {
			int lRetCode = lBundle.getInt("returnCode", -1);
			switch (msg.what) {
				case 1002:

				// A pull-to-refresh reply ends the pull animation. Any other reply closes the
				// loading dialog opened with the request.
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

					// A full page of ten means another page may exist. Anything shorter stops both
					// list scrolling and further map fetches.
					mHasNextData = tmpList.size() == 10;

					if (tmpList.isEmpty()) {
						Toast.makeText(ActivityMerchantList.this, "嗯？没有这个耶！", Toast.LENGTH_LONG).show();
						// An empty page steps the page count back so it still equals the pages
						// held. On the map currentPage steps back too: at page 3 with 2 pages
						// held, an empty page 3 leaves both at 2, and the redraw below shows rows
						// 11 to 20.
						if (mSearchItem.getPageNo() > 1) {
							mSearchItem.setPageNo(mSearchItem.getPageNo() - 1);
						}

						if (!isShowListView) {
							currentPage -= 1;
						}
					}

					// The table mirrors the list, so both are cleared together and then both
					// receive the same rows.
					if (isClearList) {
						mDataForMerchant.clear();
						mDbMerchant.deleteAll();
					}
					mDataForMerchant.addAll(tmpList);
					mDbMerchant.insertList(tmpList);

					if (isShowListView) {
						mListViewAdapter.notifyDataSetChanged();
					} else {
						// With the map showing, the call runs again and now finds the page stored,
						// so it draws the slice and resets the page buttons.
						loadMerchantDataByMap();
					}

				} else if (lRetCode == -1000) {
					showToast("网络太差，操作失败");
					// A failed refresh keeps the rows shown, so the page number counts them again.
					if (isClearList) {
						// Ceiling division: 23 kept rows give page 3, and no rows give page 0.
						mSearchItem.setPageNo((mDataForMerchant.size() + 9) / 10);
					} else if (mSearchItem.getPageNo() > 1) {
						mSearchItem.setPageNo(mSearchItem.getPageNo() - 1);
					}
					
					// On the map, currentPage is stepped back and the previous slice is redrawn.
					// That redraw also re-enables the page button disabled by the tap.
					if (!isShowListView) {
						currentPage -= 1;
						loadMerchantDataByMap();
					}
				} else {
					// Any other return code, including a missing one, is reported as a plain
					// failure and handled the same way as the network case.
					showToast("操作失败");
					// A failed refresh keeps the rows shown, so the page number counts them again.
					if (isClearList) {
						mSearchItem.setPageNo((mDataForMerchant.size() + 9) / 10);
					} else if (mSearchItem.getPageNo() > 1) {
						mSearchItem.setPageNo(mSearchItem.getPageNo() - 1);
					}

					if (!isShowListView) {
						currentPage -= 1;
						loadMerchantDataByMap();
					}
				}
				break;
			}
		}
		return false;
	}
}
