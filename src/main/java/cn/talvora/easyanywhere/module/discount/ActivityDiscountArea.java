/*
 * Lets the user pick an area for the search filter. initData reads the configured city from DBArea
 * and builds a single group holding that city; its children are the city's sub-areas, preceded by
 * an entry that repeats the city's own id and name. If the table is empty, it asks NetManager to
 * fetch the areas again and closes; if the city is missing, it also closes. onCreate expands every
 * group, and tapping a child writes its id and name into the shared search item and finishes, so
 * the caller reads the choice on return.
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
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.AppHelper;
import cn.talvora.easyanywhere.db.DBArea;
import cn.talvora.easyanywhere.model.AreaItem;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;

/**
 * 地区界面<br/>
 * 选择结果写入areaId,areaName<br/>
 */
public class ActivityDiscountArea extends Activity {
	/**
	 * Child lists are matched to groups by index: mChildList.get(i) holds the children of
	 * mGroupList.get(i).
	 */
	private ArrayList<ArrayList<AreaItem>> mChildList;
	private ArrayList<AreaItem> mGroupList;
	private DBArea mDb_Area;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_discount);

		// The header is set up before initData, which may finish the activity.
		initHeaderView();
		// 初始化数据
		initData();
		// 显示ExpandableListView
		ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.act_discount_class_expandablelistview);
		// When initData has finished the activity, the lists are empty but non-null, so the
		// adapter is built on zero groups.
		DiscountAreaAdapter elvAdapter = new DiscountAreaAdapter(this, mGroupList, mChildList);
		expandableListView.setAdapter(elvAdapter);
		// 用于将ExpandableListView的每组展开显示
		int groupCount = expandableListView.getCount();
		// groupCount was taken before any expansion, when the flat item count equals the number of
		// groups; e.g. one group with 4 children gives 1 here and 5 after the loop.
		for (int i = 0; i < groupCount; i++) {
			expandableListView.expandGroup(i);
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
				ActivityDiscountArea.this.finish();
			}
		});

		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("地区");
	}

	// 初始化地区数据
	private void initData() {
		mGroupList = new ArrayList<AreaItem>();
		mChildList = new ArrayList<ArrayList<AreaItem>>();
		mDb_Area = new DBArea(this);
		// A row count of zero means the area table has not been filled yet.
		if (mDb_Area.getCount() == 0) {
			// 还未下载数据
			Toast.makeText(this, "地区数据获取失败...", Toast.LENGTH_SHORT).show();
			// The list is requested again and the screen closes; the user has to reopen it once
			// the data has arrived.
			NetManager.doGetAreaList(-1L);// 重新获取
			// finish does not end onCreate, which goes on to build the adapter over the empty
			// lists.
			this.finish();
		} else {
			long areaId = ApplicationTalvoRa.getInstance().getSettingAreaId();
			// 显示本城市
			AreaItem myItem = mDb_Area.getOne(areaId);
			if (myItem != null) {
				// 添加组对象
				mGroupList.add(myItem);
				// 添加子对象
				ArrayList<AreaItem> tmpList = mDb_Area.getRowByParentId(myItem.getAreaId());
				// A city without stored sub-areas still gets a list, so the whole-city entry can
				// be added.
				if (tmpList == null) {
					tmpList = new ArrayList<AreaItem>();
				}

				// 添加全部节点
				AreaItem allArea = new AreaItem();
				allArea.setAreaName(myItem.getAreaName());
				allArea.setAreaId(myItem.getAreaId());
				// Placed at index 0 with the city's own id, so choosing the first child filters on
				// the whole city.
				tmpList.add(0, allArea);

				mChildList.add(tmpList);
			} else {
				Toast.makeText(this, "地区数据获取失败...", Toast.LENGTH_SHORT).show();
				this.finish();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * DiscountAreaAdapter <br/>
	 * 该类复写继承BaseExpandableListAdapter<br/>
	 * 需要实现ExpandableListView的下列方法，<br/>
	 * getGroupCount, getChildrenCount, getGroup, getChild, getGroupId, getChildId,
	 * hasStableIds, getGroupView, getChildView, isChildSelectable
	 */
	class DiscountAreaAdapter extends BaseExpandableListAdapter {
		private ArrayList<AreaItem> groupList;
		private ArrayList<ArrayList<AreaItem>> childList;
		private LayoutInflater layoutInflater;

		/**
		 * Null lists are replaced with empty ones, so every count method can rely on non-null
		 * lists.
		 */
		public DiscountAreaAdapter(Context context, ArrayList<AreaItem> groupList,
				ArrayList<ArrayList<AreaItem>> childList) {
			if (groupList != null) {
				this.groupList = groupList;
			} else {
				this.groupList = new ArrayList<AreaItem>();
			}
			if (childList != null) {
				this.childList = childList;
			} else {
				this.childList = new ArrayList<ArrayList<AreaItem>>();
			}
			layoutInflater = LayoutInflater.from(context);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return childList.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			// Ids are just positions, which matches hasStableIds returning false.
			return childPosition;
		}

		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			// A new TextView is built on every call and convertView is ignored; the 46dp height
			// and 20dp left padding are converted to pixels.
			TextView view = new TextView(ActivityDiscountArea.this);
			view.setHeight(AppHelper.dipTopx(ActivityDiscountArea.this, 46));
			view.setBackgroundResource(R.drawable.discount_item_bg);
			view.setPadding(AppHelper.dipTopx(ActivityDiscountArea.this, 20), 0, 0, 0);
			view.setGravity(Gravity.CENTER_VERTICAL);

			final AreaItem tmpItem = childList.get(groupPosition).get(childPosition);
			view.setText(tmpItem.getAreaName());
			view.setTextColor(0xFF959595);
			view.setTextSize(16);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both id and name go into the shared search item before finishing, so the
					// opening screen can show and use the choice.
					ApplicationTalvoRa.getInstance().getData().getSearchItem().setAreaId(tmpItem.getAreaId());
					ApplicationTalvoRa.getInstance().getData().getSearchItem().setAreaName(tmpItem.getAreaName());
					ActivityDiscountArea.this.finish();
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
				// A recycled row carries the holder stored as its tag when it was first inflated.
				viewHolder = (GroupViewHolder) convertView.getTag();
			}
			viewHolder.discountName.setText(groupList.get(groupPosition).getAreaName());
			viewHolder.discountArrow.setImageResource(R.drawable.sys_arrow_normal);

			// The arrow points down for an expanded group; the normal image set just above is
			// overwritten in either branch.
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
		 * Children report themselves unselectable, so the click listener set on each child view
		 * handles the choice rather than the list.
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
