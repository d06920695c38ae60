/*
 * Shows the branch stores that accept one coupon, and lets the user map or call a chosen branch.
 * onCreate reads the coupon id from the launching intent and wires the views. onResume requests
 * the branch list through NetManager while the list is empty, tagging the request with a timestamp
 * kept in a static field. handleMessage accepts only a reply carrying that same tag, stores the
 * returned list and attaches the adapter. Tapping a row remembers its index and shows the bottom
 * panel, whose map, phone and cancel buttons all act on that remembered index.
 */
package cn.talvora.easyanywhere.module.discount;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.DensityTool;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.model.MerchantItem;
import cn.talvora.easyanywhere.model.SingleMapItem;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.module.more.ActivityMoreSingleMap;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityMerchantCouponSub extends ActivityBase {
	
	private static String TAG = "Activity_Merchant_Coupon_SubMerchant";
	/**
	 * Tag of the most recent branch-list request. handleMessage drops any reply whose "taskFlag"
	 * differs from it. It is static, so every instance of this screen shares one value.
	 */
	private static String mTaskFlag    = "";
	
	//适用分店列表
	private List<MerchantItem> subMerchantLists = new ArrayList<MerchantItem>();
	
	//组件
	private ListView    mSubMerchantLV;
	private RelativeLayout mPoPViewLayout;
	private Button 		mSubMerchantMap;
	private Button 		mSubMerchantTel;
	private Button      mSubMerchantCancel;
	
	/**
	 * Index of the last tapped row. The map and phone buttons read the branch at this index, and
	 * they can only be reached after a tap sets it.
	 */
	private int 		mCurrentItem;
	
	/**
	 * Filled from the "couponId" long extra, narrowed to int, so ids beyond int range wrap.
	 */
	private int mCouPonId;
	
	private int mHeight;
	
	/**
	 * Slides a view up from one screen height below its place to its place over 1000 ms (fromY is
	 * mHeight, toY is 0).
	 */
	private TranslateAnimation translateAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// mContext is inherited from the base class; the phone dialog and callOut use it later.
		mContext = this;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_merchant_coupon_submerchant_list);
		
		this.initHeaderView();
		
		this.setupViews();
		
		mHeight = new DensityTool(this).getScreenHeight();
		
		  translateAnimation = new TranslateAnimation(0, 0, mHeight, 0);
	      translateAnimation.setDuration(1000);
	      translateAnimation.setStartTime(0);
	      
	}
	
	private void initHeaderView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMerchantCouponSub.this.finish();
			}
		});
		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("适用分店查询");
	}
	
	private void setupViews() {
		MyClickListener listener = new MyClickListener();
		// getExtras() is dereferenced directly, so this screen must be started with extras holding
		// "couponId".
		mCouPonId = (int) super.getIntent().getExtras().getLong("couponId");
		mPoPViewLayout 		= (RelativeLayout) findViewById(R.id.act_merchant_coupon_submerchant_list_bottomPopView);
		mSubMerchantMap 	= (Button) findViewById(R.id.act_merchant_coupon_submerchant_map);
		mSubMerchantTel     = (Button) findViewById(R.id.act_merchant_coupon_submerchant_tel);
		mSubMerchantCancel  = (Button) findViewById(R.id.act_merchant_coupon_submerchant_cancel);
		mSubMerchantLV = (ListView) findViewById(R.id.act_merchant_coupon_submerchant_list);
		mSubMerchantMap.setOnClickListener(listener);
		mSubMerchantTel.setOnClickListener(listener);
		mSubMerchantCancel.setOnClickListener(listener);
		mSubMerchantLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Records the row before showing the panel, so the panel buttons act on this
				// branch.
				mCurrentItem = position;
				mPoPViewLayout.setVisibility(View.VISIBLE);
				
			}
		});
	}
	
	private class MyClickListener implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_merchant_coupon_submerchant_map:
				// Copies the selected branch's name and coordinates into a SingleMapItem and
				// passes it to the map screen under the bundle key below.
				SingleMapItem itemData = new SingleMapItem();
				itemData.setTitle(subMerchantLists.get(mCurrentItem).getCompanyName());
				itemData.setLongitude(subMerchantLists.get(mCurrentItem).getLongitude());
				itemData.setLatitude(subMerchantLists.get(mCurrentItem).getLatitude());
				Bundle oBundle = new Bundle();
				oBundle.putSerializable("cn.talvora.easyanywhere.model_item_data",itemData);
				ActivityMerchantCouponSub.this.startActivity(ActivityMoreSingleMap.class, oBundle, false);
				break;
			case R.id.act_merchant_coupon_submerchant_tel:
				// A branch with no phone shows a toast and ends the click with nothing dialed.
				if(subMerchantLists.get(mCurrentItem).getServiceTel()==null) {
					showToast("该商家没有电话");
					break;
				}
				// "&#12289;" is turned into "、" first so verifyTelephone can split on it.
				final String[] telePhone = verifyTelephone(subMerchantLists.get(mCurrentItem).getServiceTel().replaceAll("&#12289;", "、"));
				// A single number is dialed at once; two or more open a picker dialog.
				if(1==telePhone.length){
					callOut(mContext, telePhone[0]);
					break;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("选择拨出号码")
				.setItems(telePhone,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// which is the tapped row of the list built from telePhone, so it
								// indexes straight into that array.
								callOut(mContext, telePhone[which]);
							}
				})	
				.setNegativeButton(R.string.sys_common_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
				});
				builder.show();
				break;
			case R.id.act_merchant_coupon_submerchant_cancel:
				mPoPViewLayout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Splits on the first separator found, checked in this order: ASCII comma, full-width comma,
	 * then "、". A string that mixes separators is therefore split only on the first one of these
	 * that it contains. With none found, the trimmed whole string is the only entry. For example,
	 * "010-12345678,87654321" gives ["010-12345678", "010-87654321"].
	 */
	private String[] verifyTelephone(String tel)
	{   
		String[] teleArr;
		if(tel.indexOf(",")>-1)
		{
			teleArr = StringUtils.explode(",", tel);
		}else
		if(tel.indexOf("，")>-1)
		{
			teleArr = StringUtils.explode("，", tel);
		}else
		if(tel.indexOf("、")>-1)
		{
			teleArr = StringUtils.explode("、", tel);
		}else
		{
			teleArr = new String[]{tel.trim()};
		}
		
		//对电话进行格式化
		if(teleArr.length>1)
		{
			// The area code is the text before the first "-" of the first entry, plus the dash. It
			// stays empty when the first entry has no dash, and later entries are then only
			// trimmed.
			String code = "";
			if(teleArr[0].indexOf("-")>-1)
			{
				String[] c = StringUtils.explode("-", teleArr[0]);
				code =  c[0] + "-";
			}
			
			
			// Starts at 1 because the first entry already holds its own code; it is also the only
			// entry left untrimmed.
			for(int ti = 1; ti<teleArr.length;ti++)
			{
				
				String tmp = teleArr[ti].trim();
				
				// Entries that are 11-digit mobile numbers starting 13/14/15/18, or that already
				// contain a dash, keep no prefix.
				if(tmp.matches("^1[3458]\\d{9}$")||tmp.indexOf("-")>-1)
				{
					teleArr[ti] = tmp;
				}else
				{
					teleArr[ti] = code + tmp;
				}
				
				
			}
		}
		
		return teleArr;
	}

	@Override
	protected void onResume() {
		super.onResume();
		//列表为空时加载分店数据
		if(0 >= this.subMerchantLists.size()){
			this.loadCouponSubMerchant();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		this.subMerchantLists.clear();
		this.subMerchantLists = null;
		super.onDestroy();
	}
	
	/**
	 * 加载活动分店
	 */
	private void loadCouponSubMerchant() {
	   this.showLoadingDialog("请稍等...");
	   // A new timestamp replaces the earlier flag, so replies to older requests are ignored.
	   ActivityMerchantCouponSub.mTaskFlag = String.valueOf(System.currentTimeMillis());
	   NetManager.doGetMerchantListByCouponId(ActivityMerchantCouponSub.mTaskFlag ,this.mCouPonId);
	}
	
	/**
	 * 设置适用分店
	 */
	private void setSubMerchantListAdapter() {
		SubMerchantAdapter lAdapter = new SubMerchantAdapter(this.mContext);
		mSubMerchantLV.setAdapter(lAdapter);
	}

	@Override
	public boolean handleMessage(Message msg) {
		LogControl.i(TAG, "收到消息了：msg = " + msg.what);
		Bundle lBundle = msg.getData();
		//判断一下请求的flag是否一致。
		if (!ActivityMerchantCouponSub.mTaskFlag.equals(lBundle.getString("taskFlag"))){
			return false;
		}
		// A missing return code reads as -1 and falls into the generic failure message.
		int lRetCode = lBundle.getInt("returnCode", -1); 
		switch (msg.what) {
		case 1018:
			// 分店列表结果返回
			this.dismissLoadingDialog();
			if ( lRetCode == 0) {
				//拿到数据了，开始初始化界面
				this.subMerchantLists = (ArrayList<MerchantItem>) lBundle.getSerializable("list");
				
				// On an empty list only a toast is shown and no adapter is set.
				if(this.subMerchantLists.size()<=0){
					this.showToast("对不起，没有找到相应商家.");
					break;
				}
				// The adapter reads the activity's subMerchantLists field on every call rather
				// than holding its own copy.
				this.setSubMerchantListAdapter();
			} else if (lRetCode == -1000) {
				this.showToast("网络太差，操作失败");
			} else {
				this.showToast("操作失败");
			}
			break;
		}
		return false;
	}
	
	
	/**
	 * 分店数据适配类
	 */
	private class SubMerchantAdapter extends BaseAdapter {
	
		private Context mContext;
		
		public SubMerchantAdapter(Context context) {
			this.mContext = context;
		}
		@Override
		public int getCount() {
			// Equivalent to subMerchantLists.size(); an empty list yields 0.
			return (subMerchantLists.size()< 1) ? 0 : subMerchantLists.size();
		}
		
		@Override
		public Object getItem(int position) {
			return (subMerchantLists.size()< 1) ? null : subMerchantLists.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Rows are inflated once and reused; the ViewHolder kept in the tag saves repeated
			// findViewById calls.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = ((LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.act_merchant_coupon_submerchant_list_item, null);
				viewHolder.aSubMerchantTitle   = (TextView) convertView.findViewById(R.id.act_merchant_coupon_submerchant_title);
				viewHolder.aSubMerchantTel     = (TextView) convertView.findViewById(R.id.act_merchant_coupon_submerchant_tel);
				viewHolder.aSubMerchantAddress = (TextView) convertView.findViewById(R.id.act_merchant_coupon_submerchant_address);
				//绑定
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.aSubMerchantTitle.setText(subMerchantLists.get(position).getCompanyName());
			String tel =subMerchantLists.get(position).getServiceTel() ;
			viewHolder.aSubMerchantAddress.setText(subMerchantLists.get(position).getAddress());
			// The phone text is cleared first so a reused row does not keep the previous branch's
			// number.
			viewHolder.aSubMerchantTel.setText("");
			if(tel==null)
			{
				// The toast fires each time a row without a phone is bound, including while
				// scrolling.
				showToast("该商家没有电话");  
			}else{
			 // The same "&#12289;" to "、" replacement as on the dialing path, so the shown numbers
			 // match the dialed ones.
			 viewHolder.aSubMerchantTel.setText(tel.replaceAll("&#12289;", "、"));	
			}
			return convertView;
		}
	}
	private static class ViewHolder {
		TextView aSubMerchantTitle;
		TextView aSubMerchantTel;
		TextView aSubMerchantAddress;
	}
}
