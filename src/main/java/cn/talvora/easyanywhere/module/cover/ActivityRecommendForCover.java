/*
 * Shows a paged list of recommendations for the tag passed in the launching intent. Each load is a
 * NetManager request whose reply comes back as a message to handleMessage. The first page is
 * loaded in onResume when nothing is shown yet or the menu's refresh flag is set, and again on a
 * pull-to-refresh; the next page is loaded when scrolling stops on the last row. Every request
 * stamps mTaskFlag with the current time, and handleMessage drops replies carrying any other tag.
 * Page-one and refresh replies replace the list and later pages append to it; tapping a row opens
 * a screen chosen by the item's jump state.
 */
package cn.talvora.easyanywhere.module.cover;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshBase;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshListView;
import cn.talvora.easyanywhere.listeners.PullToRefreshConfig;
import cn.talvora.easyanywhere.model.RecommendItem;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.module.MenuFragment;
import cn.talvora.easyanywhere.service.ListImageManagerEx;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;

public class ActivityRecommendForCover extends ActivityBase{

	private static String TAG = "ActivityRecommendForCover";	
	
	private ListView recommendListView;
	private AdapterSmallRecommendForCover recommendSmallAdapter;
	private AdapterBigRecommendForCover recommendBigAdapter;
	private ListImageManagerEx mListImageManager;
	private ArrayList<RecommendItem> recommendList = null;
	private PullToRefreshListView mPullToRefreshRecommendListView;
	/**
	 * Number of the last requested page of 10 items: reset to 1 on a reload, raised by one on
	 * scroll, and recomputed from the list size after a failed reply.
	 */
	private int pageno = 1;//list分页
	/**
	 * One past the last visible position, counting the leading header row; written by onScroll and
	 * read when scrolling stops.
	 */
	private int visibleLastIndex = 0;// 最后的可视项索引
	
	/**
	 * Chooses which adapter gets counted and notified; initOtherView sets it to true, so the big
	 * adapter is the one in use.
	 */
	private boolean isBigRecommend;
	/**
	 * Marks a request started by the pull gesture, so its reply closes the refresh header instead
	 * of the loading dialog and replaces the list; cleared after each matching reply.
	 */
	private boolean isPullToRefresh = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);setContentView(R.layout.sliding_menu_recommend);
        mListImageManager = new ListImageManagerEx(7);
        recommendList = new ArrayList<RecommendItem>();		
        initHeaderView();
		initOtherView();		
	}
	
	@Override
	public void onResume() 
	{
        super.onResume();
        // The menu flag is cleared before the request so that the next resume does not fetch again
        // unless the menu sets it again.
        if(recommendList.isEmpty() | MenuFragment.isRefreshRecommendData)
        {
        	MenuFragment.isRefreshRecommendData = false;
        	showLoadingDialog("请稍等...");
        	mTaskFlag = String.valueOf(System.currentTimeMillis());
        	pageno=1;
        	NetManager.doGetRecommendList(mTaskFlag, getIntent().getIntExtra("tagId", -1), pageno, 10);
        }              	
    }
	
	/**
	 * Tag of the newest request; an older reply no longer matches it and is ignored.
	 */
	private String mTaskFlag = "";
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
		// The title comes from the "tagName" extra, and the request uses the "tagId" extra, which
		// defaults to -1.
		tmpTextView.setText(this.getIntent().getStringExtra("tagName"));
	}
	
	private void initOtherView() 
	{
		mPullToRefreshRecommendListView = (PullToRefreshListView)findViewById(R.id.recommend_listview);
		mPullToRefreshRecommendListView.setPullToRefreshConfig(PullToRefreshConfig.getInstance());
		mPullToRefreshRecommendListView.init();
		mPullToRefreshRecommendListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() 
			{
				isPullToRefresh = true;
				mTaskFlag = String.valueOf(System.currentTimeMillis());
	        	pageno=1;
	        	NetManager.doGetRecommendList(mTaskFlag, getIntent().getIntExtra("tagId", -1), pageno, 10);
			}
		});

		// The item click and scroll code treat position 0 of this inner list as a header row that
		// comes before the data.
		recommendListView = mPullToRefreshRecommendListView.getRefreshableView();
		configListView(recommendListView);

		isBigRecommend = true;
		recommendBigAdapter = new AdapterBigRecommendForCover(this, new Handler(), recommendList, mListImageManager);
		recommendListView.setAdapter(recommendBigAdapter);
		
		recommendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
			{
				// Position 0 is the header and is skipped; position 3 maps to recommendList index
				// 2.
				if(position > 0)
				{
					RecommendItem recommend = recommendList.get(position - 1);
					Bundle mBundle = new Bundle();
					Intent intent = new Intent();
					// Jump state 1 opens coupon detail, 3 opens a topic by id, 4 opens the URL
					// held in the content name, and any other value opens merchant detail.
					switch(recommend.getJumpState())
					{
						case 1:
							mBundle.putInt("cn.talvora.easyanywhere.model_item_type", 3);
							mBundle.putLong("cn.talvora.easyanywhere.model_item_id",recommend.getJumpcontentid());
							intent.setClass(ActivityRecommendForCover.this,cn.talvora.easyanywhere.module.discount.ActivityCouponDetail.class);
							break;
						case 3:
							mBundle.putLong("topicId", recommend.getJumpcontentid());
							intent.setClass(ActivityRecommendForCover.this,cn.talvora.easyanywhere.module.recommend.ActivityRecommendDetail.class);
							break;
						case 4:
							mBundle.putString("url", recommend.getJumpContentName());
							intent.setClass(ActivityRecommendForCover.this,cn.talvora.easyanywhere.module.recommend.ActivityRecommendUrl.class);
							break;
						default:
							mBundle.putInt("cn.talvora.easyanywhere.model_item_type", 3);
							mBundle.putLong("cn.talvora.easyanywhere.model_item_id",recommend.getJumpcontentid());
							intent.setClass(ActivityRecommendForCover.this,cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail.class);
							break;
					}
					intent.putExtras(mBundle);
					startActivity(intent);
				}
			}
		});

		recommendListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
			{
				// For example, with first item 8 and 5 items visible, the value is 13.
				visibleLastIndex = firstVisibleItem + visibleItemCount;
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				int lastIndex;
				if (isBigRecommend) {
					lastIndex = recommendBigAdapter.getCount() + 1;
				} else {
					lastIndex = recommendSmallAdapter.getCount() + 1;
				}
				// With 10 items lastIndex is 11, so stopping on position 11 requests page 2. A
				// size that is not a multiple of 10, such as 15, means the last page came back
				// short, and no further page is requested.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE&& visibleLastIndex == lastIndex && recommendList.size() % 10 == 0) 
				{
					mTaskFlag = String.valueOf(System.currentTimeMillis());
					showLoadingDialog("请稍等...");
					mTaskFlag = String.valueOf(System.currentTimeMillis());
					pageno++;
					NetManager.doGetRecommendList(mTaskFlag, getIntent().getIntExtra("tagId", -1), pageno, 10);
				}
			}
		});
	}
	/**
	 * Turns off the scrolling cache and fast-scroll fading edge, makes the selector and background
	 * transparent, and uses a dotted drawable as the row divider, with no divider after the
	 * header.
	 */
	@SuppressWarnings("deprecation")
	protected void configListView(ListView aListView) 
	{
		aListView.setScrollingCacheEnabled(false);
		aListView.setSelector(R.drawable.color_transparent);
		aListView.setFadingEdgeLength(0);
		aListView.setScrollBarStyle(200);
		aListView.setBackgroundColor(Color.TRANSPARENT);
		aListView.setFastScrollEnabled(true);
		aListView.setDividerHeight(0);
		Drawable drawable = getResources().getDrawable(R.drawable.sys_dotted_line);// 分割线
		aListView.setDivider(drawable);
		aListView.setHeaderDividersEnabled(false);
		aListView.setFooterDividersEnabled(true);
	}
	
	@Override
	protected boolean handleMessage(Message msg) 
	{
		LogControl.i(TAG, "收到消息了：msg = " + msg.what);
		Bundle lBundle = msg.getData();
		// A reply that started before a newer request carries the older timestamp, so it is
		// dropped here before it can change the list.
		if(!mTaskFlag.equals(lBundle.getString("taskFlag")))
			return false;
		// A missing return code defaults to -1 and is treated as a failure.
		int lRetCode = lBundle.getInt("returnCode", -1);
		switch (msg.what) {
		case 1009:
		{
			// Closes the indicator that this request opened: the refresh header for a pull,
			// otherwise the loading dialog.
			if(isPullToRefresh)
				mPullToRefreshRecommendListView.onRefreshComplete(true);
			else
				dismissLoadingDialog();
			if (lRetCode == 0) {
				@SuppressWarnings("unchecked")
				ArrayList<RecommendItem> tempLists = (ArrayList<RecommendItem>) lBundle.getSerializable("list");
				// A pull or page 1 replaces the whole list; any later page is appended.
				if(isPullToRefresh || pageno == 1)
					recommendList.clear();
				recommendList.addAll(tempLists);
				if(recommendList.isEmpty())
				{
					showToast("该地区没有推荐...");
				}
				LogControl.i(TAG, "recommendLists = " + recommendList);
				if (isBigRecommend) {
					recommendBigAdapter.notifyDataSetChanged();
				} else {
					recommendSmallAdapter.notifyDataSetChanged();
				}
			} else if(lRetCode == -1000)
			{
				Toast.makeText(this, "网络太差，操作失败", Toast.LENGTH_SHORT).show();
			}else
			{
				Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show();
			}
			// A failed request leaves the list as it was, so the page number goes back to its full pages.
			if (lRetCode != 0)
				pageno = recommendList.size() / 10;
			isPullToRefresh = false;
			break;
		}
		default:
			break;
		}
		// Returns false for every message, whether or not it was handled.
		return false;
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// 清除掉imageView与缓存图片的引用对应关系
		mListImageManager.clear();
	
	}
}
