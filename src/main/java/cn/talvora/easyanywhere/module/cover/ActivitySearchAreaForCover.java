/*
 * Lets the user pick an area for search from the local area table. The screen shows one group, the
 * area set in the app settings, with its child areas. An extra first child carries the group's own
 * id and name so the whole area can be picked. Tapping a child writes its id and name into the
 * app-wide search item and closes the screen. If the table is empty, it asks the network for the
 * area list and closes.
 */
package cn.talvora.easyanywhere.module.cover;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
 * 搜索页面选择地区界面
 */
public class ActivitySearchAreaForCover extends Activity 
{
	private ArrayList<AreaItem> mGroupList;
	private ArrayList<ArrayList<AreaItem>> mChildList;
	private DBArea mDb_Area;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.act_discount);
        initHeaderView();
        initData();

        ExpandableListView expandableListView = (ExpandableListView)findViewById(R.id.act_discount_class_expandablelistview);
		DiscountAreaAdapter elvAdapter = new DiscountAreaAdapter(this, mGroupList, mChildList);
		expandableListView.setAdapter(elvAdapter);  
        
		//展开所有item
        int groupCount = expandableListView.getCount();
        for (int i=0; i<groupCount; i++)
        {
        	expandableListView.expandGroup(i);
        }
    }
	
	private void initHeaderView() 
	{
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("地区");
	}
	
	private void initData()
	{
		mGroupList = new ArrayList<AreaItem>();
		mChildList = new ArrayList<ArrayList<AreaItem>>();
		
		mDb_Area = new DBArea(this);
		// An empty table starts a network fetch of the area list with id -1 and closes the screen.
		// Because finish() does not stop onCreate, the adapter is still built, over empty lists.
		if(mDb_Area.getCount() == 0)
		{
			Toast.makeText(this, "地区数据获取失败...", Toast.LENGTH_SHORT).show();
			NetManager.doGetAreaList(-1L);
			finish();
			
		}else
		{
			long areaId = ApplicationTalvoRa.getInstance().getSettingAreaId();
			AreaItem myItem = mDb_Area.getOne(areaId);
			if(myItem != null)
			{
				mGroupList.add(myItem);
				// A null child list becomes an empty list, so the area itself still appears as a
				// child.
				ArrayList<AreaItem> tmpList = mDb_Area.getRowByParentId(myItem.getAreaId());
				if(tmpList == null)
				{
					tmpList = new ArrayList<AreaItem>();
				}
				
				// The copy goes in at index 0. For example, an area with 3 children shows 4 rows,
				// and the first row selects the parent area.
				AreaItem allArea = new AreaItem();
				allArea.setAreaName(myItem.getAreaName());
				allArea.setAreaId(myItem.getAreaId());
				tmpList.add( 0, allArea );
				
				mChildList.add(tmpList);
			}else
			{
				Toast.makeText(this, "地区数据获取失败...", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	class DiscountAreaAdapter extends BaseExpandableListAdapter
	{
		private ArrayList<AreaItem> groupList;
		private ArrayList<ArrayList<AreaItem>> childList;
		private LayoutInflater layoutInflater;

		/**
		 * Null arguments become empty lists. The lists passed in are kept by reference, and
		 * childList index i holds the children of groupList index i.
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

		public Object getChild(int group, int child) {
			return childList.get(group).get(child);
		}

		/**
		 * Group and child ids are just their positions; hasStableIds returns false to match this.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		public View getChildView(int groupPosition, int childPosition, 
				boolean isLastChild,
				View convertView, ViewGroup parent) 
		{
			// A new TextView is built on every call, and convertView is not reused.
			TextView view = new TextView(ActivitySearchAreaForCover.this);
			view.setHeight(AppHelper.dipTopx(ActivitySearchAreaForCover.this, 46.0f));
			view.setBackgroundResource(R.drawable.discount_item_bg);
			view.setPadding(AppHelper.dipTopx(ActivitySearchAreaForCover.this, 20.0f), 0, 0, 0);
			view.setGravity(Gravity.CENTER_VERTICAL);
			final AreaItem tmpItem = childList.get(groupPosition).get(childPosition);
			view.setText(tmpItem.getAreaName());
			view.setTextColor(0xFF959595);
			view.setTextSize(16.0f);
			// 选中地区后写入搜索条件并返回
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ApplicationTalvoRa.getInstance().getData().getSearchItem().setAreaId(tmpItem.getAreaId());
					ApplicationTalvoRa.getInstance().getData().getSearchItem().setAreaName(tmpItem.getAreaName());
					finish();
				}
			});
			return view;
		}
		
		public int getChildrenCount(int group) {
			return childList.get(group).size();
		}
		public Object getGroup(int group) {
			return groupList.get(group);
		}
		public int getGroupCount() {
			return groupList.size();
		}

		public long getGroupId(int group) {
			return group;
		}
		
		public View getGroupView(int group, boolean isExpanded,
				View convertView, ViewGroup parent) 
		{
			GroupViewHolder holder;
			if (convertView == null) 
			{
				convertView = layoutInflater.inflate(R.layout.act_discount_group, null);
				holder = new GroupViewHolder();
				holder.discountName = (TextView) convertView.findViewById(R.id.act_discount_name);
				holder.discountArrow = (ImageView) convertView.findViewById(R.id.act_discount_arrow);
				convertView.setTag(holder);
			} else 
			{
				holder = (GroupViewHolder) convertView.getTag();
			}
			// The arrow is set to the normal image first, then to the down arrow when the group is
			// expanded.
			holder.discountName.setText(groupList.get(group).getAreaName());
			holder.discountArrow.setImageResource(R.drawable.sys_arrow_normal);
			if (isExpanded) 
			{
				holder.discountArrow.setImageResource(R.drawable.sys_arrow_down);
			} else
			{
				holder.discountArrow.setImageResource(R.drawable.sys_arrow_normal);
			}

			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		public boolean hasStableIds() {
			return false;
		}

		private class GroupViewHolder {
			private TextView discountName;
			private ImageView discountArrow;
		}
	}
	
}
