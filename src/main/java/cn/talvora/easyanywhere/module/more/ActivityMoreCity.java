/*
 * Lets the user pick the current city from the local area table and stores the choice in the
 * application singleton. onResume rebuilds the list from the database each time: every level-2 row
 * adds its child rows, except the row named 重庆市, which is added itself. Picking an entry updates
 * the stored id and name, swaps the push tag from the old city name to the new one, and raises two
 * static flags on MenuFragment. The "class_name" extra records the caller. From ActivityInit or
 * ActivityGuide, ActivityMain is opened before finishing; from MenuFragment, a bottom-out exit
 * animation is used. While no area id is set (0), back is blocked.
 */
package cn.talvora.easyanywhere.module.more;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvora.easyanywhere.ActivityGuide;
import cn.talvora.easyanywhere.ActivityInit;
import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.db.DBArea;
import cn.talvora.easyanywhere.model.AreaItem;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.MenuFragment;
import cn.talvora.easyanywhere.service.NetManager;
import cn.talvora.easyanywhere.service.UmengStatTool;

import com.baidu.android.pushservice.PushManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityMoreCity extends ActivityBase {

	/**
	 * Flat list backing the adapter; it is filled only by loadAreaData and indexed directly by the
	 * clicked position.
	 */
	private List<AreaItem> mAreaList;
	private DBArea mDBArea;

	private ListView mCityListView;
	private ListViewAdapter mListViewAdapter;
	private String comeFrom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_more_setcity);

		// Simple class name of the launching screen, or null when the extra is absent; it decides
		// what happens after this screen finishes.
		comeFrom = super.getIntent().getStringExtra("class_name");// 获取来源界面

		mDBArea = new DBArea(this);

		mAreaList = new ArrayList<AreaItem>();

		// An empty area table leaves nothing to list. A fresh area download is requested, and the
		// screen closes after 1500 ms, opening ActivityMain first when launched from the init or
		// guide screens.
		if (mDBArea.getCount() == 0) {
			showToast("地区数据获取失败...");
			NetManager.doGetAreaList(-1);
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (ActivityInit.class.getSimpleName().equals(comeFrom)
							|| ActivityGuide.class.getSimpleName().equals(
									comeFrom)) {
						startActivity(new Intent(ActivityMoreCity.this,
								ActivityMain.class));
					}
					finish();
				}

			}, 1500);
		}

		// initView still runs on the empty-table path, so the screen is shown until the delayed
		// finish fires.
		initView();

	}

	private void initView() {

		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);

		ImageButton btnBack = (ImageButton) this
				.findViewById(R.id.sys_header_left_btn);
		// Area id 0 means no city has been chosen yet, so the back button is hidden and the title
		// asks for a choice; otherwise the header shows the stored city name and a working back
		// button.
		if (ApplicationTalvoRa.getInstance().getSettingAreaId() == 0) {
			btnBack.setVisibility(View.GONE);

			tmpTextView.setText("请选择城市");
		} else {
			btnBack.setVisibility(View.VISIBLE);
			btnBack.setImageResource(R.drawable.sys_header_back_btn);
			btnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					if (((MenuFragment.class.getSimpleName()
							.equals(getIntent().getStringExtra(
									"class_name"))))) {
						overridePendingTransition(R.anim.push_keep_background_in, R.anim.push_bottom_out);
					}
				}
			});

			tmpTextView.setText("切换城市");
			((TextView) findViewById(R.id.act_more_area_setting))
					.setText(ApplicationTalvoRa.getInstance()
							.getSettingAreaName());
		}

		mCityListView = (ListView) findViewById(R.id.act_more_area_city_lv);

		mListViewAdapter = new ListViewAdapter();

		mCityListView.setAdapter(mListViewAdapter);

		mCityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AreaItem item = mAreaList.get(position);
				// The setting is rewritten when the tapped city's id differs from the stored id,
				// or when no city name is stored even if the ids match. Tapping the current city
				// again skips the update but still logs the choice and closes the screen.
				if ((item != null && item.getAreaId() != ApplicationTalvoRa
						.getInstance().getSettingAreaId())
						|| (StringUtils.isEmpty(ApplicationTalvoRa
								.getInstance().getSettingAreaName()))) {
					((TextView) findViewById(R.id.act_more_area_setting))
							.setText(item.getAreaName());

					String oldCity = ApplicationTalvoRa.getInstance()
							.getSettingAreaName();

					// Removing the old city tag before adding the new one keeps push tags from
					// piling up over repeated switches.
					if (!StringUtils.isEmpty(oldCity)) {
						List<String> oldTags = new ArrayList<String>();
						oldTags.add(oldCity);
						PushManager.delTags(getApplicationContext(), oldTags);
					}

					ApplicationTalvoRa.getInstance().setSettingAreaId(
							item.getAreaId());
					ApplicationTalvoRa.getInstance().setSettingAreaName(
							item.getAreaName());

					String newCity = ApplicationTalvoRa.getInstance()
							.getSettingAreaName();

					if (!StringUtils.isEmpty(newCity)) {
						List<String> newTags = new ArrayList<String>();
						newTags.add(newCity);
						
						PushManager.setTags(getApplicationContext(), newTags);
					}

					// These static flags on MenuFragment are only raised here; this screen never
					// clears them.
					MenuFragment.isRefreshRecommendData = true;
					MenuFragment.isChangeSettindArea = true;
				}
				UmengStatTool.getInstance(ActivityMoreCity.this).doUserManualArea(
						item.getAreaName());
				if (ActivityInit.class.getSimpleName().equals(comeFrom)
						|| ActivityGuide.class.getSimpleName().equals(comeFrom)) {
					startActivity(new Intent(ActivityMoreCity.this,
							ActivityMain.class));
				}
				// overridePendingTransition is called right after finish so the bottom-out
				// animation replaces the default exit for this close.
				finish();
				if (((MenuFragment.class.getSimpleName()
						.equals(getIntent().getStringExtra(
								"class_name"))))) {
					overridePendingTransition(R.anim.push_keep_background_in, R.anim.push_bottom_out);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume rebuilds the list from whatever the area table holds at that
		// moment.
		loadAreaData();
	}

	private void loadAreaData() {
		mAreaList.clear();
		// Level-2 rows are walked as parents, and each one's child rows become list entries. For
		// example, a parent with three children adds three entries, and a parent with none adds
		// nothing.
		List<AreaItem> tmpProvinceList = mDBArea.getRowByLevel(2);
		int provinceLen = tmpProvinceList.size();
		for (int i = 0; i < provinceLen; i++) {
			AreaItem item = tmpProvinceList.get(i);
			// The parent named 重庆市 is listed as one entry itself instead of being expanded into
			// its children.
			if (!"重庆市".equals(item.getAreaName())) {
				List<AreaItem> tmpCityList = mDBArea.getRowByParentId(item
						.getAreaId());

				if (tmpCityList != null && !tmpCityList.isEmpty()) {
					mAreaList.addAll(tmpCityList);
				}
			} else {
				mAreaList.add(item);
			}
		}
		// This must follow the refill because the adapter reads mAreaList directly.
		mListViewAdapter.notifyDataSetChanged();
	}

	@Override
	protected boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. With no area chosen, a toast is shown and the screen stays
		// open; otherwise it finishes, using the bottom-out animation when opened from
		// MenuFragment.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ApplicationTalvoRa.getInstance().getSettingAreaId() == 0) {
				showToast("请选择地区");
			} else {
				finish();
				if (((MenuFragment.class.getSimpleName().equals(getIntent()
						.getStringExtra("class_name"))))) {
					overridePendingTransition(R.anim.push_keep_background_in, R.anim.push_bottom_out);
				}
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class ListViewAdapter extends BaseAdapter {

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
			// Rows have no stable ids, so the position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows carry their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(ActivityMoreCity.this)
						.inflate(R.layout.act_more_setcity_time, null);
				viewHolder = new ViewHolder();
				viewHolder.cityName = (TextView) convertView
						.findViewById(R.id.act_more_area_lv_city);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			AreaItem item = mAreaList.get(position);
			viewHolder.cityName.setText(item.getAreaName());// 地区名称
			return convertView;
		}

		private class ViewHolder {
			TextView cityName;
		}

	}
}
