/*
 * Shows one merchant's details and its coupon list, loaded page by page, with phone, map, favorite
 * and error-report actions. onCreate reads the intent extras, and onResume then requests the
 * detail and the first coupon page under one shared task flag. handleMessage only stores the
 * detail reply; the coupon-page reply is what redraws the header, appends coupons, rebuilds the
 * list adapter and caches the page in DBCouponList. Scrolling to the bottom asks for the next
 * page. Every request replaces the static task flag, so replies to older requests are dropped.
 */
package cn.talvora.easyanywhere.module.discount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.animal.Rotate3d;
import cn.talvora.easyanywhere.common.utils.ListViewUtility;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.common.view.DialogEx;
import cn.talvora.easyanywhere.common.view.ScrollViewEx;
import cn.talvora.easyanywhere.db.DBCouponList;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;
import cn.talvora.easyanywhere.model.BitmapItemEx;
import cn.talvora.easyanywhere.model.CouponItem;
import cn.talvora.easyanywhere.model.MerchantBase;
import cn.talvora.easyanywhere.model.MerchantDetail;
import cn.talvora.easyanywhere.model.SingleMapItem;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.more.ActivityMoreSingleMap;
import cn.talvora.easyanywhere.module.more.ActivityReportErrorMap;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.service.ListImageManagerEx;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;

/**
 * 商家详情
 */
public class ActivityMerchantDetail extends ActivityBase {
	/**
	 * Log tag used in handleMessage.
	 */
	private static String TAG = "ActivityMerchantDetail";

	/**
	 * Flag of the newest request; handleMessage ignores any reply whose "taskFlag" differs, so
	 * only the latest request's reply is handled. Being static, it is shared by all instances of
	 * this screen.
	 */
	private static String mTaskFlag = "";
	private Context mContext;
	private ListView couponListView;
	private TextView merchantName;// 商家名称
	private ImageView logo;// 商家logo
	private ImageView attentionImg;
	private TextView attentionCnt;// 关注人数
	private TextView merchantAddress;// 商家地址
	private Button merchantPhone;// 电话按钮
	private Button merchantMap;// 地图按钮
	private Button merchantInfo;// 详情按钮
	private RelativeLayout merchantInfoLayout;
	private TextView merchantInfoContent;// 详情内容
	/**
	 * True when opened with item type 2; every request sends it as 1, otherwise 0.
	 */
	private boolean isInScan = false;
	/**
	 * Set once a detail reply succeeds; decides whether the coupon reply redraws the header and
	 * whether an empty coupon list closes the screen.
	 */
	private boolean successMerchantDetail = false;
	private ArrayList<CouponItem> mDataForCoupon;
	private MerchantDetail mDataForMerchant;
	private MerchantBase mBundleMerchant;

	/**
	 * Next coupon page to request; rises only after a successful page reply.
	 */
	private int pageNo = 1;
	private final int PAGE_COUNT = 10;
	/**
	 * Local coupon store, cleared on page 1 and then filled with each page received.
	 */
	private DBCouponList mDBCouponList;
	/**
	 * Created on the first coupon reply; its max size follows the coupon count, and onDestroy
	 * clears it.
	 */
	private ListImageManagerEx listImageManagerEx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The model objects are created before getBundleData so cases 2 and 3 can set an id on the
		// default MerchantBase, and so onResume can read mDataForMerchant without a null check.
		mDBCouponList = new DBCouponList(mContext);
		mBundleMerchant = new MerchantBase();
		mDataForMerchant = new MerchantDetail();
		mDataForCoupon = new ArrayList<CouponItem>();
		setContentView(R.layout.act_merchantdetail);
		initHeaderView();
		initOtherView();
		getBundleData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A company id below 1 means no detail has been stored yet, so the requests run on the
		// first resume and again on later resumes until a detail arrives.
		if(mDataForMerchant.getCompanyId() < 1L){
			showLoadingDialog("请稍等...");
			mTaskFlag = String.valueOf(System.currentTimeMillis());
			// Detail and first coupon page go out under the same flag; the detail reply is only
			// stored, and the header is drawn when the coupon reply comes.
			NetManager.doGetMerchantDetail(mTaskFlag,mBundleMerchant.getCompanyId(),isInScan ? 1 : 0);
			NetManager.doGetCouponList(mTaskFlag, mBundleMerchant.getCompanyId(), pageNo,
					PAGE_COUNT, isInScan ? 1 : 0);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(listImageManagerEx != null){
			listImageManagerEx.clear();
		}
	};

	/**
	 * 初始化头部视图
	 */
	private void initHeaderView() {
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
		tmpTextView.setText("商家详情");
	}

	/**
	 * 初始化除头部外的其他视图
	 */
	private void initOtherView() {
		logo = (ImageView) findViewById(R.id.act_merchantdetail_logo);
		attentionImg = (ImageView) findViewById(R.id.act_merchantdetail_attention_heart);
		merchantName = (TextView) findViewById(R.id.act_merchantdetail_name);
		attentionCnt = (TextView) findViewById(R.id.act_merchantdetail_attention_cnt);
		merchantAddress = (TextView) findViewById(R.id.act_merchantdetail_address);
		merchantPhone = (Button) findViewById(R.id.act_merchantdetail_phone);
		merchantMap = (Button) findViewById(R.id.act_merchantdetail_map);
		merchantInfo = (Button) findViewById(R.id.act_merchantdetail_info);
		merchantInfoLayout = (RelativeLayout) findViewById(R.id.act_merchantdetail_info_layout);
		merchantInfoContent = (TextView) findViewById(R.id.act_merchantdetail_info_content);
		couponListView = (ListView) findViewById(R.id.act_merchantdetail_coupon_listview);
		// One number is dialled at once; several numbers open a chooser list built from the same
		// array.
		merchantPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 final String[] telePhone = verifyTelephone();
				 if(1 == telePhone.length){
					 callOut(mContext, telePhone[0]);
				 }else{
					 new AlertDialog.Builder(mContext)
					    .setTitle("选择拨出号码")
					    .setItems(telePhone, new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					            dialog.dismiss();
					            callOut(mContext, telePhone[which]);
					        }
					    })
					    .setNegativeButton(R.string.sys_common_cancel, new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					            dialog.dismiss();
					        }
					    })
					    .show();
				 }
				}
		});
		merchantMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Uses mBundleMerchant, whose name and coordinates refreshView overwrites with the
				// loaded detail.
				SingleMapItem itemData = new SingleMapItem();
				itemData.setTitle(mBundleMerchant.getCompanyName());
				itemData.setLongitude(mBundleMerchant.getLongitude());
				itemData.setLatitude(mBundleMerchant.getLatitude());
				Bundle oBundle = new Bundle();
				oBundle.putSerializable("cn.talvora.easyanywhere.model_item_data",
						itemData);
				startActivity(ActivityMoreSingleMap.class, oBundle, false);
				
			}
		});
		merchantInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The info panel and the main container take turns: one is hidden while the other
				// is shown.
				hideAllView();
				merchantInfoLayout.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.act_merchantdetail_info_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideAllView();
						findViewById(R.id.container).setVisibility(View.VISIBLE);
					}
				});

		attentionImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A user id above 0 counts as logged in; otherwise the login screen opens and
				// nothing is sent.
				if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
					mTaskFlag = String.valueOf(System.currentTimeMillis());
					showLoadingDialog("请稍等...");
					// The current favorite state picks the request; handleMessage flips the state
					// only after a reply with code 1011 succeeds.
					if (mDataForMerchant.isFavorite()) {
						NetManager.doUnFavoriteMerchant(mTaskFlag,mDataForMerchant.getCompanyId(),isInScan ? 1 : 0);
					} else {
						NetManager.doFavoriteMerchant(mTaskFlag,mDataForMerchant.getCompanyId(),isInScan ? 1 : 0);
					}
				} else {
					showToast("您尚未登录,请先登录.");
					startActivity(new Intent(mContext,ActivityUserCenterLogin.class));
					overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);

				}
			}
		});
		findViewById(R.id.report_error).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showReportErrDialog();
			}
		});
		final ScrollViewEx scrollView = (ScrollViewEx) findViewById(R.id.scroll_view);
		scrollView.setOnScrollListener(new ScrollViewEx.OnScrollListener(){
			@Override
			public void onScroll(int y) {
				// Loads the next page when the scroll offset reaches the view's size, only while
				// more data is expected and no page request is running; isGettingCouponList blocks
				// repeat triggers until the 1003 reply resets it.
				if(isHaveMoreData && y >= scrollView.getSize() && !isGettingCouponList){
					isGettingCouponList =true;
					showLoadingDialog("请稍等...");
					mTaskFlag = String.valueOf(System.currentTimeMillis());
					NetManager.doGetCouponList(mTaskFlag, mBundleMerchant.getCompanyId(), pageNo,
							PAGE_COUNT, isInScan ? 1 : 0);
				}
			}
		});
	}
	
	/**
	 * Hides both the info panel and the main container; callers then show the one they want.
	 */
	private void hideAllView() {
		merchantInfoLayout.setVisibility(View.GONE);
		findViewById(R.id.container).setVisibility(View.GONE);
	}
	
	private void getBundleData() {
		Bundle mBundle = getIntent().getExtras();
		if (mBundle != null) {
			// Item type defaults to 1. Type 1 takes the whole MerchantBase from the extras, type 2
			// only an id in scan mode, type 3 only an id without scan mode; any other value leaves
			// the defaults.
			switch (mBundle.getInt("cn.talvora.easyanywhere.model_item_type",1)) {
			case 1:
				isInScan = false;
				mBundleMerchant = (MerchantBase) mBundle.getSerializable("cn.talvora.easyanywhere.model_item_data");
				break;
			case 2:
				isInScan = true;
				mBundleMerchant.setCompanyId(mBundle.getLong("cn.talvora.easyanywhere.model_item_id"));
				break;
			case 3:
				isInScan = false;
				mBundleMerchant.setCompanyId(mBundle.getLong("cn.talvora.easyanywhere.model_item_id"));
				break;
			}
		}
	}
	
	
	/**
	 * Fills the header from the loaded detail and copies name, logo and coordinates into
	 * mBundleMerchant, which the map button and the coupon-detail launch read.
	 */
	private void refreshView() {
		if(mDataForMerchant != null){
			merchantName.setText(mDataForMerchant.getCompanyName());
			attentionCnt.setText("关注人数：" + mDataForMerchant.getPraiseNum() + "人");
			merchantAddress.setText(mDataForMerchant.getAddress());
			merchantInfoContent.setText(mDataForMerchant.getContent());
			attentionImg.setImageResource(mDataForMerchant.isFavorite() ? R.drawable.act_merchantdetail_collect_yes:R.drawable.act_merchantdetail_collect_no);
			mBundleMerchant.setCompanyName(mDataForMerchant.getCompanyName());
			mBundleMerchant.setLogo(mDataForMerchant.getLogo());
			mBundleMerchant.setLongitude(mDataForMerchant.getLongitude());
			mBundleMerchant.setLatitude(mDataForMerchant.getLatitude());
			// The default image stays until the 100 by 100 logo download calls onEnd.
			logo.setImageResource(R.drawable.sys_default_image);
			String fileurl = mDataForMerchant.getLogo();
			String filepath = SDTool.getInstance().getMerchantDir(mDataForMerchant.getCompanyId(), fileurl);
			NetManager.doGetTalvoRaImage(fileurl, filepath,
					mHandler, 100,
					100,
					new INetManagerDownload() {
						@Override
						public void onEnd(String aTaskFlag, String aFilePath,
										  Bitmap bm) {
							logo.setImageBitmap(bm);
						}
						@Override
						public void onError() {
						}
					});
		}
	}
	
	/**
	 * Splits the phone field on the first separator found, checked in this order: ASCII comma,
	 * full-width comma, enumeration comma. With no separator the trimmed field is the only entry,
	 * and the caller dials it directly.
	 */
	private String[] verifyTelephone(){
		String[] teleArr;
		if(mDataForMerchant.getTelephone().indexOf(",") > -1){
			teleArr = StringUtils.explode(",", mDataForMerchant.getTelephone());
		}else if(mDataForMerchant.getTelephone().indexOf("，") > -1){
			teleArr = StringUtils.explode("，", mDataForMerchant.getTelephone());
		}else if(mDataForMerchant.getTelephone().indexOf("、") > -1){
			teleArr = StringUtils.explode("、", mDataForMerchant.getTelephone());
		}else{
			teleArr = new String[]{mDataForMerchant.getTelephone().trim()};
		}
		// For several numbers, the area code is the first entry's text before its first dash, kept
		// with the dash. It is prefixed to later entries that do not match the 11-digit mobile
		// pattern and contain no dash. Example: "010-12345678,87654321" gives code "010-" and
		// second entry "010-87654321"; a later "13812345678" is left unchanged.
		if(teleArr.length > 1){
			String code ="";
			if(teleArr[0].indexOf("-") > -1){
				code = StringUtils.explode("-", teleArr[0])[0] + "-";
			}
			// Index 0 is skipped: it supplies the code and is neither trimmed nor changed.
			for(int i = 1;i < teleArr.length;i++){
				String tmp = teleArr[i].trim();
				if(!tmp.matches("^1[3458]\\d{9}$")){
					if(tmp.indexOf("-") <= -1){
						tmp = code + tmp;
					}
				}
				teleArr[i] = tmp;
			}
			
			return teleArr; 
		}
		
		return teleArr; 
	}
	

	@Override
	protected boolean handleMessage(Message msg) {
		LogControl.i(TAG, "收到消息了：msg = " + msg.what);
		Bundle lBundle = msg.getData();
		// Replies to any earlier request carry an older flag and are dropped here, before any
		// branch runs.
		if (!mTaskFlag.equals(lBundle.getString("taskFlag"))) {
			return false;
		}

		int lRetCode = lBundle.getInt("returnCode", -1);
		switch (msg.what) {
		// Detail reply: only stores the MerchantDetail from "item"; drawing waits for the coupon
		// reply.
		case 1004:
			if (lRetCode == 0) {// 请求成功
				successMerchantDetail = true;
				mDataForMerchant = (MerchantDetail) lBundle.getSerializable("item");
			}
			break;
		// Coupon page reply: hides the loading dialog and frees the scroll trigger, even on
		// failure.
		case 1003:
			dismissLoadingDialog();
			isGettingCouponList = false;
			if (lRetCode == 0) {// 请求成功
				// The header is redrawn only if the detail reply has already been handled.
				if(successMerchantDetail){
					refreshView();
				}
				ArrayList<CouponItem> tempCouponItems = (ArrayList<CouponItem>) lBundle
						.getSerializable("list");
				
				if(mDataForCoupon == null){
					mDataForCoupon = tempCouponItems;
				}else{
					mDataForCoupon.addAll(tempCouponItems);
				}
				// With no detail and no coupons at all there is nothing to show, so the screen
				// closes.
				if(!successMerchantDetail && mDataForCoupon.size() == 0){
					showToast("获取该商家信息失败");
					finish();
					break;
				}
				couponListView.setVisibility(View.VISIBLE);
				
				if(listImageManagerEx == null){
					listImageManagerEx = new ListImageManagerEx(mDataForCoupon.size());
				}else{
					listImageManagerEx.setMaxSize(mDataForCoupon.size());
				}
				
				// A new adapter is set over the full, grown list each time, and
				// ListViewUtility.setHeight resizes the list inside the scroll view. The "line"
				// view is then made 20 pixels taller than the list.
				AdapterCouponListView adapter = new AdapterCouponListView(this,
						mHandler, mDataForCoupon);
				couponListView.setAdapter(adapter);
				ListViewUtility.setHeight(couponListView);
				findViewById(R.id.line).getLayoutParams().height = couponListView.getLayoutParams().height + 20;
				findViewById(R.id.line).requestLayout();
				// On the first page the scroll view is sent back to the top after 100 ms, and the
				// stored coupons are replaced rather than appended to.
				if(pageNo == 1){
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							((ScrollView) findViewById(R.id.scroll_view)).scrollTo(0, 0);
							
						}
					}, 100);
					mDBCouponList.deleteAll();
				}
				mDBCouponList.insertList(tempCouponItems);
				pageNo++;
				// A full page means another may follow. Example: 10 items keeps loading on scroll,
				// while 7 stops it.
				if(tempCouponItems.size() == PAGE_COUNT){
					isHaveMoreData = true;
				}else{
					isHaveMoreData = false;
				}
			}else if (lRetCode == -1000) {
				if(!successMerchantDetail){
					showToast("网络太差，操作失败");
				}else{
					refreshView();
				}
			} else {
				if(!successMerchantDetail){
					showToast("操作失败");
				}else{
					refreshView();
				}
			}
			break;
		// Favorite toggle reply: any of the three listed msg values counts as success.
		case 1011:
			dismissLoadingDialog();
			if (lRetCode == 0) {// 请求成功
				String msgString = lBundle.getString("msg");
				LogControl.i(TAG, "msgString====" + msgString);
				if ("2000".equals(msgString)
						|| "1050".equals(msgString)
						|| "1051".equals(msgString)) { // 操作成功
					// isFavorite holds the state before the toggle; the image, toast, count and
					// list flag are all chosen from that old value.
					boolean isFavorite = mDataForMerchant.isFavorite();
					mDataForMerchant.setFavorite(!isFavorite);
					attentionImg.setImageResource(isFavorite ? R.drawable.act_merchantdetail_collect_no : R.drawable.act_merchantdetail_collect_yes);
					showToast(isFavorite ? "取消关注" : "关注成功");
					// Flips the heart 0 to 180 degrees around its centre over one second and holds
					// the end frame.
					Rotate3d rotate3d = new Rotate3d(0, 180, attentionImg.getWidth() / 2, attentionImg.getHeight() / 2);
					rotate3d.setFillAfter(true);
					rotate3d.setDuration(1000);
					attentionImg.setAnimation(rotate3d);
					// Example: 5 followers while not favorited becomes 6 after favoriting;
					// unfavoriting 5 gives 4.
					int priseNum = !isFavorite ? (mDataForMerchant.getPraiseNum() + 1) :(mDataForMerchant.getPraiseNum() -1);
					mDataForMerchant.setPraiseNum(priseNum);
					attentionCnt.setText("关注人数：" + priseNum + "人");
					// Sets the app-wide isFreshListView to true after an unfavorite and to false
					// after a favorite.
					if(isFavorite){
						ApplicationTalvoRa.isFreshListView = true;
					}else{
						ApplicationTalvoRa.isFreshListView = false;
					}
					
				} else {
					showToast("操作失败");
				}
			} else if (lRetCode == -1000) {
				showToast("网络太差，操作失败");
			} else {
				showToast("操作失败");
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	
	/**
	 * Builds the report dialog from a layout; every option sends the merchant id as a string and
	 * closes the dialog.
	 */
	private void showReportErrDialog(){
		View view = getLayoutInflater().inflate(R.layout.dia_merchant_detail_report_error, null);
		final Dialog dialog = new DialogEx(mContext);
		dialog.setContentView(view);
		dialog.show();
		view.findViewById(R.id.info_error).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( ActivityMerchantDetail.this,ActivityMerchantDetailReportError.class);
				intent.putExtra("merchantId", String.valueOf(mDataForMerchant.getCompanyId()));
				startActivity(intent);
				dialog.dismiss();
				
			}
		});
		view.findViewById(R.id.map_error).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SingleMapItem itemData = new SingleMapItem();
				itemData.setTitle("地图");
				// The map report starts at the app's current location, not at the merchant's
				// coordinates.
				itemData.setLongitude(ApplicationTalvoRa.getInstance().getLongitude());
				itemData.setLatitude(ApplicationTalvoRa.getInstance().getLatitude());
				Bundle oBundle = new Bundle();
				oBundle.putSerializable("cn.talvora.easyanywhere.model_item_data",
						itemData);
				oBundle.putSerializable("merchantId", String.valueOf(mDataForMerchant.getCompanyId()));
				startActivity(ActivityReportErrorMap.class, oBundle, false);
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.not_excute).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( ActivityMerchantDetail.this,ActivityReportError.class);
				intent.putExtra("errType", ActivityReportError.ERROR_NOT_EXCUTE);
				intent.putExtra("merchantId",String.valueOf(mDataForMerchant.getCompanyId()));
				startActivity(intent);
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.other).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( ActivityMerchantDetail.this,ActivityReportError.class);
				intent.putExtra("errType", ActivityReportError.ERROR_OTHER);
				intent.putExtra("merchantId",String.valueOf(mDataForMerchant.getCompanyId()));
				startActivity(intent);
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
	}
	
	@Override
	public void finish() {
		Bundle extras = getIntent().getExtras();
		// When the extras carry isNeedBackToMain, the main screen starts before this one closes.
		if(extras != null && extras.getBoolean("isNeedBackToMain")){
			startActivity(ActivityMain.class);
		}
		super.finish();
	}
	
	/**
	 * True while a coupon page request is running; set by the scroll trigger and cleared by the
	 * 1003 reply.
	 */
	protected boolean isGettingCouponList;
	/**
	 * Starts true and is updated on each successful page by comparing the page size with
	 * PAGE_COUNT.
	 */
	protected boolean isHaveMoreData = true;

	/**
	 * Adapter over the coupon list it is given; it keeps that list object itself, so pages
	 * appended in handleMessage reach it directly.
	 */
	class AdapterCouponListView extends BaseAdapter {
		private Context context;
		private Handler handler;
		private ArrayList<CouponItem> mList;
		public AdapterCouponListView(Context context, Handler handler,
				ArrayList<CouponItem> aList) {
			this.context = context;
			this.handler = handler;
			// A null list becomes an empty one, so getCount returns 0.
			if (aList != null) {
				mList = aList;
			} else {
				mList = new ArrayList<CouponItem>();
			}
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		
		private class ViewHolder {
			private ImageView couponLogo;
			private ImageView couponVip;
			private TextView couponInfo;
			private TextView couponValidTime;
			private TextView couponUsage;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder viewHolder;
			// Recycles rows through a ViewHolder kept in the row's tag, so the child views are
			// looked up only once per inflated row.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context)
						.inflate(R.layout.act_merchantdetail_coupon, null);
				viewHolder.couponLogo = (ImageView) convertView.findViewById(R.id.coupon_logo);
				viewHolder.couponVip = (ImageView) convertView.findViewById(R.id.coupon_vip);
				viewHolder.couponInfo = (TextView) convertView.findViewById(R.id.coupon_info);
				viewHolder.couponValidTime = (TextView) convertView.findViewById(R.id.coupon_valid_time);
				viewHolder.couponUsage = (TextView) convertView.findViewById(R.id.coupon_usage);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final CouponItem item = mList.get(position);
			viewHolder.couponInfo.setText(item.getCouponName());
			viewHolder.couponValidTime.setText("有效时间："
					+ item.getIndate().substring(0, 10));
			// If a coupon is neither the print type nor the show type, the usage text and icon are
			// left as the row last set them.
			if (item.isTypeForPrint()) {
				Drawable printImg = getResources().getDrawable(R.drawable.usercenter_coupon_print_img);
				viewHolder.couponUsage.setCompoundDrawablesWithIntrinsicBounds(printImg, null, null, null);
				viewHolder.couponUsage.setText(R.string.usage_printer);
			} else if (item.isTypeForShow()){
				Drawable showImg = getResources().getDrawable(R.drawable.usercenter_coupon_show_img);
				viewHolder.couponUsage.setCompoundDrawablesWithIntrinsicBounds(showImg, null, null, null);
				viewHolder.couponUsage.setText(R.string.usage_show);
			}
			if (item.getVip() == 1) {
				viewHolder.couponVip.setVisibility(View.VISIBLE);
			} else {
				viewHolder.couponVip.setVisibility(View.GONE);
			}
			viewHolder.couponLogo.setImageResource(R.drawable.recommend_default_logo);
			String fileurl = item.getCouponImg();
			String filepath = SDTool.getInstance().getCouponDir(item.getCouponId(), fileurl);
			// The target path is stored as the logo's tag so the download callback can find the
			// image by path and skip a row that was recycled for another coupon.
			viewHolder.couponLogo.setTag(filepath);
			final View headView = convertView;

			// Coupon images are requested at 90 by 50.
			NetManager.doGetTalvoRaImage(fileurl, filepath, handler, 90, 50, new INetManagerDownload() {
				@Override
				public void onError() {
				};

				@Override
				public void onEnd(String aTaskFlag, String aFilePath, Bitmap bm) {
					try {
						if (headView != null) {
							// A null lookup means the row now shows another coupon; the bitmap is
							// then not shown, but it is still registered with its position.
							ImageView lHead = (ImageView) headView.findViewWithTag(aFilePath);
							if (lHead != null) {
								lHead.setImageBitmap(bm);
							}
							BitmapItemEx bitmapItemEx = new BitmapItemEx();
							bitmapItemEx.setBitmap(bm);
							bitmapItemEx.setImageView(lHead);
							bitmapItemEx.setBitmapPath(aFilePath);
							bitmapItemEx.setPosition(position);
							listImageManagerEx.addBitmap(bitmapItemEx);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Opens the coupon detail as item type 2, passing the coupon id, the merchant and the
			// scan flag.
			convertView.findViewById(R.id.foucs).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle oBundle = new Bundle();
					oBundle.putInt("cn.talvora.easyanywhere.model_item_type",	2);
					oBundle.putLong("cn.talvora.easyanywhere.model_item_id",item.getCouponId());
					oBundle.putSerializable("cn.talvora.easyanywhere.model_item_data", mBundleMerchant);
					oBundle.putBoolean("cn.talvora.easyanywhere.model_item_extend",isInScan);
					startActivity(ActivityCouponDetail.class, oBundle);
				}
			});
			return convertView;
		}
	}
}
