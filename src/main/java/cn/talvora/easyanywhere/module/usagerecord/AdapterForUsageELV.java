/*
 * Feeds an ExpandableListView with used-coupon history: one header string per group and one list
 * of UsageHistoryCouponItem per header. getChildView splits each coupon name into a title and a
 * name, shows the code and requests the coupon image through NetManager, while a click always
 * opens the coupon detail screen. The row's ImageView carries the local image path as its tag,
 * which the download callback uses to find the view before drawing. Finished bitmaps are kept in
 * listImageManagerEx until release().
 */
package cn.talvora.easyanywhere.module.usagerecord;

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
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;
import cn.talvora.easyanywhere.model.BitmapItemEx;
import cn.talvora.easyanywhere.model.UsageHistoryCouponItem;
import cn.talvora.easyanywhere.module.discount.ActivityCouponDetail;
import cn.talvora.easyanywhere.service.ListImageManagerEx;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;

public class AdapterForUsageELV extends BaseExpandableListAdapter{
	private Context context;
	private LayoutInflater layoutInflater;
	private Handler handler;
	private ArrayList<String> groupList;
	private ArrayList<ArrayList<UsageHistoryCouponItem>> childList;
	/**
	 * Receives a bitmap entry for each completed download; only release() empties it.
	 */
	private ListImageManagerEx listImageManagerEx = new ListImageManagerEx(7);

	/**
	 * Keeps the given lists by reference, substituting empty lists for null; each header needs a
	 * matching inner list in childList.
	 */
	public AdapterForUsageELV(Context context,Handler handler,ArrayList<String> groupList,ArrayList<ArrayList<UsageHistoryCouponItem>> childList)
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
			this.childList = new ArrayList<ArrayList<UsageHistoryCouponItem>>();
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within the group, so they change whenever the data shifts.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition,final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder viewHolder;
		// A fresh row is inflated and its views cached in a holder tag only when nothing is
		// recycled.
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
		final UsageHistoryCouponItem item = childList.get(groupPosition).get(childPosition);
		try {
			String fullName = item.getCouponName();
			// The coupon name is split as "name(title)". For example, "Tea(Buy 1 get 1)" gives
			// title "Buy 1 get 1" and name "Tea". If either parenthesis is missing or the name is
			// null, an exception is caught and the whole name shows with no title.
			viewHolder.title.setText(item.getCouponName().substring(fullName.indexOf('(')+ 1, fullName.indexOf(')')));
			// If '(' is absent but ')' exists, the title line succeeds, this line throws, and the
			// catch blanks the title again.
			viewHolder.couponName.setText(fullName.substring(0, fullName.indexOf('(')));
		} catch (Exception e) {
			e.printStackTrace();
			viewHolder.title.setText("");
			viewHolder.couponName.setText(item.getCouponName());
		}
		// The code line is set outside the try, so it shows even when the name split fails.
		viewHolder.couponCode.setText("优惠码：" + item.getSnCode());
		// Resetting to the default first keeps a recycled row from showing the prior coupon's
		// image during the download.
		viewHolder.imageView.setImageResource(R.drawable.coupon_detail_default);
		String fileurl = item.getCouponImg();
		// The local path, derived by SDTool from coupon id and image url, doubles as the view tag
		// matched in onEnd.
		String filepath = SDTool.getInstance().getCouponDir(item.getCouponId(), fileurl);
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
						// Searching by path inside the captured row returns null once the row is
						// rebound to another coupon, so only the current image is drawn.
						ImageView lHead = (ImageView) headView.findViewWithTag(aFilePath);
						if(lHead != null)
						{
							lHead.setImageBitmap(bm);
						}
						
						BitmapItemEx bitmapItemEx = new BitmapItemEx();
						bitmapItemEx.setBitmap(bm);
						bitmapItemEx.setImageView(lHead);
						bitmapItemEx.setBitmapPath(aFilePath);
						// The key combines both positions, e.g. group 1, child 3 gives 1 * 1024 +
						// 3 = 1027, unique while groups hold under 1024 children.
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
					// Only the item type 3 and the coupon id are passed, with no code, expiry or
					// notRefresh flag.
					Bundle oBundle = new Bundle();
					oBundle.putInt("cn.talvora.easyanywhere.model_item_type", 3);
					oBundle.putLong("cn.talvora.easyanywhere.model_item_id",item.getCouponId());
					Intent mIntent = new Intent(context, ActivityCouponDetail.class);
					mIntent.putExtras(oBundle);
					context.startActivity(mIntent);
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
		
		// Returning true swallows all touches on the header so groups cannot be toggled by
		// tapping.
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
		// Rows are not selectable; taps reach the click listener set directly on each row view.
		return false;
	}
	
	/**
	 * Clears the stored bitmaps; call when the list is torn down.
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
