/*
 * Shows the user's favourite coupons and lets them remove favourites. The first onResume asks the
 * server for the list through NetManager. Replies reach handleMessage, which acts only on the one
 * whose task flag matches mTaskFlag. A list reply replaces the rows in DBUserCoupon and sets the
 * favorite flag in the coupon detail table, and later resumes read the list back from that local
 * table. Tapping an unexpired coupon opens its detail screen, while an expired tap or the
 * long-press menu sends an unfavourite request. mCurrentIndex records which row that request is
 * for.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.db.DBCouponDetail;
import cn.talvora.easyanywhere.db.DBUserCoupon;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;
import cn.talvora.easyanywhere.model.BitmapItemEx;
import cn.talvora.easyanywhere.model.MerchantBase;
import cn.talvora.easyanywhere.model.UserCouponItem;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.module.discount.ActivityCouponDetail;
import cn.talvora.easyanywhere.service.ListImageManagerEx;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示收藏的优惠券
 */
public class ActivityUserCenterCouponList extends ActivityBase {
	
	private static final String TAG = "ActivityUserCenterCouponList";
	
	/**
	 * Timestamp of the latest request; replies carrying any other flag are ignored, so only the
	 * newest request's result is applied.
	 */
	private String 					mTaskFlag 				= "";
	/**
	 * Backing list for the adapter, which reads this field on every call, so assigning a new list
	 * followed by notifyDataSetChanged is enough to show it.
	 */
	private List<UserCouponItem> 	mDataForCoupon 			= new ArrayList<UserCouponItem>();
	/**
	 * Row chosen by an expired tap or a long press; unFavorite and the 1011 reply both read it, so
	 * it must not change while a request is pending.
	 */
	private int 					mCurrentIndex 			= 0;
	private ListView 				mUsercenterCouponListView;
	private UserCouponAdapter 		mAdapter 				= null;
	private RelativeLayout			mCouponRelativeLayout;
	private RelativeLayout			mNoCouponRelativeLayout;
	private ImageView				verticalLine;
	
	/**
	 * One object reused for every tap, refilled with the tapped coupon's merchant before being put
	 * in the bundle.
	 */
	private MerchantBase 			mMerchantBase;
	private DBUserCoupon 			mDBCoupon;
	private DBCouponDetail 			mDBDetail;
	
	/**
	 * Only the first onResume goes to the network; later ones use the cached rows.
	 */
	private boolean 				isFirstAccess		= true;
	
	/**
	 * Collects the bitmaps loaded for rows; it is cleared in onDestroy.
	 */
	private ListImageManagerEx mListImageManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_usercenter_collect_coupon);
		
		mListImageManager = new ListImageManagerEx(7);
		
		mDBCoupon = new DBUserCoupon(this);
		mDBDetail = new DBCouponDetail(this);
		
		mMerchantBase = new MerchantBase();
		
		// Must run after setContentView, because it looks up views in that layout.
		initview();
		
		// These three views switch between the list state and the empty state.
		mCouponRelativeLayout 	= (RelativeLayout) findViewById(R.id.act_usercenter_couponslist_couponid);
		mNoCouponRelativeLayout = (RelativeLayout) findViewById(R.id.act_usercenter_couponlist_nocoupon);
		verticalLine 			= (ImageView) findViewById(R.id.vertical_line);

	}
	
	
	private void initview() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityUserCenterCouponList.this.finish();
			}
		});
		
		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("藏劵夹");
		
		mUsercenterCouponListView = (ListView)findViewById(R.id.act_usercenter_coupon_lv);
		mAdapter = new UserCouponAdapter();
		mUsercenterCouponListView.setAdapter(mAdapter);
		mUsercenterCouponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// No header views are added here, so the list position indexes mDataForCoupon
				// directly.
				boolean isExpired = mDataForCoupon.get(position).isExpired();
				if (isExpired) {
					// The index is saved before the dialog opens so that unFavorite, run from OK,
					// acts on this row.
					mCurrentIndex = position;
					new AlertDialog.Builder(ActivityUserCenterCouponList.this)
												.setTitle(R.string.sys_dialog_title_prompt)
												.setMessage(R.string.act_usercenter_expried_message)
												.setPositiveButton(R.string.sys_common_ok,new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														unFavorite();
													}
												}).setNegativeButton(R.string.sys_common_cancel, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												}).show();
				}else {
					// Fills the shared MerchantBase and passes it, item type 1 and the coupon
					// itself to the detail screen.
					mMerchantBase.setCompanyId(mDataForCoupon.get(position).getMerchantId());
					mMerchantBase.setCompanyName(mDataForCoupon.get(position).getMerchantName());
					LogControl.e("onItemClick=mMerchantBase"+mMerchantBase+"====mDataForCoupon=="+mDataForCoupon.get(position).getCouponId(),"Activity_UserCenter_CouponList");
					Bundle oBundle = new Bundle();
					oBundle.putInt("cn.talvora.easyanywhere.model_item_type", 1);
					oBundle.putSerializable("cn.talvora.easyanywhere.model_item_data", mMerchantBase);
					oBundle.putSerializable("COUPON_BASE", mDataForCoupon.get(position));
					
					startActivity(ActivityCouponDetail.class,oBundle);
				}
			}
		});
		mUsercenterCouponListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false lets the long press go on to open the context menu, whose single
				// item has id 0; onContextItemSelected maps that id to unFavorite.
				mCurrentIndex = position;
				mUsercenterCouponListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
						menu.add(0, 0, 0, "删除");
					}
				});
				return false;
			}
		});
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Id 0 is the delete entry added in the long-press menu.
		switch (item.getItemId()) {
		case 0:
			unFavorite();
			break;
			
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	private void unFavorite(){	
		// A login user id below 1 counts as not logged in: only a toast is shown and nothing is
		// sent.
		if (ApplicationTalvoRa.getInstance().getLoginUserId() < 1) {
			showToast(R.string.act_prompt_usercenter_not_login);
		}else {
			try {
				UserCouponItem item = mDataForCoupon.get(mCurrentIndex);
				// A fresh flag ties the 1011 reply to this request; the loading dialog is
				// dismissed when that reply is handled.
				mTaskFlag = String.valueOf(System.currentTimeMillis());
				showLoadingDialog("请稍等...");
			
				NetManager.doUnFavoriteCoupon(mTaskFlag,item.getCouponId(),0);
				
			} catch (Exception e) {
					e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onResume() {
		// Returning to this screen later, for example from the detail screen, rebuilds the list
		// from DBUserCoupon rather than asking the server again.
		if (isFirstAccess) {
			loadDataFormApi();
			isFirstAccess = false;
		}else{
			mDataForCoupon = mDBCoupon.getRow();
			if (mDataForCoupon.size() < 1) {
				mCouponRelativeLayout.setVisibility(View.GONE);
				mNoCouponRelativeLayout.setVisibility(View.VISIBLE);
				verticalLine.setVisibility(View.GONE);
			}else {
				mCouponRelativeLayout.setVisibility(View.VISIBLE);
				mNoCouponRelativeLayout.setVisibility(View.GONE);
				verticalLine.setVisibility(View.VISIBLE);
			}
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list and the image manager's cached bitmaps are released once the screen is
		// destroyed.
		mDataForCoupon.clear();
		mDataForCoupon = null;
		
		mListImageManager.clear();
	}
	
	/**
	 * 获取收藏的优惠券列表
	 */
	private void loadDataFormApi() {
		// New flag for the 1025 reply; handleMessage discards any reply carrying an older flag.
		mTaskFlag = String.valueOf(System.currentTimeMillis());
		showLoadingDialog("请稍等...");
		NetManager.doGetUserCouponList(mTaskFlag);
	}
	
	/**
	 * 同步优惠券详情中的收藏标志
	 * @param resetState true:先将所有状态置为0；之后将couponIds中的优惠券状态置为favorite.
	 */
	private synchronized void syncCouponDetait(String couponIds ,int favorite, boolean resetState) {
		// Both updates run between one open and one close of the detail database.
		LogControl.i(TAG, "syncCouponDetait(). couponIds="+couponIds+" class_Favorite="+favorite+" resetState="+resetState);
	
		// The prefix is completed in one of two ways, for example ids "12,15" with favorite 1
		// gives "UPDATE t_coupon_detail Set favorite=1 Where couponId in (12,15) ".
		String sql = "UPDATE t_coupon_detail Set favorite";

		mDBDetail.open();
		// Zeroing every row first clears the flag on coupons that are no longer favourites.
		if (resetState) {
			mDBDetail.execSQL(sql+"=0");
		}
		
		// Empty ids skip the second update, so ("", 0, true) just zeros all flags.
		if(!StringUtils.isEmpty(couponIds)) {
			
			mDBDetail.execSQL(sql+"="+favorite+" Where couponId in ("+couponIds+") ");
		}
		mDBDetail.close();
	}

	@Override
	protected boolean handleMessage(Message msg) {
		LogControl.i(TAG, "收到消息了：msg = " + msg.what);
		Bundle lBundle = msg.getData();
		LogControl.i(TAG, "mTaskFlag = " + mTaskFlag + ", lBundle.getString(KEY_TASK_FLAG) = "+ lBundle.getString("taskFlag"));
		// A missing returnCode defaults to -1, which falls through to the generic failure toast.
		if (mTaskFlag.equals(lBundle.getString("taskFlag"))) {
			int lRetCode = lBundle.getInt("returnCode", -1);
			switch (msg.what) {
				// Reply to an unfavourite request.
				case 1011:
					dismissLoadingDialog();
					if (lRetCode == 0) {
						String aMsg = (String) lBundle.get("msg");
						// Success only when msg begins with "2000"; any other message is just
						// logged and the list stays as it is.
						if (aMsg.startsWith("2000")) {
							
							// The database delete and the flag sync both read the row at
							// mCurrentIndex, so they must run before the row is removed from the
							// list.
							mDBCoupon.delete(mDataForCoupon.get(mCurrentIndex));
							
							syncCouponDetait(mDataForCoupon.get(mCurrentIndex).getCouponId()+"", 0, false);
							
							mDataForCoupon.remove(mCurrentIndex);
							// After removing the last coupon the empty-state layout is shown;
							// otherwise the list is reloaded from the database so it matches the
							// stored rows.
							if (mDataForCoupon.size() < 1) {
								mCouponRelativeLayout.setVisibility(View.GONE);
								mNoCouponRelativeLayout.setVisibility(View.VISIBLE);
								verticalLine.setVisibility(View.GONE);
							}else {
								showToast("取消收藏成功");
								mDataForCoupon.clear();
								mDataForCoupon = mDBCoupon.getRow();
								mAdapter.notifyDataSetChanged();
							}
						}else{
							LogControl.i(TAG, "Msg====="+aMsg);
						}
					}else if (lRetCode == -1000) {
						showToast("网络太差，操作失败");
					}else{
						showToast("操作失败");
					}
					break;

				// Reply to the list request.
				case 1025:
					dismissLoadingDialog();
					if (lRetCode == 0) {
						
						mDataForCoupon.clear();
						mDataForCoupon = (List<UserCouponItem>) lBundle.getSerializable("list");
						
						if (mDataForCoupon.size() > 0) {
							mCouponRelativeLayout.setVisibility(View.VISIBLE);
							mNoCouponRelativeLayout.setVisibility(View.GONE);
							verticalLine.setVisibility(View.VISIBLE);
							
							//入库
							mDBCoupon.deleteAll();
							mDBCoupon.insertList(mDataForCoupon);
							
							mAdapter.notifyDataSetChanged();
							
							//更新优惠券详情中的收藏状态.
							String ids = "";
							for (UserCouponItem item:mDataForCoupon) {
								ids += (ids.equals("")?"":",") + item.getCouponId();
							}
							syncCouponDetait(ids, 1, true);
						}else {
							// the rows stored before are no longer collected
							mDBCoupon.deleteAll();
							// An empty server list means no coupon is a favourite, so every stored
							// row and every flag is cleared.
							syncCouponDetait("", 0, true);
							mCouponRelativeLayout.setVisibility(View.GONE);
							mNoCouponRelativeLayout.setVisibility(View.VISIBLE);
							verticalLine.setVisibility(View.GONE);
						}
					}else if (lRetCode == -1000) {
						showToast("网络太差，操作失败");
					}else{
						showToast("操作失败");
					}
					break;
			}
		}
		return false;
	}
	
	/**
	 * 适配器：收藏的优惠券列表
	 */
	private class UserCouponAdapter extends BaseAdapter{
		public int getCount() {
			return mDataForCoupon.size();
		}
		public Object getItem(int position) {
			return mDataForCoupon.get(position);
		}
		/**
		 * The row position doubles as the item id.
		 */
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates a row only when there is no view to recycle, and caches its child views in
			// a ViewHolder kept in the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.act_usercenter_collect_coupon_lv_item, null);
				
				viewHolder.img 				= (ImageView)convertView.findViewById(R.id.act_usercenter_coupon_logo);
				viewHolder.merchantName 	= (TextView)convertView.findViewById(R.id.act_usercenter_coupon_merchantertitle);
				viewHolder.couponTime 		= (TextView)convertView.findViewById(R.id.act_usercenter_coupon_time);
				viewHolder.printText 		= (TextView)convertView.findViewById(R.id.act_usercenter_coupon_printtext);
				viewHolder.printImg 			= (ImageView)convertView.findViewById(R.id.act_usercenter_coupon_eco_img);
				viewHolder.vipImg 		= (ImageView)convertView.findViewById(R.id.usercenter_coupon_vipimg);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			UserCouponItem item = mDataForCoupon.get(position);
			try {
				// Shows the first ten characters of the validity date; a null or shorter string
				// throws, the exception is caught and the text is left unchanged.
				viewHolder.couponTime.setText(item.getPrintyxdate().substring(0, 10));  //有效日期
			} catch (Exception e) {
				e.printStackTrace();
			}
			viewHolder.merchantName.setText(item.getCouponName());	//优惠券名称 
			LogControl.i("TAG"+item.getPrintyxdate(),"Activity_UserCenter_CouponList");
			// A vip value of 1 shows the badge; any other value hides it, including on recycled
			// rows.
			if (item.getVip() == 1) {
				viewHolder.vipImg.setVisibility(View.VISIBLE);
			}else {
				viewHolder.vipImg.setVisibility(View.GONE);
			}
			if (item.isTypeForPrint()) {
				viewHolder.printText.setText(getResources().getString(R.string.usage_printer));  //是否打印使用
				viewHolder.printImg.setImageResource(R.drawable.usercenter_coupon_print_img);
			}else {
				viewHolder.printText.setText(getResources().getString(R.string.usage_show));
				viewHolder.printImg.setImageResource(R.drawable.usercenter_coupon_show_img);
			}
			
			// The placeholder is set first so a recycled row does not keep the previous coupon's
			// image while the download runs.
			viewHolder.img.setImageResource(R.drawable.coupon_detail_default);
			String fileurl = item.getCouponImg();
			String filepath = SDTool.getInstance().getCouponDir(item.getCouponId(), fileurl);
			
			final boolean isExpired = item.isExpired();
			
			// The image view is tagged with its file path; onEnd looks the view up by that path,
			// so if the row has been recycled for another coupon the bitmap is not applied to it.
			viewHolder.img.setTag(filepath);
			final View headView = convertView;
			// A download starts only when the URL and the local path are both non-empty and SDTool
			// reports storage available.
			if (!StringUtils.isEmpty(fileurl) && !StringUtils.isEmpty(filepath) && SDTool.isAvailable()) {
				NetManager.doGetTalvoRaImage(fileurl, filepath, mHandler, 90, 55, new INetManagerDownload() {
					@Override
					public void onError() {
					}
					@Override
					public void onEnd(String aTaskFlag, String aFilePath, Bitmap bitmap) {
						if (headView != null) {
							// Expired coupons are shown in grayscale.
							if (isExpired && bitmap != null) {
								bitmap = ImageTools.toGrayscale(bitmap, true);
							}
							ImageView img = (ImageView) headView.findViewWithTag(aFilePath);
							if (img != null) {
								img.setImageBitmap(bitmap);
								// Each bitmap that is applied is recorded with its view, path and
								// position in the image manager.
								BitmapItemEx bitmapItemEx = new BitmapItemEx();
								bitmapItemEx.setBitmap(bitmap);
								bitmapItemEx.setImageView(img);
								bitmapItemEx.setBitmapPath(aFilePath);
								bitmapItemEx.setPosition(position);
								mListImageManager.addBitmap(bitmapItemEx);
							}
						}
					}
				});
			}
			return convertView;
		}
	}
	
	/**
	 * Holds a row's child views so getView can rebind a recycled row without calling findViewById
	 * again.
	 */
	private class ViewHolder {
		ImageView img;
		TextView merchantName;
		TextView couponTime;
		TextView printText;
		ImageView printImg;
		ImageView vipImg;
	}
}
