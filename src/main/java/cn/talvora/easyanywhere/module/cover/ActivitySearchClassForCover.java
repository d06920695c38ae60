/*
 * Shows a two-level category picker and returns the choice through application-wide state.
 * onCreate loads all node rows from DBNode and takes the leading top-level rows as groups. For
 * each group it builds a list of the rows whose parent id matches, so mGroupList and mChildList
 * stay aligned by index. DiscountClassAdapter shows that pair in the expandable list. Tapping a
 * child writes its node id and name into the shared search item and finishes the activity, so the
 * caller reads the result from that item and not from an activity result.
 */
package cn.talvora.easyanywhere.module.cover;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.AppHelper;
import cn.talvora.easyanywhere.db.DBNode;
import cn.talvora.easyanywhere.model.NodeItem;
import cn.talvora.easyanywhere.module.ActivityBase;

import java.util.ArrayList;

public class ActivitySearchClassForCover extends ActivityBase {

	/**
	 * All node rows as loaded from the database, with top-level rows and children mixed together.
	 */
	private ArrayList<NodeItem> mDataForNode;
	/**
	 * Group headers: index 0 is a built-in all-categories entry and the rest are top-level rows.
	 */
	private ArrayList<NodeItem> mGroupList;
	/**
	 * One child list per group, at the same index as that group in mGroupList.
	 */
	private ArrayList<ArrayList<NodeItem>> mChildList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_discount);
		
		initHeaderView();
		
		this.mDataForNode = new ArrayList<NodeItem>();
		this.mGroupList = new ArrayList<NodeItem>();
		this.mChildList = new ArrayList<ArrayList<NodeItem>>();
		
		if (mDataForNode.size() < 1) {
			mDataForNode = new DBNode(this).getRow();
		}
		
		// The loop stops at the first row with a non-zero parent id, so only the leading run of
		// top-level rows becomes groups; a top-level row that comes after any child row is never
		// shown as a group.
		for(NodeItem item : mDataForNode) {
			if(item.getParentId() != 0) {
				break;
			}
			mGroupList.add(item);
		}
		
		/**
		 * 添加全部分类children
		 */
		NodeItem tmpItem = new NodeItem();
		tmpItem.setNodeName("全部分类");
		// It is inserted at the front after the loop, so the database groups move to index 1 and
		// up, matching the child lists built below.
		mGroupList.add(0, tmpItem);

		// Index 0 has its own branch so that mChildList.get(0) exists and the all-categories group
		// has exactly one child to tap.
		for(int i = 0; i < mGroupList.size(); i++) {
			if (i != 0) {
				NodeItem item = mGroupList.get(i);
				long tmpNodeId = item.getNodeId();
				ArrayList<NodeItem> tmpList = new ArrayList<NodeItem>();
				// Each group scans every row, so the cost grows with groups times rows; a child
				// whose parent is not a group is never listed.
				for (NodeItem childItem : mDataForNode) {
					if(childItem.getParentId() == tmpNodeId) {
						tmpList.add(childItem);
					}
				}
				/**
				 * 添加全部分类
				 */
				NodeItem tmp = new NodeItem();
				tmp.setNodeName(item.getNodeName());
				tmp.setNodeId(item.getNodeId());
				tmpList.add(0, tmp);
				
				mChildList.add(tmpList);
			} else {
				ArrayList<NodeItem> tmpList = new ArrayList<NodeItem>();
				NodeItem allItem = new NodeItem();
				allItem.setNodeName("全部分类");
				// Id 0 is the value the click handler stores when the user picks every category.
				allItem.setNodeId(0);
				tmpList.add(allItem);
				mChildList.add(tmpList);
			}
		}
		
		ExpandableListView expandableListView = (ExpandableListView)this.findViewById(R.id.act_discount_class_expandablelistview);
		DiscountClassAdapter elvAdapter = new DiscountClassAdapter(this, mGroupList, mChildList);
		expandableListView.setAdapter(elvAdapter);
		
	}
	
	private void initHeaderView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivitySearchClassForCover.this.finish();
			}
		});
		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		
		tmpTextView.setText("分类");
	}
	@Override
	protected boolean handleMessage(Message msg) {
		return false;
	}
	
	class DiscountClassAdapter extends BaseExpandableListAdapter {

		private ArrayList<NodeItem> groupList;
		private ArrayList<ArrayList<NodeItem>> childList;
		private LayoutInflater layoutInflater;
		
		/**
		 * Null lists become empty ones so the count methods never see null; non-null lists are
		 * used as given.
		 */
		public DiscountClassAdapter(Context context, ArrayList<NodeItem> groupList,
				ArrayList<ArrayList<NodeItem>> childList) {
			if (groupList != null) {
				this.groupList = groupList;
			} else {
				this.groupList = new ArrayList<NodeItem>();
			}
			if (childList != null) {
				this.childList = childList;
			} else {
				this.childList = new ArrayList<ArrayList<NodeItem>>();
			}
			layoutInflater = LayoutInflater.from(context);
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childList.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are just positions, and hasStableIds returns false, so the list does not rely on
			// them across data changes.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// A new TextView is built for every child; convertView is not reused.
			TextView view = new TextView(ActivitySearchClassForCover.this);
			view.setHeight(AppHelper.dipTopx(ActivitySearchClassForCover.this, 46));
			view.setBackgroundResource(R.drawable.discount_item_bg);
			view.setPadding(AppHelper.dipTopx(ActivitySearchClassForCover.this, 20), 0, 0, 0);
			view.setGravity(Gravity.CENTER_VERTICAL);

			final NodeItem tmpItem = childList.get(groupPosition).get(childPosition);
			view.setText(tmpItem.getNodeName());
			view.setTextColor(0xFF959595);
			view.setTextSize(16f);
			
			// The listener captures tmpItem, so each view reports the node it was built for.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// These values are written into the search item held by the application, and
					// finish() then returns to the previous screen, which can read the new id and
					// name from there.
					ApplicationTalvoRa.getInstance().getData().getSearchItem().setNodeId(tmpItem.getNodeId());
					ApplicationTalvoRa.getInstance().getData().getSearchItem().setNodeName(tmpItem.getNodeName());
					ActivitySearchClassForCover.this.finish();
				}
			});
			return view;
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
            // The two child views are looked up only when a row is first inflated and are kept in
            // the tag for later calls.
            if (convertView == null) {
                viewHolder = new GroupViewHolder();
                convertView = layoutInflater.inflate(R.layout.act_discount_group, null);
                viewHolder.discountName = (TextView) convertView.findViewById(R.id.act_discount_name);
                viewHolder.discountArrow = (ImageView) convertView.findViewById(R.id.act_discount_arrow);
                convertView.setTag(viewHolder);
            } else {
            	viewHolder = (GroupViewHolder) convertView.getTag();
            }
            viewHolder.discountName.setText(groupList.get(groupPosition).getNodeName());
            viewHolder.discountArrow.setImageResource(R.drawable.sys_arrow_normal);
            if (isExpanded) {
            	viewHolder.discountArrow.setImageResource(R.drawable.sys_arrow_down);
            } else {
            	viewHolder.discountArrow.setImageResource(R.drawable.sys_arrow_normal);
            }
            return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		
		private class GroupViewHolder {
			private TextView discountName;
			private ImageView discountArrow;
		}
		
	}
}
