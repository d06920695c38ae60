/*
 * Lets the user pick a category for the search filter from the node rows stored in DBNode.
 * initData makes a group of each row with parent id 0 at the start of the rows, stopping at the
 * first row with any other parent. It then puts a synthetic all-categories group first, whose
 * single child has node id 0. Every other group gets its direct children, preceded by an entry
 * carrying the group's own id and name. Tapping a child writes its node id and name into the
 * shared search item and finishes the activity.
 */
package cn.talvora.easyanywhere.module.discount;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.util.ArrayList;

/**
 * 分类界面<br/>
 * 选择结果写入nodeId,nodeName<br/>
 */
public class ActivityDiscountClass extends Activity {
	/**
	 * Child lists follow groups by index, including the all-categories group at index 0.
	 */
	private ArrayList<ArrayList<NodeItem>> mChildList;
	private ArrayList<NodeItem> mGroupList;
	/**
	 * All node rows as returned by DBNode; both the group pass and the child pass read it.
	 */
	private ArrayList<NodeItem> mDataForNode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_discount);

		initHeaderView();
		// 初始化数据
		initData();
		// 显示ExpandableListView
		ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.act_discount_class_expandablelistview);
		DiscountClassAdapter elvAdapter = new DiscountClassAdapter(this, mGroupList, mChildList);
		// Unlike the area screen, groups are left collapsed here.
		expandableListView.setAdapter(elvAdapter);
	}

	/**
	 * 一级节点作为组，其直接子节点作为子项；另手动添加一个全部分类<br/>
	 */
	private void initData() {
		mDataForNode = new ArrayList<NodeItem>();
		mGroupList = new ArrayList<NodeItem>();
		mChildList = new ArrayList<ArrayList<NodeItem>>();

		// 分类数
		if (mDataForNode.size() < 1) {
			// mDataForNode was just created empty, so the rows are always loaded from the database
			// at this point.
			mDataForNode = new DBNode(this).getRow();
		}
		for (NodeItem item : mDataForNode) {
			// Groups come only from the leading rows with parent id 0; e.g. rows with parents 0,
			// 0, 5, 0 give two groups, and the last top-level row never becomes a group.
			if (item.getParentId() == 0) {
				mGroupList.add(item);
			} else {
				// 遇到非一级节点即跳出
				break;
			}
		}

		// 全部分类
		NodeItem tmpItem = new NodeItem();
		tmpItem.setNodeName("全部分类");
		// Inserted at index 0, so the groups read from the database each shift up by one.
		mGroupList.add(0, tmpItem);

		// 小分类
		for (int i = 0; i < mGroupList.size(); i++) {
			// Index 0 is the synthetic group and gets its own single-entry list in the else
			// branch.
			if (i != 0) {
				NodeItem groupItem = mGroupList.get(i);

				long tmpNodeId = groupItem.getNodeId();
				ArrayList<NodeItem> tmpList = new ArrayList<NodeItem>();
				// Each group scans all rows, so children need not sit next to their parent; the
				// cost grows with groups times rows.
				for (NodeItem childItem : mDataForNode) {
					if (childItem.getParentId() == tmpNodeId) {
						tmpList.add(childItem);
					}
				}
				// 添加全部节点
				NodeItem item = new NodeItem();
				item.setNodeName(groupItem.getNodeName());
				item.setNodeId(groupItem.getNodeId());
				// The group's own node goes first, so choosing it filters on the whole category.
				tmpList.add(0, item);

				mChildList.add(tmpList);
			} else {
				// 全部分类，添加一个全部分类
				ArrayList<NodeItem> tmpList = new ArrayList<NodeItem>();
				NodeItem allItem = new NodeItem();
				allItem.setNodeName("全部分类");
				// Node id 0 is what the all-categories choice writes to the search item.
				allItem.setNodeId(0);
				tmpList.add(allItem);
				// One list is added per group, in order, which keeps mChildList aligned with
				// mGroupList.
				mChildList.add(tmpList);
			}
		}
	}

	/**
	 * 初始化Head
	 */
	private void initHeaderView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityDiscountClass.this.finish();
			}
		});

		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("分类");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * DiscountClassAdapter <br/>
	 * 该类复写继承BaseExpandableListAdapter<br/>
	 * 需要实现ExpandableListView的下列方法，<br/>
	 * getGroupCount, getChildrenCount, getGroup, getChild, getGroupId, getChildId,
	 * hasStableIds, getGroupView, getChildView, isChildSelectable
	 */
	class DiscountClassAdapter extends BaseExpandableListAdapter {

		private ArrayList<NodeItem> groupList;
		private ArrayList<ArrayList<NodeItem>> childList;
		private LayoutInflater layoutInflater;

		public DiscountClassAdapter(Context context, ArrayList<NodeItem> groupList,
				ArrayList<ArrayList<NodeItem>> childList) {
			// Null lists are replaced with empty ones, so the count methods never see null.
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

		public Object getChild(int groupPosition, int childPosition) {
			return childList.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			// A fresh TextView is made for every child; convertView is not reused.
			TextView view = new TextView(ActivityDiscountClass.this);
			view.setHeight(AppHelper.dipTopx(ActivityDiscountClass.this, 46));
			view.setBackgroundResource(R.drawable.discount_item_bg);
			view.setPadding(AppHelper.dipTopx(ActivityDiscountClass.this, 20), 0, 0, 0);
			view.setGravity(Gravity.CENTER_VERTICAL);

			final NodeItem tmpItem = childList.get(groupPosition).get(childPosition);
			view.setText(tmpItem.getNodeName());
			view.setTextColor(0xFF959595);
			view.setTextSize(16);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Id and name are stored together on the shared search item before the
					// activity closes.
					ApplicationTalvoRa.getInstance().getData().getSearchItem().setNodeId(tmpItem.getNodeId());
					ApplicationTalvoRa.getInstance().getData().getSearchItem().setNodeName(tmpItem.getNodeName());
					ActivityDiscountClass.this.finish();
				}
			});

			return view;
		}

		public int getChildrenCount(int groupPosition) {
			return childList.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		public int getGroupCount() {
			return groupList.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new GroupViewHolder();
				convertView = layoutInflater.inflate(R.layout.act_discount_group, null);
				viewHolder.discountName = (TextView) convertView.findViewById(R.id.act_discount_name);
				viewHolder.discountArrow = (ImageView) convertView.findViewById(R.id.act_discount_arrow);
				convertView.setTag(viewHolder);
			} else {
				// Recycled group rows carry the holder stored as their tag when they were
				// inflated.
				viewHolder = (GroupViewHolder) convertView.getTag();
			}
			viewHolder.discountName.setText(groupList.get(groupPosition).getNodeName());
			viewHolder.discountArrow.setImageResource(R.drawable.sys_arrow_normal);

			// Expanded groups show the down arrow and collapsed ones the normal arrow, overwriting
			// the image set just above.
			if (isExpanded) {
				viewHolder.discountArrow.setImageResource(R.drawable.sys_arrow_down);
			} else {
				viewHolder.discountArrow.setImageResource(R.drawable.sys_arrow_normal);
			}
			return convertView;
		}

		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Children report themselves unselectable; clicks reach them through the listener set in
		 * getChildView.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		private class GroupViewHolder {
			private TextView discountName;
			private ImageView discountArrow;
		}

	}
}
