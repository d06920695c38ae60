/*
 * Shows a list of cities read from the local area database and returns the chosen name to the
 * caller as the "city" extra. onCreate creates the database helper and the empty list, sends a
 * network request for the area list when the table is empty, and then wires the views. onResume
 * refills mAreaList, which the inner adapter reads directly, so the list shows whatever the table
 * holds at each resume. Every exit goes through back(): the header button, the system back key and
 * a row tap. The caller therefore always gets RESULT_OK with the current city, which may be the
 * one it passed in.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.db.DBArea;
import cn.talvora.easyanywhere.model.AreaItem;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityCityChoose extends ActivityBase{
	
	private ListView  mCityListView;
	private List<AreaItem> mAreaList;
	private DBArea  mDBArea;
	/**
	 * Starts as the "city" extra from the launching intent and is replaced by a tapped row's name;
	 * if no row is tapped, back() returns the incoming value unchanged, null included.
	 */
	private String city;
	
	private ListViewAdapter  mListViewAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_more_setcity);
		
		mDBArea = new DBArea(this);
		mAreaList  = new ArrayList<AreaItem>();
		
		// An empty table only sends the request; the list is still built from the empty table in
		// onResume and stays empty until a later onResume reads the table again.
		if( mDBArea.getCount()==0 ){
			showToast("地区数据获取失败...");
			NetManager.doGetAreaList( -1L );
		}
		
		initView();
	}
	
	private void initView(){
		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
        ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
        city = getIntent().getStringExtra("city");
        btnBack.setImageResource(R.drawable.sys_header_back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        // With no incoming city the title asks the user to choose one; otherwise the title reads
        // as switching and the current city is shown in the setting field.
        if(StringUtils.isEmpty(city))
        	tmpTextView.setText("请选择城市");
        else {
        	tmpTextView.setText("切换城市");
        	((TextView)findViewById(R.id.act_more_area_setting)).setText(city);
        }
        
        
        
        mCityListView =  (ListView) findViewById(R.id.act_more_area_city_lv);
        mListViewAdapter =  new ListViewAdapter();
        mCityListView.setAdapter(mListViewAdapter);
        mCityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes mAreaList directly, the same list and positions the adapter
				// uses for its rows.
				AreaItem item = mAreaList.get(position);
				if( item!=null ){
					((TextView)findViewById(R.id.act_more_area_setting))
											.setText( item.getAreaName() );
					city = item.getAreaName();
				}
				// Any tap ends the activity, so choosing a city is a single step.
				back();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadAreaData();
	}
	
	/**
	 * Flattens the two-level area hierarchy. Each province-level row is replaced by its child
	 * rows, looked up by the province's area id, so the user sees cities rather than provinces.
	 * For example, province A with cities a1 and a2 and province B with city b1 give [a1, a2, b1].
	 * The entry named 重庆市 is added itself instead of its children, and a province with no children
	 * adds nothing.
	 */
	private void loadAreaData(){
		// Clearing first keeps repeated onResume calls from adding the same rows twice.
		mAreaList.clear();
		// 2 为省级
		List<AreaItem> tmpProvinceList = mDBArea.getRowByLevel( AreaItem.AREA_LEVEL_PROVINCE );
		int provinceLen = tmpProvinceList.size();
		for(int i=0; i<provinceLen; i++){
			AreaItem item = tmpProvinceList.get(i);
			if( !"重庆市".equals( item.getAreaName() ) ){
				List<AreaItem> tmpCityList = mDBArea.getRowByParentId( item.getAreaId() );
				if( tmpCityList!=null && !tmpCityList.isEmpty() ){
					mAreaList.addAll( tmpCityList );
				}
			}else{
				mAreaList.add(item);
			}
		}
		// The adapter has no copy of the data, so this call is what makes the rebuilt list
		// visible.
		mListViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The result is set before finish() so that it is the one delivered to the caller.
	 */
	public void back() {
		Intent intent = new Intent();
		intent.putExtra("city", city);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		back();
	}
	
	
	@Override
	protected boolean handleMessage(Message msg) {
		return false;
	}
	
	
	private class ListViewAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mAreaList.size();
		}
		@Override
		public Object getItem(int position) {
			return mAreaList.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Ids are just positions, which matches the position-based lookups in the click
			// listener.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
            // Recycled rows keep their ViewHolder in the tag, so only new rows inflate the layout
            // and search for the TextView.
            if (convertView == null) {
                convertView = LayoutInflater.from(ActivityCityChoose.this).inflate(
                        R.layout.act_more_setcity_time, null);
                viewHolder = new ViewHolder();
                viewHolder.cityName = (TextView) convertView
                        .findViewById(R.id.act_more_area_lv_city);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            AreaItem  item =  mAreaList.get(position);
            viewHolder.cityName.setText( item.getAreaName( ) );
            
            
           
		return convertView;
		}
		private class ViewHolder{
			TextView cityName;
		}
	}
}
