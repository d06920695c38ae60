/*
 * Shows a user's usage, win and exchange records in one pull-to-refresh expandable list, with
 * three top buttons to switch between them. The static comeFrom must be set before the view is
 * created, because it picks the starting tab. Each tab switch or pull refresh writes a new
 * timestamp into mTaskFlag and starts a NetManager request tagged with it. Results arrive as
 * Messages on mHandler through the BroadcastTalvoRa registered in onCreate. The handler drops any
 * result whose taskFlag differs, groups the items by date into the group and child lists shared
 * with the three adapters, and refreshes the list. Usage records are also cached in
 * DBUseHistoryCoupon, which serves as the fallback when a usage request fails.
 */
package cn.talvora.easyanywhere.module.usagerecord;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.TalvoRaContants;
import cn.talvora.easyanywhere.common.utils.DateUtil;
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.SHACoder;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshBase;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshListViewEx;
import cn.talvora.easyanywhere.db.DBUseHistoryCoupon;
import cn.talvora.easyanywhere.listeners.PullToRefreshConfigEx;
import cn.talvora.easyanywhere.model.ExchangeItem;
import cn.talvora.easyanywhere.model.UsageHistoryCouponItem;
import cn.talvora.easyanywhere.model.WinItem;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.BroadcastTalvoRa;
import cn.talvora.easyanywhere.module.LoadingDialog;
import cn.talvora.easyanywhere.module.WhichView;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.service.NetManager;

import java.security.SecureRandom;
import java.util.ArrayList;

public class ContentUsageRecord extends Fragment implements
		TalvoRaContants{

	private static final String TAG = "ContentUsageRecord";
	/**
	 * Message code sent to mHandler when no user is logged in. The handler checks it first and
	 * reads no Bundle for it.
	 */
	private static final int JUMP_TO_LOGIN = 0x123;
	/**
	 * Source of the nonce for the signed exchange-list request. nextInt(100) gives 0 to 99, sent
	 * as a decimal string.
	 */
	private static final SecureRandom NONCE_RANDOM = new SecureRandom();
	/**
	 * 当前联网的任务标识
	 */
	private String mTaskFlag = "";

	/** 主页面的事件看广播 */
	BroadcastTalvoRa broadcast = null;

	private View viewUsageRecord;


	/**
	 * Page size for every request here. Every call asks for page 1 with 30 items and never asks
	 * for a later page.
	 */
	private static final int pageCount = 30;


	private ExpandableListView expandableListView;
	private AdapterForUsageELV elvUsageAdapter;
	/**
	 * Group list and child list stay index-aligned: group i is a date string and child list i
	 * holds that date's items. The adapter holds these same instances, so they must be refilled in
	 * place with clear/add and never replaced.
	 */
	private ArrayList<String> usageGroupList;
	private ArrayList<ArrayList<UsageHistoryCouponItem>> usageChildList;
	
	/**
	 * The win lists keep the same index alignment with elvWinAdapter as the usage lists do.
	 */
	private AdapterForWinELV elvWinAdapter;
	private ArrayList<String> winGroupList;
	private ArrayList<ArrayList<WinItem>> winChildList;

	/**
	 * The exchange lists keep the same index alignment with elvExchangeAdapter as the usage lists
	 * do.
	 */
	private AdapterForExchangeELV elvExchangeAdapter;
	private ArrayList<String> exchangeGroupList;
	private ArrayList<ArrayList<ExchangeItem>> exchangeChildList;

	private PullToRefreshListViewEx mPullToRefreshListView;
	
	private ImageView msgBg;

	private Button usageRecord;
	private Button winRecord;
	private Button exchangeRecord;

	private DBUseHistoryCoupon mDBCoupon;
	
	/**
	 * Static and read only in onCreateView, where it chooses the starting tab and the back-button
	 * image, so it must be set before this fragment's view is created.
	 */
	public static WhichView comeFrom;
	
	public static final int SHOW_TYPE_USAGE_RECORD = 1;
	public static final int SHOW_TYPE_GAME = 2;
	public static final int SHOW_TYPE_SHOP = 3;
	
	/**
	 * The tab now shown. Pull refresh reads it to pick which request to send, and the tab clicks
	 * compare against it to skip reloading the current tab.
	 */
	private int showType = SHOW_TYPE_USAGE_RECORD;//不写默认显示使用记录
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 主页面的事件观察者 */
		broadcast = new BroadcastTalvoRa(getActivity(), mHandler);
		// Registered here and unregistered in onDestroy. While registered, it feeds network
		// results into mHandler.
		broadcast.register();

		usageGroupList = new ArrayList<String>();
		exchangeGroupList = new ArrayList<String>();
		winGroupList = new ArrayList<String>();
		usageChildList = new ArrayList<ArrayList<UsageHistoryCouponItem>>();
		exchangeChildList = new ArrayList<ArrayList<ExchangeItem>>();
		winChildList = new ArrayList<ArrayList<WinItem>>();

		/** 本地数据库操作 */
		mDBCoupon = new DBUseHistoryCoupon(getActivity());
		/**
		 * 删除一周前的历史记录
		 */
		mDBCoupon.deleteExpired(7);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		viewUsageRecord = LayoutInflater.from(getActivity()).inflate(R.layout.sliding_menu_usage_record, null);
		//set header view:Start
		ImageButton btnBack = (ImageButton)viewUsageRecord.findViewById(R.id.sys_header_left_btn);
		// Only entries from the game or shop views swap in the back image; the usage entry keeps
		// the layout's default icon. Either way, a click toggles the sliding menu.
		if (comeFrom == WhichView.VIEW_GAME || comeFrom == WhichView.VIEW_SHOP){
			btnBack.setImageResource(R.drawable.sys_header_back_btn);
		}
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityMain.mSlidingMenu.toggle(false);
			}
		});
		TextView tmpTextView = (TextView)viewUsageRecord.findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("使用记录");
		//set header view:End
		msgBg = (ImageView) viewUsageRecord.findViewById(R.id.msg_bg);
		
		// The bitmap is decoded here rather than set in the layout so that onDestroy can recycle
		// it through ImageTools.recycleImage.
		msgBg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.msg_bg));
		usageRecord = (Button) viewUsageRecord.findViewById(R.id.usage_record);
		winRecord = (Button) viewUsageRecord.findViewById(R.id.win_record);
		exchangeRecord = (Button) viewUsageRecord.findViewById(R.id.exchange_record);

		mPullToRefreshListView = (PullToRefreshListViewEx) viewUsageRecord.findViewById(R.id.usage_record_listview);
		mPullToRefreshListView.setPullToRefreshConfig(PullToRefreshConfigEx.getInstance());	
		mPullToRefreshListView.init();
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Without a logged-in user no request is sent. JUMP_TO_LOGIN stops the refresh
				// animation and opens the login screen instead.
				if (ApplicationTalvoRa.getInstance().getLoginUserId()>0) {
					// A fresh flag on each refresh makes the handler ignore any reply still in
					// flight for an earlier request.
					mTaskFlag = String.valueOf(System.currentTimeMillis());
					switch (showType) {
						case SHOW_TYPE_USAGE_RECORD:
							NetManager.doLoadUserCou(mTaskFlag);
							break;
						case SHOW_TYPE_GAME:
							NetManager.doGetWinList(mTaskFlag, 1, pageCount);
							break;
						case SHOW_TYPE_SHOP:
							// The exchange request carries the current millis string, a nonce and
							// a token that SHACoder.signature computes from both. The same three
							// steps are repeated in the VIEW_SHOP case and the exchange button.
							String dt = System.currentTimeMillis() + "";

							String nounce = "" + NONCE_RANDOM.nextInt(100);

							String token = SHACoder.signature(
									"YOUR_SIGNATURE_KEY", dt, nounce);
							NetManager.doGetExchangeList(mTaskFlag, 1, pageCount, nounce, dt, token);
							break;
					}
				}else{
					mHandler.sendEmptyMessage(JUMP_TO_LOGIN);
				}
			}
		});
		/**
		 * 实例化可扩展ListView
		 */
		expandableListView = mPullToRefreshListView.getRefreshableView();
		expandableListView.setGroupIndicator(new ColorDrawable(Color.TRANSPARENT));
		// The header is added before any setAdapter call below, which older ListView versions
		// require.
		expandableListView.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.usegerecord_head, null));
		configListView(expandableListView);
		expandableListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		expandableListView.setHeaderDividersEnabled(false);
		// All three adapters are built once over their own lists. Switching tabs swaps which
		// adapter is attached and leaves the data alone.
		elvUsageAdapter = new AdapterForUsageELV(getActivity(), mHandler, usageGroupList, usageChildList);
		elvWinAdapter = new AdapterForWinELV(getActivity(), mHandler, winGroupList, winChildList);
		elvExchangeAdapter = new AdapterForExchangeELV(getActivity(), mHandler, exchangeGroupList, exchangeChildList);
		
		
		// Each case sets showType, highlights its button, attaches its adapter, shows the loading
		// dialog and sends the first request. A WhichView value not listed here sends no request
		// and attaches no adapter.
		switch (comeFrom) {
			case VIEW_USAGE_RECORD:
				showType = SHOW_TYPE_USAGE_RECORD;
				configTopButton(showType);
				expandableListView.setAdapter(elvUsageAdapter);
				// The flag must be set before the request so that the reply carries the same value
				// and passes the handler's check.
				mTaskFlag = String.valueOf(System.currentTimeMillis());//每次操作都将标识更新
				LoadingDialog.getInstance(getActivity()).show("请稍等...");
				NetManager.doLoadUserCou(mTaskFlag);
				break;

			case VIEW_GAME:
				showType = SHOW_TYPE_GAME;
				configTopButton(showType);
				expandableListView.setAdapter(elvWinAdapter);
				//联网刷新游戏中奖记录，提示正在加载效果
				LoadingDialog.getInstance(getActivity()).show("请稍等...");
				mTaskFlag = String.valueOf(System.currentTimeMillis());
				NetManager.doGetWinList(mTaskFlag, 1, pageCount);

				break;
			
			case VIEW_SHOP:
				showType = SHOW_TYPE_SHOP;
				configTopButton(showType);
				expandableListView.setAdapter(elvExchangeAdapter);
				//联网刷新商城兑换记录，提示正在加载效果
				LoadingDialog.getInstance(getActivity()).show("请稍等...");
				mTaskFlag = String.valueOf(System.currentTimeMillis());
				String dt = System.currentTimeMillis() + "";

				String nounce = "" + NONCE_RANDOM.nextInt(100);

				String token = SHACoder.signature(
						"YOUR_SIGNATURE_KEY", dt, nounce);

				NetManager.doGetExchangeList(mTaskFlag, 1, pageCount, nounce, dt, token);

				break;
		}

		// A tab click reloads only when it changes the tab. Tapping the tab already shown does
		// nothing, and pull refresh is the way to reload it.
		usageRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ApplicationTalvoRa.getInstance().getLoginUserId()>0) {
					if (showType!=SHOW_TYPE_USAGE_RECORD) {
						showType = SHOW_TYPE_USAGE_RECORD;
						configTopButton(showType);
						expandableListView.setAdapter(elvUsageAdapter);
						mTaskFlag = String.valueOf(System.currentTimeMillis());//每次操作都将标识更新
						//联网刷新使用记录，提示正在加载效果
						LoadingDialog.getInstance(getActivity()).show("请稍等...");
						NetManager.doLoadUserCou(mTaskFlag);
					}
				}else{
					mHandler.sendEmptyMessage(JUMP_TO_LOGIN);
				}

			}
		});

		winRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ApplicationTalvoRa.getInstance().getLoginUserId()>0) {
					if (showType!=SHOW_TYPE_GAME) {
						showType = SHOW_TYPE_GAME;
						configTopButton(showType);
						expandableListView.setAdapter(elvWinAdapter);
						mTaskFlag = String.valueOf(System.currentTimeMillis());//每次操作都将标识更新
						//联网刷新游戏中奖记录，提示正在加载效果
						LoadingDialog.getInstance(getActivity()).show("请稍等...");
						NetManager.doGetWinList(mTaskFlag, 1, pageCount);
					}
				}else{
					mHandler.sendEmptyMessage(JUMP_TO_LOGIN);
				}
			}
		});

		exchangeRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ApplicationTalvoRa.getInstance().getLoginUserId()>0) {
					if (showType!=SHOW_TYPE_SHOP) {
						showType = SHOW_TYPE_SHOP;
						configTopButton(showType);
						expandableListView.setAdapter(elvExchangeAdapter);
						mTaskFlag = String.valueOf(System.currentTimeMillis());//每次操作都将标识更新
						//联网刷新商城兑换记录，提示正在加载效果
						LoadingDialog.getInstance(getActivity()).show("请稍等...");

						String dt = System.currentTimeMillis() + "";

						String nounce = "" + NONCE_RANDOM.nextInt(100);

						String token = SHACoder.signature(
								"YOUR_SIGNATURE_KEY", dt, nounce);

						NetManager.doGetExchangeList(mTaskFlag, 1, pageCount, nounce, dt, token);
					}
				}else{
					mHandler.sendEmptyMessage(JUMP_TO_LOGIN);
				}
			}
		});
		
		return viewUsageRecord;
		
		
	}
	
	/**
	 * 配置界面上部的三个按钮类
	 * @param showType
	 */
	private void configTopButton(int showType){
		// The chosen button gets an opaque orange fill (RGB 248,180,37) with white text, and the
		// other two get the reverse. For example, SHOW_TYPE_GAME gives winRecord the orange fill
		// and gives usageRecord and exchangeRecord white fills with orange text. Any other value
		// leaves all three unchanged.
		switch (showType) {
			case SHOW_TYPE_USAGE_RECORD:
				usageRecord.setBackgroundColor(Color.argb(255, 248, 180, 37));
				usageRecord.setTextColor(Color.WHITE);
				winRecord.setBackgroundColor(Color.WHITE);
				winRecord.setTextColor(Color.argb(255, 248, 180, 37));
				exchangeRecord.setBackgroundColor(Color.WHITE);
				exchangeRecord.setTextColor(Color.argb(255, 248, 180, 37));
				break;
			case SHOW_TYPE_GAME:
				winRecord.setBackgroundColor(Color.argb(255, 248, 180, 37));
				winRecord.setTextColor(Color.WHITE);
				usageRecord.setBackgroundColor(Color.WHITE);
				usageRecord.setTextColor(Color.argb(255, 248, 180, 37));
				exchangeRecord.setBackgroundColor(Color.WHITE);
				exchangeRecord.setTextColor(Color.argb(255, 248, 180, 37));
				break;
			case SHOW_TYPE_SHOP:
				exchangeRecord.setBackgroundColor(Color.argb(255, 248, 180, 37));
				exchangeRecord.setTextColor(Color.WHITE);
				winRecord.setBackgroundColor(Color.WHITE);
				winRecord.setTextColor(Color.argb(255, 248, 180, 37));
				usageRecord.setBackgroundColor(Color.WHITE);
				usageRecord.setTextColor(Color.argb(255, 248, 180, 37));
				break;
		}
	}

	private void configListView(ListView aListView) {

		// Gives a transparent selector and background, no fading edge, and the fast-scroll thumb.
		aListView.setScrollingCacheEnabled(false);
		aListView.setSelector(R.drawable.color_transparent);
		aListView.setFadingEdgeLength(0);
		aListView.setScrollBarStyle(200);
		aListView.setBackgroundColor(Color.TRANSPARENT);
		aListView.setFastScrollEnabled(true);
	}

	/**
	 * 异步任务（Handler）和 回调接口
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		// Runs on the thread that created the fragment. JUMP_TO_LOGIN returns true, and every
		// other message returns false even when it is handled.
		public boolean handleMessage(Message msg) {
			boolean ret = false;

			if (msg.what == JUMP_TO_LOGIN) {
				// Passes false here but true for data messages, so a login redirect and a data
				// reply end the pull refresh differently.
				mPullToRefreshListView.onRefreshComplete(false);
				Toast.makeText(getActivity(), "你还未登录，请先登录！", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(getActivity(), ActivityUserCenterLogin.class));
				// The slide-up animation is set right after startActivity, which is when
				// overridePendingTransition takes effect.
				getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
				ret = true;
			}else{
				// The refresh is completed before the flag check, so a stale reply still stops the
				// pull animation. The loading dialog, however, is dismissed only for a matching
				// reply.
				mPullToRefreshListView.onRefreshComplete(true);
				LogControl.i(TAG, "收到消息了：msg = " + msg.what);
				Bundle lBundle;
				/** 本地缓存，提取数据 */
				ArrayList<UsageHistoryCouponItem> usageHistoryList;
				ArrayList<ExchangeItem> exchangeList;
				ArrayList<WinItem> winList;
				String flag;

				lBundle = msg.getData();
				flag = lBundle.getString("taskFlag");
				int lRetCode ;
				// A reply for a tab the user has already left carries an old flag and is dropped
				// here, so it can never fill a list that is not on screen. A missing taskFlag
				// gives null, which never matches.
				if (mTaskFlag.equals(flag)) {
					lRetCode = lBundle.getInt("returnCode", -1);

					switch (msg.what) {
						// On success the cache is replaced and the list regrouped. On failure the
						// cached rows for the trimmed phone number are shown. Only when the cache
						// is empty does a failure toast appear: -1000 gets its own text and any
						// other code gets the generic one.
						case 1022: // 使用记录
							LoadingDialog.getInstance(getActivity()).dismiss();
							if (lRetCode == 0) {
								// The table is cleared before insertList so that the cache holds
								// exactly the latest server list and no duplicates.
								mDBCoupon.deleteAll();
								usageHistoryList = (ArrayList<UsageHistoryCouponItem>) lBundle.getSerializable("list");
								mDBCoupon.insertList(usageHistoryList);
								getHistoryELVLists(usageHistoryList);

								if (usageHistoryList.isEmpty()) {
									Toast.makeText(getActivity(), "你目前还没有使用记录", Toast.LENGTH_SHORT).show();
								}
							}else{
								// If the cache is empty, getHistoryELVLists is not called, so the
								// usage lists keep whatever they showed before this reply.
								usageHistoryList = mDBCoupon.getRow(ApplicationTalvoRa.getInstance().getUserPhoneNum().trim());
								if (!usageHistoryList.isEmpty()) {
									getHistoryELVLists(usageHistoryList);
								}else{
									if (lRetCode == -1000) {
										Toast.makeText(getActivity(), "网络太差，操作失败", Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
									}
								}
							}
							
							// The adapter is notified before expandGroup so that the group count
							// matches the regrouped lists. Every date group is then opened.
							elvUsageAdapter.notifyDataSetChanged();
							for(int i=0; i<elvUsageAdapter.getGroupCount(); i++){
								expandableListView.expandGroup(i);
							}
							if (elvUsageAdapter.getGroupCount()==0) {
								viewUsageRecord.findViewById(R.id.not_data).setVisibility(View.VISIBLE);
								TextView text = (TextView) viewUsageRecord.findViewById(R.id.not_data);
								text.setText("您暂时还没有使用记录哦\n可以试试下拉刷新数据");
							}else{
								viewUsageRecord.findViewById(R.id.not_data).setVisibility(View.GONE);
							}
							
							// The divider line is shown only when at least one group exists.
							viewUsageRecord.findViewById(R.id.line).setVisibility(elvUsageAdapter.getGroupCount()==0?View.GONE:View.VISIBLE);
							
							break;
						// Mirrors the usage branch except that no cache exists. Groups are
						// expanded and the empty-state text is updated only on success.
						case 1041: // 兑换记录
							LoadingDialog.getInstance(getActivity()).dismiss();
							if (lRetCode == 0) {
								exchangeList = (ArrayList<ExchangeItem>) lBundle.getSerializable("list");
								getExchangeELVLists(exchangeList);
								if (exchangeList.isEmpty()) {
									Toast.makeText(getActivity(), "你目前还没有兑换记录", Toast.LENGTH_SHORT).show();
								}
								for(int i=0; i<elvExchangeAdapter.getGroupCount(); i++){
									expandableListView.expandGroup(i);
								}
								if (elvExchangeAdapter.getGroupCount()==0) {
									viewUsageRecord.findViewById(R.id.not_data).setVisibility(View.VISIBLE);
									TextView text = (TextView) viewUsageRecord.findViewById(R.id.not_data);
									text.setText("您暂时还没有兑换记录哦\n可以试试下拉刷新数据");
								}else{
									viewUsageRecord.findViewById(R.id.not_data).setVisibility(View.GONE);
								}
							}else{
								// Exchange and win records have no local cache, so a failed load
								// clears their lists and the view shows the empty-state text.
								exchangeGroupList.clear();
								exchangeChildList.clear();
								viewUsageRecord.findViewById(R.id.not_data).setVisibility(View.VISIBLE);
								((TextView) viewUsageRecord.findViewById(R.id.not_data)).setText("您暂时还没有兑换记录哦\n可以试试下拉刷新数据");
								if (lRetCode == -1000) {
									Toast.makeText(getActivity(), "网络太差，操作失败", Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
								}
							}
							// Notify runs on both paths, so a failure's cleared lists also reach
							// the screen as an empty list.
							elvExchangeAdapter.notifyDataSetChanged();

							viewUsageRecord.findViewById(R.id.line).setVisibility(elvExchangeAdapter.getGroupCount()==0?View.GONE:View.VISIBLE);
							break;
						// Same flow as the exchange branch, over the win lists and elvWinAdapter.
						case 1042: // 中奖记录
							LoadingDialog.getInstance(getActivity()).dismiss();
							if (lRetCode == 0) {
								winList = (ArrayList<WinItem>) lBundle.getSerializable("list");
								getWinELVLists(winList);
								if (winList.isEmpty()) {
									Toast.makeText(getActivity(), "你目前还没有中奖记录", Toast.LENGTH_SHORT).show();
								}
								for(int i=0; i<elvWinAdapter.getGroupCount(); i++){
									expandableListView.expandGroup(i);
								}
								if (elvWinAdapter.getGroupCount()==0) {
									viewUsageRecord.findViewById(R.id.not_data).setVisibility(View.VISIBLE);
									TextView text = (TextView) viewUsageRecord.findViewById(R.id.not_data);
									text.setText("您暂时还没有中奖记录哦\n可以试试下拉刷新数据");
								}else{
									viewUsageRecord.findViewById(R.id.not_data).setVisibility(View.GONE);
								}
							}else{
								winGroupList.clear();
								winChildList.clear();
								viewUsageRecord.findViewById(R.id.not_data).setVisibility(View.VISIBLE);
								((TextView) viewUsageRecord.findViewById(R.id.not_data)).setText("您暂时还没有中奖记录哦\n可以试试下拉刷新数据");
								if (lRetCode == -1000) {
									Toast.makeText(getActivity(), "网络太差，操作失败", Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
								}
							}
							elvWinAdapter.notifyDataSetChanged();
							
							viewUsageRecord.findViewById(R.id.line).setVisibility(elvWinAdapter.getGroupCount()==0?View.GONE:View.VISIBLE);
							break;
						default:
							break;
					}
				}
			}
			return ret;
		}
	});

	/**
	 * Both lists are cleared first, so a null or empty input leaves an empty view. The first pass
	 * collects distinct date keys in order of first appearance. The second pass, for each key,
	 * gathers the matching items in input order. For example, items A and C on day X with B on day
	 * Y give groups [X, Y] and children [[A, C], [B]]. The cost grows with items times groups.
	 */
	private void getHistoryELVLists(ArrayList<UsageHistoryCouponItem> mAllList) {
		usageGroupList.clear();
		usageChildList.clear();
		/**
		 * 将数据按时间分类，以组的形式显示
		 */
		if (mAllList == null || mAllList.isEmpty()) {
			return;
		}
		boolean isRepeat;
		String usageDate;
		
		for (UsageHistoryCouponItem item : mAllList) {
			usageDate = DateUtil.reduceDays(Long.parseLong(item.getSnExpire()), -7);
			isRepeat = false;
			for (String str : usageGroupList) {
				if (str.equals(usageDate)) {
					isRepeat = true;
					break;
				}
			}
			if (!isRepeat) {
				usageGroupList.add(usageDate);
			}
		}
		for (String date : usageGroupList) {
			ArrayList<UsageHistoryCouponItem> tmpList = new ArrayList<UsageHistoryCouponItem>();
			for (UsageHistoryCouponItem item : mAllList) {
				if (date.equals(DateUtil.reduceDays(Long.parseLong(item.getSnExpire()), -7))) {
					tmpList.add(item);
				}
			}
			usageChildList.add(tmpList);
		}
	}
	
	/**
	 * Same two-pass grouping as getHistoryELVLists, keyed on getExchangeDate with a 0 argument to
	 * DateUtil.reduceDays.
	 */
	private void getWinELVLists(ArrayList<WinItem> mAllList) {
		winGroupList.clear();
		winChildList.clear();
		/**
		 * 将数据按时间分类，以组的形式显示
		 */
		if (mAllList == null || mAllList.isEmpty()) {
			return;
		}
		boolean isRepeat;
		String usageDate;
		
		for (WinItem item : mAllList) {
			usageDate = DateUtil.reduceDays(Long.parseLong(item.getExchangeDate()), 0);
			isRepeat = false;
			for (String str : winGroupList) {
				if (str.equals(usageDate)) {
					isRepeat = true;
					break;
				}
			}
			if (!isRepeat) {
				winGroupList.add(usageDate);
			}
		}
		for (String date : winGroupList) {
			ArrayList<WinItem> tmpList = new ArrayList<WinItem>();
			for (WinItem item : mAllList) {
				if (date.equals(DateUtil.reduceDays(Long.parseLong(item.getExchangeDate()), 0))) {
					tmpList.add(item);
				}
			}
			winChildList.add(tmpList);
		}
	}
	
	/**
	 * Same two-pass grouping, over ExchangeItem and the exchange lists, using the same key
	 * expression as the win records.
	 */
	private void getExchangeELVLists(ArrayList<ExchangeItem> mAllList) {
		exchangeGroupList.clear();
		exchangeChildList.clear();
		/**
		 * 将数据按时间分类，以组的形式显示
		 */
		if (mAllList == null || mAllList.isEmpty()) {
			return;
		}
		boolean isRepeat;
		String usageDate;
		
		for (ExchangeItem item : mAllList) {
			usageDate = DateUtil.reduceDays(Long.parseLong(item.getExchangeDate()), 0);
			isRepeat = false;
			for (String str : exchangeGroupList) {
				if (str.equals(usageDate)) {
					isRepeat = true;
					break;
				}
			}
			if (!isRepeat) {
				exchangeGroupList.add(usageDate);
			}
		}
		for (String date : exchangeGroupList) {
			ArrayList<ExchangeItem> tmpList = new ArrayList<ExchangeItem>();
			for (ExchangeItem item : mAllList) {
				if (date.equals(DateUtil.reduceDays(Long.parseLong(item.getExchangeDate()), 0))) {
					tmpList.add(item);
				}
			}
			exchangeChildList.add(tmpList);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each return to this fragment, not only the first, and sets the application
		// data's recommend value to false.
		ApplicationTalvoRa.getInstance().getData().setRecommend(false);
	}

	@Override
	public void onDestroy() {
		// Undoes onCreate and onCreateView in turn. It unregisters the broadcast so no more
		// replies reach mHandler, recycles the header bitmap, empties the shared lists and calls
		// release on each adapter.
		super.onDestroy();

		/** 主页面的事件观察者 */
		broadcast.unRegister();

		// The bitmap is recycled only here, after the fragment stops receiving results.
		ImageTools.recycleImage(msgBg);
		
		if (usageGroupList != null) {
			usageGroupList.clear();
		}
		if (exchangeGroupList != null) {
			exchangeGroupList.clear();
		}
		if (winGroupList != null) {
			winGroupList.clear();
		}
		
		if (usageChildList != null) {
			usageChildList.clear();
		}
		if (exchangeChildList != null) {
			exchangeChildList.clear();
		}
		if (winChildList != null) {
			winChildList.clear();
		}
		if (elvUsageAdapter != null) {
			elvUsageAdapter.release();
		}
		if (elvWinAdapter != null) {
			elvWinAdapter.release();
		}
		if (elvExchangeAdapter != null) {
			elvExchangeAdapter.release();
		}
	}

}
