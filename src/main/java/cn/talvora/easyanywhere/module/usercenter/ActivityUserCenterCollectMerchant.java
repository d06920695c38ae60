/*
 * Shows the user's followed merchants in a list fetched from the network, with an image shown in
 * place of the list when there are none. onCreate builds the views and calls loadMerchantData,
 * which tags the request with a timestamp; handleMessage accepts only the reply carrying that tag,
 * swaps in the returned list and refreshes the adapter. Each row downloads its logo asynchronously
 * and registers the bitmap with mListImageManager, which onDestroy clears. A row click opens the
 * merchant detail and records its position, so onResume can drop that merchant on return if
 * ApplicationTalvoRa.isFreshListView is set, and reload when the list ends up empty.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;
import cn.talvora.easyanywhere.model.BitmapItemEx;
import cn.talvora.easyanywhere.model.MerchantItem;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.service.ListImageManagerEx;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityUserCenterCollectMerchant extends ActivityBase {
	
	/**
	 * Tag of the latest request; replies from earlier requests carry an older timestamp and are
	 * ignored by handleMessage.
	 */
	private String mTaskFlag = "";
	private ListView mMerchantLV; // 商家列表
	private List<MerchantItem> mDataForMerchant;
	private Adapter_MerchantList mAdapterMerchant;

	private LinearLayout listbox;// ListView的容器
	private RelativeLayout imgbox;// 没有任何数据时的图片
	/**
	 * Index of the merchant last opened from the list, or -1 when no removal is pending.
	 */
	private int mPosition = -1;
	private ListImageManagerEx mListImageManager;// 列表图片管理

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_usercenter_collect_merchant);
		// Must exist before initView sets the adapter, because getCount reads this list directly.
		mDataForMerchant = new ArrayList<MerchantItem>();
		mListImageManager=new ListImageManagerEx(7);
		initView();
		loadMerchantData();
	}

	private void initView() {
		// 标题栏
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
		tmpTextView.setText("关注商家");

		listbox = (LinearLayout) findViewById(R.id.collectmerchant_listbox);
		imgbox = (RelativeLayout) findViewById(R.id.collectmerchant_logobox);

		mAdapterMerchant = new Adapter_MerchantList();

		mMerchantLV = (ListView) findViewById(R.id.collectmerchant_list);
		mMerchantLV.setAdapter(mAdapterMerchant);
		mMerchantLV.setOnItemClickListener(new MyOnItemClickListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从详情页返回且需要刷新时，移除刚才点击的商家
		if (mPosition >= 0 && ApplicationTalvoRa.isFreshListView) {
			mDataForMerchant.remove(mPosition);
			// Resetting to -1 keeps a later resume from removing a second entry.
			mPosition = -1;
			mAdapterMerchant.notifyDataSetChanged();
		}
		// Covers both the empty first load and removing the last followed merchant, for example
		// removing index 0 from a one-item list leaves size 0 and triggers a fresh request.
		if (mDataForMerchant.size()<1) {
			loadMerchantData();
		}

	}

	private void loadMerchantData() {
		// A new timestamp replaces the old tag, so a slower earlier reply no longer matches.
		mTaskFlag = String.valueOf(System.currentTimeMillis());
		showLoadingDialog("请稍等...");
		NetManager.doGetUserMerchantList(mTaskFlag);
	}

	@Override
	protected boolean handleMessage(Message msg) {
		LogControl.i("talvora", "收到消息了：msg = " + msg.what);
		Bundle lBundle = msg.getData();
		if (mTaskFlag.equals(lBundle.getString("taskFlag"))) {
			// A missing return code reads as -1 and falls to the generic failure toast.
			int lRetCode = lBundle.getInt("returnCode", -1);
			switch (msg.what) {
			case 1027:
				dismissLoadingDialog();
				if (lRetCode == 0) {
					// The adapter reads the field on every call, so assigning a new list is enough
					// before notifying it.
					mDataForMerchant = (List<MerchantItem>) lBundle
							.getSerializable("list");
					if (mDataForMerchant.size() < 1) {
						imgbox.setVisibility(View.VISIBLE);
						listbox.setVisibility(View.GONE);
						// With no data the list is hidden, so skipping the adapter refresh has no
						// visible effect.
						break;
					} else {
						imgbox.setVisibility(View.GONE);
						listbox.setVisibility(View.VISIBLE);
					}
					mAdapterMerchant.notifyDataSetChanged();
				} else if (lRetCode == -1000) {
					showToast("网络太差，操作失败");
				} else {
					showToast("操作失败");
				}
				break;
			}
		}
		// Always returns false, whatever the message.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDataForMerchant != null) {
			mDataForMerchant.clear();
		}
		mListImageManager.clear();
	}

	// 加载列表数据
	private class Adapter_MerchantList extends BaseAdapter {
		private ViewHolder viewHolder;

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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(
						ActivityUserCenterCollectMerchant.this).inflate(
						R.layout.act_usercenter_collect_merchant_lv_item, null);
				viewHolder = new ViewHolder();
				viewHolder.cmpLogo = (ImageView) convertView
						.findViewById(R.id.act_usercenter_merchant_lv_logo);
				viewHolder.cmpName = (TextView) convertView
						.findViewById(R.id.act_usercenter_merchant_lv_name);
				viewHolder.cmpPraise = (TextView) convertView
						.findViewById(R.id.act_usercenter_merchant_lv_praise);
				viewHolder.cmpCouponNum = (TextView) convertView
						.findViewById(R.id.act_usercenter_merchant_lv_couponnum);

				// Overwritten below by the logo's file path, which is the tag the download
				// callback searches for.
				viewHolder.cmpLogo.setTag(getItemId(position));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			MerchantItem merchant = mDataForMerchant.get(position);
			viewHolder.cmpName.setText(merchant.getCompanyName());
			viewHolder.cmpPraise.setText(merchant.getPraiseNum() + "");
			viewHolder.cmpCouponNum.setText(merchant.getSummary());

			// 商家Logo，以本地文件路径作为标志
			viewHolder.cmpLogo.setImageResource(R.drawable.sys_default_image);
			String fileurl = merchant.getLogo();
			String filepath = SDTool.getInstance().getMerchantDir(
					merchant.getCompanyId(), fileurl);
			// Reused rows get the new path as their tag. If a row is reused for merchant B before
			// A's logo finishes, findViewWithTag(A's path) returns null and A's bitmap is not
			// shown there.
			viewHolder.cmpLogo.setTag(filepath);
			final View headView=convertView;
			// 设置新图片
			if (!StringUtils.isEmpty(fileurl) && !StringUtils.isEmpty(filepath)) {
				// Requests the logo scaled to 83 by 83. The callback runs later, so it captures
				// this row and position as finals.
				NetManager.doGetTalvoRaImage(fileurl, filepath, mHandler,
						83, 83,
						new INetManagerDownload() {
							@Override
							public void onError() {
							}

							@Override
							public void onEnd(String taskFlag,
									String filePath, Bitmap bm) {
								if(headView!=null){
								ImageView img = (ImageView) headView
										.findViewWithTag(filePath);
								if (img != null) {
									img.setImageBitmap(bm);
									BitmapItemEx bitmapItemEx=new BitmapItemEx();
									bitmapItemEx.setBitmap(bm);
									bitmapItemEx.setImageView(img);
									bitmapItemEx.setBitmapPath(filePath);
									bitmapItemEx.setPosition(position);
									// Keeps the bitmap with its view, path and row position so the
									// image manager can release it later.
									mListImageManager.addBitmap(bitmapItemEx);
								}
								}
							}
						});
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView cmpLogo;// 商家Logo
			TextView cmpName;// 商家名称
			TextView cmpPraise;// 商家赞的数量
			TextView cmpCouponNum;// 商家简介
		}

	}

	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Bundle oBundle = new Bundle();
			// The detail page receives the item type and the serialized merchant under these keys.
			oBundle.putInt("cn.talvora.easyanywhere.model_item_type", 1);
			oBundle.putSerializable("cn.talvora.easyanywhere.model_item_data",
					mDataForMerchant.get(position));
			startActivity(ActivityMerchantDetail.class, oBundle);
			// Clearing the flag and recording the position together set up the removal check in
			// onResume.
			ApplicationTalvoRa.isFreshListView = false;
			mPosition = position;
		}
	}

}
