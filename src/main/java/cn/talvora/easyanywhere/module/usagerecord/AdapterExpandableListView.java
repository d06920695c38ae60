/*
 * Feeds an ExpandableListView with coupon usage history: each group is a header string from
 * groupList, and its children are the UserHistoryCouponItem rows in the inner list of childList at
 * the same index, so the two lists must line up by position. Child rows are recycled through view
 * holders. Each row splits the coupon name into title and name, requests the coupon image through
 * NetManager, and opens ActivityCouponDetail when tapped. Bitmaps that arrive are recorded in a
 * ListImageManagerEx, which release() clears.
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
import cn.talvora.easyanywhere.model.UserHistoryCouponItem;
import cn.talvora.easyanywhere.module.discount.ActivityCouponDetail;
import cn.talvora.easyanywhere.service.ListImageManagerEx;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;

public class AdapterExpandableListView extends BaseExpandableListAdapter {
	private Context context;
	private Handler handler ; 
	private LayoutInflater layoutInflater;
	private ArrayList<String> groupList;
	private ArrayList<ArrayList<UserHistoryCouponItem>> childList;
	private ListImageManagerEx listImageManagerEx =  new ListImageManagerEx(7);
	public AdapterExpandableListView(Context context, Handler handler, ArrayList<String> groupList, ArrayList<ArrayList<UserHistoryCouponItem>> childList) {
		this.context = context;
		this.handler = handler ;
		// A null list is replaced by an empty one, so getGroupCount returns 0 instead of throwing.
		if (groupList != null) {
			this.groupList =groupList;
		} else {
			this.groupList = new ArrayList<String>();
		}
		if (childList != null) {
			this.childList =childList;
		} else {
			this.childList = new ArrayList<ArrayList<UserHistoryCouponItem>>();
		}
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, so they shift when data changes, which matches hasStableIds
		// returning false.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		
		ChildViewHolder viewHolder = null;
		// A recycled row keeps its holder in the view tag, so the findViewById lookups run only
		// when a row is first inflated.
		if (convertView == null) {
			
			viewHolder = new ChildViewHolder();
			convertView = layoutInflater.inflate(R.layout.usagerecord_elv_child_item, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.usagerecord_imageview);
			viewHolder.couponName = (TextView) convertView.findViewById(R.id.coupon_name);
			viewHolder.title = (TextView) convertView.findViewById(R.id.usagerecord_title);
			viewHolder.couponCode = (TextView) convertView.findViewById(R.id.usagerecord_coupon_code);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChildViewHolder) convertView.getTag();
		}
		final UserHistoryCouponItem item = childList.get(groupPosition).get(childPosition);
		// Both views are cleared first so a recycled row does not keep the previous coupon's text
		// when the parsing below throws partway.
		viewHolder.title.setText("");
		viewHolder.couponName.setText("");
			// Coupon names look like "title(name)"; split them into the two text views
			try {
				String fullName = item.getCouponName(); 
				// For "Lunch(50% off)" this gives title "Lunch" and name "50% off"; with no '(' or
				// no ')' the substring throws and the whole name shows as the title.
				viewHolder.title.setText(fullName.substring(0, fullName.indexOf('(')));
				viewHolder.couponName.setText(item.getCouponName().substring(fullName.indexOf('(') + 1 , fullName.indexOf(')')));
			} catch (Exception e) {
				e.printStackTrace();
				viewHolder.title.setText(item.getCouponName());
			}

		viewHolder.couponCode.setText("优惠码：" + item.getSnCode());

		final ImageView ihead = viewHolder.imageView;
		// The placeholder is shown until the download ends, so a reused row does not show the
		// former coupon's image meanwhile.
		ihead.setImageResource(R.drawable.coupon_detail_default);

		String fileurl = item.getCouponImg();
		String filepath = SDTool.getInstance().getCouponDir(item.getCouponId(), fileurl) ;
		// The tag ties this ImageView to the file path, and onEnd finds the view by that tag; if
		// the row was rebound to another coupon before the download ended, the lookup misses and
		// the old bitmap is not applied.
		ihead.setTag(filepath);
		final View headView = convertView;
		NetManager.doGetTalvoRaImage(fileurl, filepath, handler, 88, 54, new INetManagerDownload() {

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
						}				
	
						BitmapItemEx bitmapItemEx = new BitmapItemEx();
						bitmapItemEx.setBitmap(bm);
						bitmapItemEx.setImageView(lHead);
						bitmapItemEx.setBitmapPath(aFilePath);
						// Position key combines group and child indices
						bitmapItemEx.setPosition(groupPosition * 1024 + childPosition);
						listImageManagerEx.addBitmap(bitmapItemEx);		
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		
		// A new listener is set on every bind, so a tap opens the coupon now bound to the row,
		// captured through the final item.
		convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Bundle oBundle = new Bundle();
				// The detail screen receives item type 3 and the coupon id under these keys.
				oBundle.putInt("cn.talvora.easyanywhere.model_item_type", 3);
				oBundle.putLong("cn.talvora.easyanywhere.model_item_id", item.getCouponId());
				
				Intent mIntent = new Intent(context, ActivityCouponDetail.class);
				mIntent.putExtras(oBundle);
				context.startActivity(mIntent);
			}
			
		});
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// This throws if childList holds fewer inner lists than groupList has entries.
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
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new GroupViewHolder();
			convertView = layoutInflater.inflate(R.layout.usagerecord_elv_group_item, null);
			viewHolder.usageRecordDate = (TextView) convertView.findViewById(R.id.usage_record_date);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}
		String date = groupList.get(groupPosition);
		viewHolder.usageRecordDate.setText(date);
		
		// Consume all touches on the group header
		convertView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the event, so taps on a header do not reach the list's
				// own click handling.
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
		// Children report as not selectable; taps are handled by the click listener that
		// getChildView sets on each row.
		return false;
	}

	private class ChildViewHolder {
		private ImageView imageView;
		private TextView couponName, title, couponCode;
	}

	private class GroupViewHolder {
		private TextView usageRecordDate;
	}
	
	/**
	 * This clears the bitmaps gathered by the download callbacks; the adapter has no other cleanup
	 * step.
	 */
	public void release() {
		listImageManagerEx.clear();
	}
}
