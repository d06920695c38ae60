/*
 * Shows a paged list of recommendations for the tag passed in the launching intent, in a big or
 * small item layout, and opens a detail screen when an item is tapped. Each fetch goes through
 * NetManager.doGetRecommendList with a new time-based task flag. Replies arrive as message 1009 on
 * mHandler, which drops any reply whose taskFlag is not the latest. The list is taken from the
 * application's shared data, so both adapters and the handler use the same ArrayList. Fetches
 * start on resume (when the list is empty or a refresh flag is set), on pull-to-refresh, and when
 * scrolling stops at the end of a full page.
 */
package cn.talvora.easyanywhere.module.recommend;

import android.content.Intent;
import android.graphics.Color;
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

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.TalvoRaContants;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshBase;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshListView;
import cn.talvora.easyanywhere.listeners.PullToRefreshConfig;
import cn.talvora.easyanywhere.model.RecommendItem;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.BroadcastTalvoRa;
import cn.talvora.easyanywhere.module.LoadingDialog;
import cn.talvora.easyanywhere.module.MenuFragment;
import cn.talvora.easyanywhere.module.discount.ActivityCouponDetail;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.service.ListImageManagerEx;
import cn.talvora.easyanywhere.service.NetManager;
import cn.talvora.easyanywhere.service.UmengStatTool;

import java.util.ArrayList;

public class ActivityRecommend extends ActivityBase implements TalvoRaContants{
	private static final String TAG = "ContentRecommend";
	/**
	 * Holds the flag of the latest request, so an older reply that arrives late cannot overwrite
	 * newer data.
	 */
	private String mTaskFlag = "";
	/**
	 * The same object the application data holds; the adapters get this reference, so clear and
	 * addAll in the handler show up in whichever adapter is set.
	 */
	private ArrayList<RecommendItem> recommendList = null;
	private ListView recommendListView = null;
	
	/**
	 * One-based page number of the last request; every request here asks for pages of 10.
	 */
	private int pageno = 1;
	/**
	 * One past the last visible row, counting the pull-to-refresh header row.
	 */
	private int visibleLastIndex = 0;
	/**
	 * First visible row, used to keep the scroll position when the adapter is swapped.
	 */
	private int curPosition = 0;
	private boolean isBigRecommend;
	/**
	 * True from a pull-triggered request until its reply, which then ends the pull animation
	 * instead of dismissing the loading dialog.
	 */
	private boolean isPullToRefresh = false;
	private ListImageManagerEx mListImageManager;
	private PullToRefreshListView mPullToRefreshRecommendListView;
	
	private AdapterBigRecommend recommendBigAdapter;
	private AdapterSmallRecommend recommendSmallAdapter;
	
	BroadcastTalvoRa broadcast = null;
	
	/**
	 * Leaves every message unhandled here; request replies go through mHandler.
	 */
	@Override
	protected boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sliding_menu_recommend);
		
		// mHandler is a field initializer, so it already exists when onCreate passes it here.
		broadcast = new BroadcastTalvoRa(this, mHandler);
		broadcast.register();
		recommendList = ApplicationTalvoRa.getInstance().getData().getRecommendList();
		mListImageManager = new ListImageManagerEx(7);
		// Must follow setContentView, since it looks up views in that layout.
		onCreateView();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Needs recommendList set, which onCreate does before any resume.
		if(recommendList.isEmpty() || MenuFragment.isRefreshRecommendData){
			MenuFragment.isRefreshRecommendData = false;
			
			showLoadingDialog("请稍等...");
			// A new flag makes any reply to an earlier request be ignored.
			mTaskFlag = String.valueOf(System.currentTimeMillis());
			pageno = 1;
			// The tag id falls back to -1 when the intent has none.
			NetManager.doGetRecommendList(mTaskFlag, getIntent().getIntExtra("tagId", -1), pageno, 10);
		}
		
		ApplicationTalvoRa.getInstance().getData().setRecommend(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		broadcast.unRegister();
		mListImageManager.clear();
	}
	
	
	 
	private Handler mHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			LogControl.i(TAG, "收到消息了：msg = " + msg.what );
			Bundle lBundle = msg.getData();
			if (mTaskFlag.equals(lBundle.getString("taskFlag"))) {
				int lRetCode = lBundle.getInt(
						"returnCode", -1);
				switch (msg.what) {
				case 1009:
					if(isPullToRefresh){
						mPullToRefreshRecommendListView.onRefreshComplete(true);
					}else{
						dismissLoadingDialog();
					}
					if (lRetCode == 0) {
						ArrayList<RecommendItem> tempLists = (ArrayList<RecommendItem>) lBundle.getSerializable("list");
						// A pull or first page replaces the list, and later pages append; with 10
						// items and pageno 2, a reply of 10 more gives 20.
						if(isPullToRefresh || pageno == 1){
							recommendList.clear();
						}
						recommendList.addAll(tempLists);
						
						// Checked after the merge, so the toast shows only when a first page or a
						// refresh comes back with no items.
						if(recommendList.isEmpty()){
							Toast.makeText(ActivityRecommend.this, "该地区没有推荐...", Toast.LENGTH_SHORT).show();
						}
						LogControl.i(TAG, "recommendLists = " + String.valueOf(recommendList));
						// Only the adapter now on the list is notified; the other one reads the
						// same list when it is set again.
						if (isBigRecommend)
							recommendBigAdapter.notifyDataSetChanged();
						else
							recommendSmallAdapter.notifyDataSetChanged();
					} else if (lRetCode == -1000) {
	                    Toast.makeText(ActivityRecommend.this, "网络太差，操作失败", Toast.LENGTH_SHORT).show();
					} else {
	                    Toast.makeText(ActivityRecommend.this, "操作失败", Toast.LENGTH_SHORT).show();
					}
					// A failed request leaves the list as it was, so the page number goes back to its
					// full pages.
					if (lRetCode != 0)
						pageno = recommendList.size() / 10;
					// Cleared whatever the outcome, so the next reply goes back to the
					// loading-dialog path.
					isPullToRefresh = false;
					break;
				default:
					break;
				}
			}

			// Returning false lets the Handler's own handleMessage run too, which for a plain
			// Handler does nothing.
			return false;
		}
	});
	
	@SuppressWarnings("deprecation")
	public void onCreateView()
	{
		findViewById(R.id.sys_header_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens or closes the sliding menu kept as a static field of ActivityMain.
				ActivityMain.mSlidingMenu.toggle(false);
			}
		});
		
        TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
        tmpTextView.setVisibility(View.VISIBLE);
        tmpTextView.setText(getIntent().getStringExtra("tagName"));
        
        final ImageButton tmpButton = (ImageButton)findViewById(R.id.sys_header_right_btn);
        tmpButton.setVisibility(View.VISIBLE);
        tmpButton.setImageResource(R.drawable.sys_header_recommend_big);
        tmpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Chooses by the current mode: a big list switches to small and the other way.
		        // Each adapter is built on first use, then reused.
		        if(isBigRecommend)
		        {
		        	if(recommendSmallAdapter == null)
		        		recommendSmallAdapter = new AdapterSmallRecommend(ActivityRecommend.this, new Handler(), recommendList, mListImageManager);
			        recommendListView.setAdapter(recommendSmallAdapter);
			        tmpButton.setImageResource(R.drawable.sys_header_recommend_small);
		        }
		        else
		        {
		        	if(recommendBigAdapter == null)
		        		recommendBigAdapter = new AdapterBigRecommend(ActivityRecommend.this, new Handler(), recommendList, mListImageManager);
			        recommendListView.setAdapter(recommendBigAdapter);
			        tmpButton.setImageResource(R.drawable.sys_header_recommend_big);
		        }
		        // Keeps the row that was at the top before the swap.
		        recommendListView.setSelection(curPosition);
		        // Flipped after the swap, so isBigRecommend always matches the adapter now set.
		        isBigRecommend = !isBigRecommend;
		        
		        UmengStatTool.getInstance(ActivityRecommend.this).doHotDiscountUiClick("大小图模式切换");
				
			}
		});
		
		mPullToRefreshRecommendListView = (PullToRefreshListView)findViewById(R.id.recommend_listview);
		mPullToRefreshRecommendListView.setPullToRefreshConfig(PullToRefreshConfig.getInstance());
		mPullToRefreshRecommendListView.init();
		mPullToRefreshRecommendListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {			
			@Override
			public void onRefresh() {
				// No loading dialog here; the handler ends the pull animation once the reply
				// comes.
				isPullToRefresh = true;
				mTaskFlag = String.valueOf(System.currentTimeMillis());
				pageno = 1;
				NetManager.doGetRecommendList(mTaskFlag, getIntent().getIntExtra("tagId", -1), pageno, 10);
			}
		});
		
        recommendListView = mPullToRefreshRecommendListView.getRefreshableView();
        configListView(recommendListView);
        // The list starts in big mode, matching the big icon set on the header button above.
        isBigRecommend = true;
        recommendBigAdapter = new AdapterBigRecommend(ActivityRecommend.this, new Handler(), recommendList, mListImageManager);
        recommendListView.setAdapter(recommendBigAdapter);
        recommendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//position 0 是下拉刷新的header，数据从 position 1 开始
				if (position > 0) {
                    RecommendItem recommend = recommendList.get(position - 1);
                    
                    Bundle mBundle = new Bundle();
                    Intent intent = new Intent();
                    // Jump state 1 opens a coupon, 3 a topic, and 4 a web page taken from the
                    // content name; any other value opens a merchant.
                    switch (recommend.getJumpState()) {
					case 1:
	                    mBundle.putInt("cn.talvora.easyanywhere.model_item_type", 3);
	                    mBundle.putLong("cn.talvora.easyanywhere.model_item_id", recommend.getJumpcontentid());
	                    intent.setClass(ActivityRecommend.this, ActivityCouponDetail.class);
						break;
					case 3:
						mBundle.putLong("topicId", recommend.getJumpcontentid());
						intent.setClass(ActivityRecommend.this, ActivityRecommendDetail.class);
						break;
					case 4:
						mBundle.putString("url",recommend.getJumpContentName());
						intent.setClass(ActivityRecommend.this, ActivityRecommendUrl.class);
						break;
					default://--merchant
						mBundle.putInt("cn.talvora.easyanywhere.model_item_type", 3);
	                    mBundle.putLong("cn.talvora.easyanywhere.model_item_id", recommend.getJumpcontentid());
	                    intent.setClass(ActivityRecommend.this, ActivityMerchantDetail.class);
						break;
					}
                    intent.putExtras(mBundle);
					startActivity(intent);
				}
			}
		});
		
        recommendListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				curPosition = firstVisibleItem;
				// Because of the header row, this reaches the adapter count plus one only when the
				// last item is visible.
				visibleLastIndex = firstVisibleItem + visibleItemCount;
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		    	// With 10 items, lastIndex is 11, and visibleLastIndex equals it once the last row
		    	// is shown.
		    	int lastIndex = 0;
		    	if (isBigRecommend)
		    		lastIndex = recommendBigAdapter.getCount() + 1;
		    	else
		    		lastIndex = recommendSmallAdapter.getCount() + 1;
                // The modulo test asks for more only after a full page: 20 items load page 3,
                // while 17 items stop paging.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && recommendList.size()%10 == 0) {
    				mTaskFlag = String.valueOf(System.currentTimeMillis());
    				showLoadingDialog("请稍等...");
    				mTaskFlag = String.valueOf(System.currentTimeMillis());
    				// Raised before the request; on failure the handler sets it back to the count
    				// of full pages.
    				pageno++;
    				NetManager.doGetRecommendList(mTaskFlag, getIntent().getIntExtra("tagId", -1), pageno, 10);
                }
			}
			
        });
	}
	
    /**
     * Sets how the list draws (scroll cache, selector, fading edge, scroll bar, background, fast
     * scroll, divider and header/footer dividers), all before data is shown.
     */
    private void configListView(ListView aListView) {
        aListView.setScrollingCacheEnabled(false);                          // 关掉Cache
        aListView.setSelector(R.drawable.color_transparent);                // 选中item时的背景色
        aListView.setFadingEdgeLength(0);                                   // 关闭滑动到边缘时的渐变效果
        aListView.setScrollBarStyle(200);
        aListView.setBackgroundColor(Color.TRANSPARENT);                    // 背景设置为透明
        aListView.setFastScrollEnabled(true);                               // 允许快速滚动
        aListView.setDividerHeight(0);
        aListView.setDivider(getResources().getDrawable(R.drawable.sys_dotted_line));
        aListView.setHeaderDividersEnabled(false);                          // header下面不显示分割线
        aListView.setFooterDividersEnabled(true);                           // footer上面显示分割线
    }
	
	
}
