/*
 * Feeds an ExpandableListView with exchange records: one header string per group and one list of
 * ExchangeItem per header. getChildView fills a recycled row through its ChildViewHolder, starts
 * an image download via NetManager and attaches a click handler, while getGroupView shows the
 * header text and swallows its touches. Each row's ImageView is tagged with its local image path,
 * and the download callback finds the view by that tag before drawing. Bitmaps from finished
 * downloads collect in listImageManagerEx until release() clears them.
 */
package cn.talvora.easyanywhere.module.usagerecord;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.DateUtil;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;
import cn.talvora.easyanywhere.model.BitmapItemEx;
import cn.talvora.easyanywhere.model.ExchangeItem;
import cn.talvora.easyanywhere.module.discount.ActivityCouponDetail;
import cn.talvora.easyanywhere.service.ListImageManagerEx;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;

public class AdapterForExchangeELV extends BaseExpandableListAdapter{
	private Context context;
	private LayoutInflater layoutInflater;
	private Handler handler;
	private ArrayList<String> groupList;
	private ArrayList<ArrayList<ExchangeItem>> childList;
	private ListImageManagerEx listImageManagerEx = new ListImageManagerEx(7);

	/**
	 * Null lists become empty ones so the counts return zero; childList must hold one inner list
	 * per header or getChildrenCount throws.
	 */
	public AdapterForExchangeELV(Context context,Handler handler,ArrayList<String> groupList,ArrayList<ArrayList<ExchangeItem>> childList)
	{
		this.context = context;
		this.handler = handler;
		if(groupList != null)
			this.groupList = groupList;
		else
			this.groupList = new ArrayList<String>();
		if(childList != null)
			this.childList = childList;
		else
			this.childList = new ArrayList<ArrayList<ExchangeItem>>();
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, matching hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition,final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder viewHolder;
		// Inflates and caches the row's views in a holder only when no recycled row is passed;
		// otherwise the stored holder is reused.
		if(convertView == null)
		{
			viewHolder = new ChildViewHolder();
			convertView = layoutInflater.inflate(R.layout.usagerecord_elv_child_item, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.usagerecord_imageview);
			viewHolder.couponName = (TextView) convertView.findViewById(R.id.coupon_name);
			viewHolder.title = (TextView) convertView.findViewById(R.id.usagerecord_title);
			viewHolder.couponCode = (TextView) convertView.findViewById(R.id.usagerecord_coupon_code);
			convertView.setTag(viewHolder);
		}else
		{	
			viewHolder = (ChildViewHolder) convertView.getTag();
		}
		final ExchangeItem item = childList.get(groupPosition).get(childPosition);
		// Type 1 is shown as a coupon with a labeled code; every other type shows a fixed heading,
		// an empty name and the gift name.
		if(item.getTypes() == 1){
			viewHolder.title.setText(item.getGiftName());
			viewHolder.couponName.setText(item.getTitle());
			viewHolder.couponCode.setText("优惠码：" + item.getSnCode());
		}else{
			viewHolder.title.setText("兑换礼品");
			viewHolder.couponName.setText("");
			viewHolder.couponCode.setText(item.getGiftName());
		}
		// The default picture hides the previous item's image while the new one loads.
		viewHolder.imageView.setImageResource(R.drawable.coupon_detail_default);
		String fileurl = item.getLogoPic();
		String filepath = SDTool.getInstance().getCouponDir(item.getCouponId(), fileurl);
		// Rebinding this recycled view changes the tag, so a download started for an earlier item
		// no longer matches it.
		viewHolder.imageView.setTag(filepath);
		
		final View headView = convertView;
		
		NetManager.doGetTalvoRaImage(fileurl, filepath, handler,88,54,new INetManagerDownload() {	
			@Override
			public void onError() {
				
			}
			@Override
			public void onEnd(String aTaskFlag, String aFilePath,Bitmap bm)
			{
				try {
					if(headView != null)
					{
						// Returns null when the row has been rebound to a different path, so the
						// stale bitmap is not drawn.
						ImageView lHead = (ImageView) headView.findViewWithTag(aFilePath);
						if(lHead != null)
						{
							lHead.setImageBitmap(bm);
						}
						
						BitmapItemEx bitmapItemEx = new BitmapItemEx();
						bitmapItemEx.setBitmap(bm);
						bitmapItemEx.setImageView(lHead);
						bitmapItemEx.setBitmapPath(aFilePath);
						// Packs both positions into one key, e.g. group 2, child 5 gives 2 * 1024
						// + 5 = 2053; keys stay distinct while a group has fewer than 1024
						// children.
						bitmapItemEx.setPosition(groupPosition * 1024 + childPosition);
						listImageManagerEx.addBitmap(bitmapItemEx);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					if(item.getTypes() == 1){
						Bundle oBundle = new Bundle();
						oBundle.putInt("cn.talvora.easyanywhere.model_item_type", 3);
						// A non-numeric coupon id throws NumberFormatException, which the catch
						// below prints, so the tap does nothing.
						oBundle.putLong("cn.talvora.easyanywhere.model_item_id",Long.parseLong(item.getCouponId()));
						oBundle.putBoolean("notRefresh", true);
						oBundle.putString("snCode", item.getSnCode());
						// Expiry is the exchange time in milliseconds plus seven days (604800000
						// ms), e.g. 1000000000000 becomes 1000604800000, sent as a string.
						oBundle.putString("snExpired", String.valueOf(Long.parseLong(item.getExchangeDate()) + 7 * 24L * 3600 * 1000));
						Intent mIntent = new Intent(context, ActivityCouponDetail.class);
						mIntent.putExtras(oBundle);
						context.startActivity(mIntent);
					}else{
						new AlertDialog.Builder(context).setTitle("兑换信息").setMessage(item.getGiftName()).setPositiveButton("确定", null).create().show();
					}
				
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder;
		if(convertView == null)
		{
			viewHolder = new GroupViewHolder();
			convertView = layoutInflater.inflate(R.layout.usagerecord_elv_group_item, null);
			viewHolder.usageRecordDate = (TextView) convertView.findViewById(R.id.usage_record_date);
			convertView.setTag(viewHolder);
		}else
		{
			viewHolder = (GroupViewHolder) convertView.getTag();
		}
		String date = groupList.get(groupPosition);
		viewHolder.usageRecordDate.setText(date);
		
		// Consuming every touch keeps taps on a header from reaching the list, so the user cannot
		// collapse or expand groups.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Clicks still work because each row view carries its own listener from getChildView.
		return false;
	}
	
	/**
	 * Call when the list is gone to drop the collected bitmaps.
	 */
	public void release()
	{
		listImageManagerEx.clear();
	}
	
	private class GroupViewHolder{
		private TextView usageRecordDate;
	}
	
	private class ChildViewHolder{
		private ImageView imageView;
		private TextView title;
		private TextView couponCode;
		private TextView couponName;
	}
	
}
