/*
 * Abstract base for map screens on the Baidu map activity. In onCreate it loads the marker
 * drawables, inflates a hidden pop-up view, builds a message handler and registers a broadcast
 * receiver, and onDestroy tears these down. Broadcasts with an int RECEIVE_FLAG extra become
 * handler messages that reach the subclass's handleMessage on the main thread.
 * Custom_ItemizedOverlay keeps its own item list and sends taps and drawing to the
 * SitesOverlayOnTag and SitesOverlayDraw hooks, so subclasses handle map events without
 * subclassing the overlay. Helpers cover coordinate conversion, camera moves, the location marker
 * layer, navigation, dialing, toasts, a loading dialog and list styling.
 */
package cn.talvora.easyanywhere.module;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.TalvoRaContants;
import cn.talvora.easyanywhere.common.utils.StringUtils;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityBaseMap extends MapActivity implements TalvoRaContants {

	protected Context mContext = null;
	protected BroadcastDdp mBroadcastDdp;
	protected Handler mHandler;
	/**
	 * When true, a back key press skips the default handling and returns onKeyDownByBack's result
	 * instead.
	 */
	protected boolean KEY_DOWN_KEYCODE_BACK = false;// 是否重载"返回键"方法
	protected Custom_ItemizedOverlay mSiteOverlay;// 标点图层
	protected Drawable defaultMarker = null;// 标点图标
	protected Drawable locationMarker = null;// 定位标点图标
	protected View mPopView = null;// 点击标点时显示的PopView
	protected MapView mMapView = null;
	protected MapController mapController = null;// 地图控制器类型
	/**
	 * Stays null unless a subclass assigns it, and onResume and onPause then switch the compass on
	 * and off.
	 */
	protected MyLocationOverlay myOverlay = null;
	/**
	 * Created lazily by showLocationOverlay and added to the map's overlays only on that first
	 * creation.
	 */
	protected Custom_ItemizedOverlay mLocationSiteOverlay = null;// 定位标点图层
	/**
	 * Replaced on each showLoadingDialog call and released in onDestroy.
	 */
	private LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before super.onCreate, ahead of any content view,
		// because window features cannot be requested once content has been added.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mContext = this;
		defaultMarker = getMarker(R.drawable.map_yellow);
		locationMarker = getMarker(R.drawable.map_blue);
		// Inflated with no parent and hidden; nothing in this class attaches it to the map.
		mPopView = super.getLayoutInflater().inflate(R.layout.sys_map_popview, null);
		mPopView.setVisibility(View.INVISIBLE);
		ApplicationTalvoRa.getInstance().addActivity(this);
		// The handler is built before the receiver is registered because BroadcastDdp posts into
		// mHandler. Since it is created on the main thread, handleMessage runs there.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return ActivityBaseMap.this.handleMessage(msg);
			}
		});
		registerBroadcastDdp();
	}

	/**
	 * @param msg
	 * @return 返回true: 表示停止该消息的传播; false: 表示接着传播该消息
	 */
	protected abstract boolean handleMessage(Message msg);

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is diverted, and only while KEY_DOWN_KEYCODE_BACK is set; in that case
		// super.onKeyDown is not called.
		if (keyCode == KeyEvent.KEYCODE_BACK && KEY_DOWN_KEYCODE_BACK) {
			return onKeyDownByBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The default returns false, reporting the key as unhandled; subclasses that set the flag
	 * override this to act on back.
	 */
	protected boolean onKeyDownByBack() {// onKeyDown的拦截处理
		return false;
	}

	@Override
	protected void onResume() {
		// 启用指南针
		if (myOverlay != null) {
			myOverlay.enableCompass();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// 反注册：通知不需要实时刷新方向
		if (myOverlay != null) {
			myOverlay.disableCompass();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clearing each drawable's callback detaches it from the view that last drew it, so the
		// drawable does not hold a reference to that view.
		defaultMarker.setCallback(null);
		defaultMarker = null;
		locationMarker.setCallback(null);
		locationMarker = null;

		// Errors from releasing the dialog or unregistering are only printed, so super.onDestroy
		// still runs.
		try {
			if (mLoadingDialog != null) {
				mLoadingDialog.release();
			}
			unRegisterBroadcastDdp();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * 去除Title
	 */
	protected void setNoTitle() {
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * 无参跳转
	 * 
	 * @param mClass
	 *            目标Aty的class
	 */
	protected void startActivity(Class<?> mClass) {
		startActivity(mClass, null, false);
	}

	/**
	 * 有参跳转
	 * 
	 * @param mClass
	 *            目标Aty的class
	 * @param mBundle
	 *            目标Aty参数
	 */
	protected void startActivity(Class<?> mClass, Bundle mBundle) {
		startActivity(mClass, mBundle, false);
	}

	/**
	 * 跳转
	 * 
	 * @param mClass
	 *            目标Aty的class
	 * @param mBundle
	 *            目标Aty参数(无参数可空)
	 * @param finish
	 *            跳转后当前Aty是否关闭
	 */
	protected void startActivity(Class<?> mClass, Bundle mBundle, boolean finish) {
		// With finish true, the new activity is started first and the current one is finished
		// afterwards. A null bundle adds no extras.
		Intent mIntent = new Intent(this, mClass);
		if (mBundle != null) {
			mIntent.putExtras(mBundle);
		}
		startActivity(mIntent);
		if (finish) {
			finish();
		}
	}

	/**
	 * Item list for one marker layer. The map only sees list changes after populate runs, so edits
	 * must be followed by updateOverlay.
	 */
	public class Custom_ItemizedOverlay extends ItemizedOverlay<Custom_OverlayItem> {
		private List<Custom_OverlayItem> mCustomItemData = new ArrayList<Custom_OverlayItem>();

		public Custom_ItemizedOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));// 以图标的下中心为定位点,相当于用底部定位(默认以中心定位)
			// The super call runs before mCustomItemData is initialized, but this populate runs
			// afterwards, so the layer starts with zero items.
			super.populate();// 刷新Item
		}

		/**
		 * 清空Overlay
		 */
		public void clearOverlay() {
			mCustomItemData.clear();
		}

		/**
		 * 添加新的一个 Overlay
		 * 
		 * @param aCustomOverlayItem
		 */
		public void addOverlay(Custom_OverlayItem aCustomOverlayItem) {
			mCustomItemData.add(aCustomOverlayItem);
		}

		/**
		 * 添加所有的 Overlay
		 * 
		 * @param aCustomItemData
		 */
		public void addOverlay(List<Custom_OverlayItem> aCustomItemData) {
			// Replaces the backing list with the caller's list rather than copying it, so later
			// changes the caller makes to that list show up in this layer.
			mCustomItemData = aCustomItemData;
		}

		/**
		 * 在 Overlay 中添加一个元素
		 * 
		 * @param aCustomOverlayItem
		 */
		public void addToOverlay(Custom_OverlayItem aCustomOverlayItem) {
			mCustomItemData.add(aCustomOverlayItem);
		}

		/**
		 * 在 Overlay 中添加一组元素
		 * 
		 * @param aCustomItemData
		 */
		public void addToOverlay(List<Custom_OverlayItem> aCustomItemData) {
			// Appends to the current backing list; if addOverlay(List) set that list, the caller's
			// list changes too.
			mCustomItemData.addAll(aCustomItemData);
		}

		/**
		 * 刷新图层
		 */
		public void updateOverlay() {
			super.populate();
		}

		@Override
		protected Custom_OverlayItem createItem(int i) {
			// populate requests each index from 0 to size()-1.
			return mCustomItemData.get(i);
		}

		@Override
		public int size() {
			return mCustomItemData.size();
		}

		@Override
		protected boolean onTap(int i) {
			// Focus is set before the subclass hook runs, and returning true marks the tap as
			// handled.
			super.setFocus(mCustomItemData.get(i));
			SitesOverlayOnTag(i, mCustomItemData.get(i));
			return true;
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			// The hook sees every tap on this layer before the base class decides whether to
			// consume it.
			SitesOverlayOnTag(p, mapView);
			return super.onTap(p, mapView);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			// The subclass hook draws after the layer's markers for each call the map makes.
			SitesOverlayDraw(canvas, mapView, shadow);
		}
	}

	/**
	 * Map item that carries its own marker, an alternate heart drawable and an Intent that the
	 * subclass reads back through getIntent.
	 */
	public class Custom_OverlayItem extends OverlayItem {
		private Drawable marker = null;
		private Drawable heart = null;
		private boolean isHeart = false;
		private Intent mIntent = null;

		public Custom_OverlayItem(GeoPoint pt, String title, String snippet, Drawable aMarker, Drawable aHeart, Intent aIntent) {
			super(pt, title, snippet);
			marker = aMarker;
			heart = aHeart;
			mIntent = aIntent;
		}

		@Override
		public Drawable getMarker(int stateBitset) {
			// toggleHeart decides which drawable is returned, and setState applies the map's state
			// bits, such as focus, to that drawable before drawing.
			Drawable aMarker = isHeart ? heart : marker;
			OverlayItem.setState(aMarker, stateBitset);
			return aMarker;
		}

		public Intent getIntent() {
			return mIntent;
		}

		public void toggleHeart() {
			isHeart = !isHeart;
		}
	}

	/**
	 * Called after a marker tap, with the tapped item's index and the item itself.
	 */
	protected abstract void SitesOverlayOnTag(int index, Custom_OverlayItem aItem);

	/**
	 * Called for every tap on a layer, with the tapped map point.
	 */
	protected abstract void SitesOverlayOnTag(GeoPoint geoPoin, MapView mapView);

	/**
	 * Empty by default; override it to draw extra content after each layer's markers.
	 */
	protected void SitesOverlayDraw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	protected Drawable getMarker(int aMarkerResId) {
		Drawable aMarker = getResources().getDrawable(aMarkerResId);
		// The drawable is bounded to its intrinsic size because an overlay needs bounds on its
		// marker before it can draw it.
		aMarker.setBounds(0, 0, aMarker.getIntrinsicWidth(), aMarker.getIntrinsicHeight());
		return aMarker;
	}

	protected GeoPoint animateTo(double aLongitude, double aLatitude) {
		// GeoPoint takes latitude first and then longitude, both in integer micro-degrees, so the
		// arguments are swapped and scaled: longitude 116.25 and latitude 39.5 become
		// GeoPoint(39500000, 116250000). The cast truncates toward zero.
		GeoPoint point = new GeoPoint((int) (aLatitude * 1E6), (int) (aLongitude * 1E6));
		animateTo(point);
		return point;
	}

	protected GeoPoint animateTo(String aLongitude, String aLatitude) {
		GeoPoint point = null;
		try {
			// A null or unparsable string makes parseDouble throw; the error is printed and null
			// is returned without moving the map.
			double longitude = Double.parseDouble(aLongitude);
			double latitude = Double.parseDouble(aLatitude);
			point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			animateTo(point);
		} catch (Exception e) {
			e.printStackTrace();
			point = null;
		}
		return point;
	}

	protected void animateTo(GeoPoint centerGeoPoing) {
		// A null point is ignored. mapController is not assigned in this class, so it must be set
		// before a non-null call.
		if (centerGeoPoing != null) {
			mapController.animateTo(centerGeoPoing);
		}
	}

	protected void showLocationOverlay(Custom_OverlayItem aLocationPoint, boolean isUpdate) {
		// The first call always creates and fills the layer. Later calls replace its point only
		// when isUpdate is true and otherwise do nothing.
		if (mLocationSiteOverlay == null || isUpdate) {
			if (mLocationSiteOverlay == null) {
				mLocationSiteOverlay = new Custom_ItemizedOverlay(locationMarker);
				mMapView.getOverlays().add(mLocationSiteOverlay);
			}
			// Clearing, adding and then populating keeps the layer at exactly one location item.
			mLocationSiteOverlay.clearOverlay();
			mLocationSiteOverlay.addOverlay(aLocationPoint);
			mLocationSiteOverlay.updateOverlay();
		}
	}

	/**
	 * Each broadcast carrying an int RECEIVE_FLAG extra becomes a handler message, with the flag
	 * as what and all extras as its data. A missing flag reads as -1 and the broadcast is dropped.
	 */
	private class BroadcastDdp extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				int lFlag = intent.getIntExtra("RECEIVE_FLAG", -1);
				if (lFlag != -1) {
					Message msg = mHandler.obtainMessage();
					msg.what = lFlag;
					msg.setData(intent.getExtras());
					msg.sendToTarget();
				}
			}
		}
	}

	protected void registerBroadcastDdp() {
		try {
			// The null check prevents a second registration, and only senders holding the named
			// permission reach this receiver.
			if (mBroadcastDdp == null) {
				mBroadcastDdp = new BroadcastDdp();
				IntentFilter filter = new IntentFilter("cn.talvora.easyanywhere.broadcast_action");
				registerReceiver(mBroadcastDdp, filter, "cn.talvora.easyanywhere.broadcast_permission", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void unRegisterBroadcastDdp() {
		try {
			if (mBroadcastDdp != null) {
				// mBroadcastDdp is not cleared afterwards. Failures such as unregistering a
				// receiver that is not registered are caught and printed.
				unregisterReceiver(mBroadcastDdp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void callOut(Context context, String calloutStr) {
		try {
			// Opens the dialer with the number. If starting it throws, the code falls back to
			// ACTION_CALL with the same number, and an exception from that fallback reaches the
			// caller.
			Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + StringUtils.str2int(calloutStr.trim())));
			context.startActivity(telIntent);
		} catch (Exception ex) {
			Intent telIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + StringUtils.str2int(calloutStr.trim())));
			context.startActivity(telIntent);
		}
	}

	protected void showToast(String aText) {
		Toast.makeText(this, aText, Toast.LENGTH_SHORT).show();
	}

	protected void showToast(int aResId) {
		Toast.makeText(this, aResId, Toast.LENGTH_SHORT).show();
	}

	public void showLoadingDialog(String mTip) {
		try {
			// Any earlier dialog is dismissed and dropped before a new one is built, so at most
			// one from this method is on screen.
			if (mLoadingDialog != null) {
				mLoadingDialog.dismiss();
				mLoadingDialog = null;
			}
			mLoadingDialog = new LoadingDialog(this);
			mLoadingDialog.setMessage(mTip);
			mLoadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭等待......
	 */
	protected void dismissLoadingDialog() {
		// Only hides the dialog; the instance stays until the next showLoadingDialog call or
		// onDestroy.
		if (mLoadingDialog != null) {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}
	}

	/**
	 * Frameless dialog showing one line of text that cannot be cancelled by touching outside it.
	 * After release, show and dismiss do nothing and isShowing reports false.
	 */
	private class LoadingDialog {
		private Context mContext;
		private Dialog mDialog;
		private TextView mTextView;

		public LoadingDialog(Context aContext) {
			mContext = aContext;
			init();
		}

		private void init() {
			mDialog = new Dialog(mContext, R.style.no_frame_dialog);
			mDialog.setContentView(R.layout.sys_dlg_loading);
			mTextView = (TextView) mDialog.findViewById(R.id.dlg_loading_tv);
			mDialog.setCanceledOnTouchOutside(false);
		}

		public boolean isShowing() {
			return (mDialog != null) ? mDialog.isShowing() : false;
		}

		public void setMessage(String aText) {
			mTextView.setText(aText);
		}

		public void show() {
			if (mDialog != null) {
				if (!mDialog.isShowing()) {
					mDialog.show();
				}
			}
		}

		public void dismiss() {
			if (mDialog != null) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		}

		public void release() {
			dismiss();
			mTextView = null;
			mDialog = null;
		}
	}

	protected void configListView(ListView aListView) {
		// Applies a fixed list style: scrolling cache off, transparent selector and background, no
		// fading edge, fast scroll on, and a dotted divider that is drawn after footers but not
		// after headers.
		aListView.setScrollingCacheEnabled(false);
		aListView.setSelector(R.drawable.color_transparent);
		aListView.setFadingEdgeLength(0);
		aListView.setScrollBarStyle(200);
		aListView.setBackgroundColor(Color.TRANSPARENT);
		aListView.setFastScrollEnabled(true);
		aListView.setDivider(getResources().getDrawable(R.drawable.sys_dotted_line));
		aListView.setHeaderDividersEnabled(false);
		aListView.setFooterDividersEnabled(true);
	}
}
