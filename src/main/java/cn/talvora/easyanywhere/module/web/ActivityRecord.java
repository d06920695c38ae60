/*
 * Shows the signed-in user's records in one expandable list under three tabs: usage history, wins
 * and exchanges. A tab tap, a pull-to-refresh or the start-up choice from the launching intent
 * swaps in that tab's adapter, stamps mTaskFlag with the current time and sends a NetManager
 * request. Results come back as Messages to handleMessage, which drops any whose taskFlag no
 * longer matches. Matching results are grouped by date into the group and child lists the three
 * adapters were built over, so those lists are cleared and refilled in place. Usage results are
 * also cached in DBUseHistoryCoupon and read back when a request returns a non-zero code.
 */
package cn.talvora.easyanywhere.module.web;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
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
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.module.usagerecord.AdapterForExchangeELV;
import cn.talvora.easyanywhere.module.usagerecord.AdapterForUsageELV;
import cn.talvora.easyanywhere.module.usagerecord.AdapterForWinELV;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.service.NetManager;

import java.security.SecureRandom;
import java.util.ArrayList;

public class ActivityRecord extends ActivityBase {
	private static final String TAG = "ActivityRecord";

	/**
	 * Message code the activity posts to its own handler when an action needs a login;
	 * handleMessage ends the refresh and opens the login screen for it.
	 */
	private static final int JUMP_TO_LOGIN = 0x123;

	// 签名密钥
	private static final String SIGNATURE_KEY = "YOUR_SIGNATURE_KEY";

	/**
	 * Shared source for the nonce sent with each exchange-list request; nextInt(Integer.MAX_VALUE)
	 * yields 0 to 2147483646, sent as a decimal string.
	 */
	private static final SecureRandom NONCE_RANDOM = new SecureRandom();

	private ImageView msgBg;
	private Button usageRecord, winRecord, exchangeRecord;

	private PullToRefreshListViewEx mPullToRefreshMsgListView;
	private ExpandableListView expandableListView;

	/**
	 * Stamp of the latest request: the current time in milliseconds as a string. handleMessage
	 * discards replies carrying any other stamp, so a late reply for a tab the user already left
	 * cannot overwrite the lists.
	 */
	private String mTaskFlag = "";

	public static final int SHOW_TYPE_USAGE_RECORD = 1;// 显示使用记录
	public static final int SHOW_TYPE_GAME = 2;// 显示游戏记录
	public static final int SHOW_TYPE_SHOP = 3;// 显示商城记录

	/**
	 * Selected tab; decides which request a pull-to-refresh sends, and makes a tap on the tab
	 * already shown do nothing.
	 */
	private int showType = SHOW_TYPE_USAGE_RECORD;

	private AdapterForUsageELV elvUsageAdapter;
	private AdapterForExchangeELV elvExchangeAdapter;
	private AdapterForWinELV elvWinAdapter;

	// ElvList
	private ArrayList<String> usageGroupList;
	/**
	 * Each group list holds one date key per group in first-seen order, and the child list at the
	 * same index holds that date's items. The adapters receive these exact list objects, so the
	 * get...ELVLists methods clear and refill them instead of assigning new ones.
	 */
	private ArrayList<ArrayList<UsageHistoryCouponItem>> usageChildList;
	private ArrayList<String> exchangeGroupList;
	private ArrayList<ArrayList<ExchangeItem>> exchangeChildList;
	private ArrayList<String> winGroupList;
	private ArrayList<ArrayList<WinItem>> winChildList;

	private DBUseHistoryCoupon mDBCoupon;

	/**
	 * Passed to the win and exchange list requests together with the constant 1.
	 */
	private static final int pageCount = 30;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sliding_menu_usage_record);

		// initData must run before initOtherView, which builds the adapters over the lists created
		// here.
		initData();
		initHeaderView();
		initOtherView();
	}

	private void initData() {
		usageGroupList = new ArrayList<String>();
		exchangeGroupList = new ArrayList<String>();
		winGroupList = new ArrayList<String>();
		usageChildList = new ArrayList<ArrayList<UsageHistoryCouponItem>>();
		exchangeChildList = new ArrayList<ArrayList<ExchangeItem>>();
		winChildList = new ArrayList<ArrayList<WinItem>>();

		mDBCoupon = new DBUseHistoryCoupon(this);
		// Each time the activity is created, the coupon cache is pruned by deleteExpired with
		// argument 7 before any request is sent.
		mDBCoupon.deleteExpired(7);
	}

	private void initHeaderView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("我的记录");
	}

	private void initOtherView() {
		msgBg = (ImageView) findViewById(R.id.msg_bg);
		msgBg.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.msg_bg));

		/* init top button */
		usageRecord = (Button) findViewById(R.id.usage_record);
		winRecord = (Button) findViewById(R.id.win_record);
		exchangeRecord = (Button) findViewById(R.id.exchange_record);

		mPullToRefreshMsgListView = (PullToRefreshListViewEx) findViewById(R.id.usage_record_listview);
		mPullToRefreshMsgListView.setPullToRefreshConfig(PullToRefreshConfigEx
				.getInstance());
		mPullToRefreshMsgListView.init();
		mPullToRefreshMsgListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A positive getLoginUserId() is required before any request is sent.
						// Otherwise the handler ends the refresh and opens the login screen.
						if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
							// A fresh stamp per pull makes replies to any earlier request be
							// ignored. Unlike the tab taps, no loading dialog is shown; the pull
							// indicator stays until handleMessage calls onRefreshComplete.
							mTaskFlag = String.valueOf(System
									.currentTimeMillis());
							switch (showType) {
							case SHOW_TYPE_USAGE_RECORD:
								NetManager.doLoadUserCou(mTaskFlag);
								break;
							case SHOW_TYPE_GAME:
								NetManager.doGetWinList(mTaskFlag, 1,
										pageCount);
								break;
							case SHOW_TYPE_SHOP:
								// Timestamp, nonce and signature are rebuilt for every exchange
								// request, so each request carries its own values, and all three
								// are sent alongside each other.
								String timestamp = System
										.currentTimeMillis() + "";
								String nonce = NONCE_RANDOM
										.nextInt(Integer.MAX_VALUE) + "";
								String signature = SHACoder.signature(
										SIGNATURE_KEY, timestamp, nonce);
								NetManager.doGetExchangeList(mTaskFlag, 1,
										pageCount, nonce, timestamp, signature);
								break;
							default:
								break;
							}
						} else {
							mHandler.sendEmptyMessage(JUMP_TO_LOGIN);
						}
					}
				});

		// The refreshable view is an ExpandableListView; the header is added before setAdapter is
		// called below, as ListView requires on older Android versions.
		expandableListView = mPullToRefreshMsgListView.getRefreshableView();
		expandableListView.setGroupIndicator(new ColorDrawable(
				Color.TRANSPARENT));
		expandableListView.addHeaderView(getLayoutInflater().inflate(
				R.layout.usegerecord_head, null));
		configListView(expandableListView);
		expandableListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		expandableListView.setHeaderDividersEnabled(false);

		elvUsageAdapter = new AdapterForUsageELV(this, mHandler,
				usageGroupList, usageChildList);

		elvWinAdapter = new AdapterForWinELV(this, mHandler, winGroupList,
				winChildList);

		elvExchangeAdapter = new AdapterForExchangeELV(this, mHandler,
				exchangeGroupList, exchangeChildList);

		// comeFromType: 1 显示中奖记录, 2 显示兑换记录
		switch (getIntent().getIntExtra("comeFromType", 1)) {
		// A missing extra defaults to 1, so the win tab opens. Any value other than 1 or 2 leaves
		// showType at usage with no adapter set and nothing loaded. This start-up load does not
		// check the login id, unlike the tab taps.
		case 1:
			showType = SHOW_TYPE_GAME;
			configTopButton(showType);
			expandableListView.setAdapter(elvWinAdapter);
			showLoadingDialog("请稍等...");
			mTaskFlag = String.valueOf(System.currentTimeMillis());
			NetManager.doGetWinList(mTaskFlag, 1, pageCount);
			break;
		case 2:
			showType = SHOW_TYPE_SHOP;
			configTopButton(showType);
			expandableListView.setAdapter(elvExchangeAdapter);
			showLoadingDialog("请稍等...");
			mTaskFlag = String.valueOf(System.currentTimeMillis());
			// mTaskFlag and timestamp come from two separate currentTimeMillis calls and may
			// differ by a millisecond; only timestamp goes into the signature.
			String timestamp = System.currentTimeMillis() + "";
			String nonce = NONCE_RANDOM.nextInt(Integer.MAX_VALUE) + "";
			String signature = SHACoder.signature(SIGNATURE_KEY,
					timestamp, nonce);
			NetManager.doGetExchangeList(mTaskFlag, 1, pageCount, nonce,
					timestamp, signature);
			break;
		default:
			break;
		}

		usageRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
					// Re-tapping the tab already shown does nothing, so the list is not reloaded;
					// reloading the same tab is done by pulling to refresh.
					if (showType != SHOW_TYPE_USAGE_RECORD) {
						showType = SHOW_TYPE_USAGE_RECORD;
						configTopButton(showType);
						// The adapter is swapped before the request goes out, so the reply,
						// matched by the new mTaskFlag, fills the lists this adapter shows.
						expandableListView.setAdapter(elvUsageAdapter);
						// 开始加载数据
						mTaskFlag = String.valueOf(System.currentTimeMillis());
						showLoadingDialog("请稍等...");
						NetManager.doLoadUserCou(mTaskFlag);
					}
				} else {
					mHandler.sendEmptyMessage(JUMP_TO_LOGIN);
				}
			}
		});

		winRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
					if (showType != SHOW_TYPE_GAME) {
						showType = SHOW_TYPE_GAME;
						configTopButton(showType);
						expandableListView.setAdapter(elvWinAdapter);
						// 开始加载数据
						mTaskFlag = String.valueOf(System.currentTimeMillis());
						showLoadingDialog("请稍等...");
						NetManager.doGetWinList(mTaskFlag, 1, pageCount);
					}
				} else {
					mHandler.sendEmptyMessage(JUMP_TO_LOGIN);
				}
			}
		});

		exchangeRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
					if (showType != SHOW_TYPE_SHOP) {
						showType = SHOW_TYPE_SHOP;
						configTopButton(showType);
						expandableListView.setAdapter(elvExchangeAdapter);
						// 开始加载数据
						mTaskFlag = String.valueOf(System.currentTimeMillis());
						showLoadingDialog("请稍等...");
						String timestamp = System.currentTimeMillis() + "";
						String nonce = NONCE_RANDOM.nextInt(Integer.MAX_VALUE)
								+ "";
						String signature = SHACoder.signature(SIGNATURE_KEY,
								timestamp, nonce);
						NetManager.doGetExchangeList(mTaskFlag, 1, pageCount,
								nonce, timestamp, signature);
					}
				} else {
					mHandler.sendEmptyMessage(JUMP_TO_LOGIN);
				}
			}
		});
	}

	/**
	 * Fills the chosen tab's button with an opaque highlight colour and white text, and gives the
	 * other two white backgrounds with that colour as text; any other value changes nothing.
	 */
	private void configTopButton(int showType) {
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

		default:
			break;
		}
	}

	/**
	 * Applies shared look settings to the list: no scrolling cache, transparent selector and
	 * background, no fading edge, and fast scrolling on.
	 */
	private void configListView(ListView aListView) {
		aListView.setScrollingCacheEnabled(false);
		aListView.setSelector(R.drawable.color_transparent);
		aListView.setFadingEdgeLength(0);
		aListView.setScrollBarStyle(200);
		aListView.setBackgroundColor(Color.TRANSPARENT);
		aListView.setFastScrollEnabled(true);
	}
	
	/**
	 * Rebuilds the usage groups keyed by DateUtil.reduceDays of each item's getSnExpire with
	 * offset -7. The first pass collects distinct keys in first-seen order; the second gathers
	 * each key's items in input order. For keys A, B, A the result is groups [A, B] and children
	 * [[item 1, item 3], [item 2]]. Cost is groups times items, each key is computed twice per
	 * item, and a non-numeric getSnExpire makes Long.parseLong throw NumberFormatException.
	 */
	private void getHistoryELVLists(ArrayList<UsageHistoryCouponItem> mAllList) {
		// Clearing first means a null or empty input still wipes the groups shown before.
		usageGroupList.clear();
		usageChildList.clear();
		if (mAllList == null || mAllList.isEmpty())
			return;
		
		for (UsageHistoryCouponItem item : mAllList) {
			String usageDate = DateUtil.reduceDays(
					Long.parseLong(item.getSnExpire()), -7);

			boolean isRepeat = false;
			for (String group : usageGroupList) {
				if (group.equals(usageDate)) {
					isRepeat = true;
					break;
				}
			}
			if (!isRepeat)
				usageGroupList.add(usageDate);
		}

		ArrayList<UsageHistoryCouponItem> tmpList;
		for (String date : usageGroupList) {
			tmpList = new ArrayList<UsageHistoryCouponItem>();
			for (UsageHistoryCouponItem item : mAllList) {
				if (date.equals(DateUtil.reduceDays(
						Long.parseLong(item.getSnExpire()), -7))) {
					tmpList.add(item);
				}
			}
			usageChildList.add(tmpList);
		}
	}
	
	/**
	 * Same two-pass grouping as getHistoryELVLists, keyed by getExchangeDate with offset 0, over
	 * the win lists.
	 */
	private void getWinELVLists(ArrayList<WinItem> mAllList) {
		winGroupList.clear();
		winChildList.clear();
		if (mAllList == null || mAllList.isEmpty())
			return;

		for (WinItem item : mAllList) {
			String usageDate = DateUtil.reduceDays(
					Long.parseLong(item.getExchangeDate()), 0);

			boolean isRepeat = false;
			for (String group : winGroupList) {
				if (group.equals(usageDate)) {
					isRepeat = true;
					break;
				}
			}
			if (!isRepeat)
				winGroupList.add(usageDate);
		}

		ArrayList<WinItem> tmpList;
		for (String date : winGroupList) {
			tmpList = new ArrayList<WinItem>();
			for (WinItem item : mAllList) {
				if (date.equals(DateUtil.reduceDays(
						Long.parseLong(item.getExchangeDate()), 0))) {
					tmpList.add(item);
				}
			}
			winChildList.add(tmpList);
		}
	}
	
	/**
	 * Same two-pass grouping as getHistoryELVLists, keyed by getExchangeDate with offset 0, over
	 * the exchange lists.
	 */
	private void getExchangeELVLists(ArrayList<ExchangeItem> mAllList) {
		exchangeGroupList.clear();
		exchangeChildList.clear();
		if (mAllList == null || mAllList.isEmpty())
			return;

		for (ExchangeItem item : mAllList) {
			String usageDate = DateUtil.reduceDays(
					Long.parseLong(item.getExchangeDate()), 0);

			boolean isRepeat = false;
			for (String group : exchangeGroupList) {
				if (group.equals(usageDate)) {
					isRepeat = true;
					break;
				}
			}
			if (!isRepeat)
				exchangeGroupList.add(usageDate);
		}

		ArrayList<ExchangeItem> tmpList;
		for (String date : exchangeGroupList) {
			tmpList = new ArrayList<ExchangeItem>();
			for (ExchangeItem item : mAllList) {
				if (date.equals(DateUtil.reduceDays(
						Long.parseLong(item.getExchangeDate()), 0))) {
					tmpList.add(item);
				}
			}
			exchangeChildList.add(tmpList);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clears the recommend flag in the shared application data each time the screen returns to
		// the foreground.
		ApplicationTalvoRa.getInstance().getData().setRecommend(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The lists are cleared and the adapters released after super.onDestroy; the adapters
		// still hold these same list objects.
		ImageTools.recycleImage(msgBg);

		if (usageGroupList != null)
			usageGroupList.clear();
		if (exchangeGroupList != null)
			exchangeGroupList.clear();
		if (winGroupList != null)
			winGroupList.clear();
		if (usageChildList != null)
			usageChildList.clear();
		if (exchangeChildList != null)
			exchangeChildList.clear();
		if (winChildList != null)
			winChildList.clear();

		if (elvUsageAdapter != null)
			elvUsageAdapter.release();
		if (elvWinAdapter != null)
			elvWinAdapter.release();
		if (elvExchangeAdapter != null)
			elvExchangeAdapter.release();
	}

	@Override
	protected boolean handleMessage(Message msg) {
		// Only the login redirect reports the message as handled; result messages fall through and
		// return false.
		boolean handled = false;

		if (msg.what == JUMP_TO_LOGIN) {
			// The redirect passes false to onRefreshComplete, while result messages below pass
			// true.
			mPullToRefreshMsgListView.onRefreshComplete(false);
			Toast.makeText(this, "你还未登录，请先登录！", Toast.LENGTH_SHORT).show();

			Intent intent = new Intent(ActivityRecord.this,
					ActivityUserCenterLogin.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_up_in,
					R.anim.push_keep_background_out);

			handled = true;
		} else {
			// The pull indicator is stopped for any message other than the redirect, even one
			// whose taskFlag is stale.
			mPullToRefreshMsgListView.onRefreshComplete(true);

			LogControl.i(TAG, "收到消息了：msg = " + msg.what);
			Bundle lBundle = msg.getData();

			String taskFlag = lBundle.getString("taskFlag");
			// A reply whose stamp differs is dropped entirely, and the loading dialog stays up
			// until the matching one arrives.
			if (this.mTaskFlag.equals(taskFlag)) {
				int lRetCode = lBundle.getInt("returnCode", -1);

				dismissLoadingDialog();
				switch (msg.what) {
				// Usage result. On return code 0 the cache is replaced wholesale by the received
				// list, then the groups are rebuilt. On any other code, cached rows for the
				// trimmed phone number are shown instead, and a toast reports poor network for
				// -1000 or a general failure for other codes, but only when the cache is empty.
				case 1022:
					if (lRetCode == 0) {
						mDBCoupon.deleteAll();

						ArrayList<UsageHistoryCouponItem> usageHistoryList = (ArrayList<UsageHistoryCouponItem>) lBundle
								.getSerializable("list");
						
						mDBCoupon.insertList(usageHistoryList);
						getHistoryELVLists(usageHistoryList);
						if (usageHistoryList.isEmpty()) {
							showToast("你目前还没有使用记录");
						}
					} else {
						ArrayList<UsageHistoryCouponItem> usageHistoryList = mDBCoupon.getRow(
							ApplicationTalvoRa.getInstance().getUserPhoneNum()
									.trim());
						
						// With cached rows, no error toast appears, so a failed request looks like
						// a normal load of stored data. With an empty cache, the lists keep
						// whatever they held before.
						if (!usageHistoryList.isEmpty())
							getHistoryELVLists(usageHistoryList);
						else if (lRetCode == -1000) {
							showToast("网络太差，操作失败");
						} else {
							showToast("操作失败");
						}
					}
					
					elvUsageAdapter.notifyDataSetChanged();
					// Every group is expanded after the data change, so all dates open with their
					// items visible.
					for (int i = 0; i < elvUsageAdapter.getGroupCount(); i++) {
				        expandableListView.expandGroup(i);
				    }
					
					// The not_data text is shown when there are no groups, and the divider view
					// R.id.line is hidden in the same case.
					if (elvUsageAdapter.getGroupCount() == 0) {
						findViewById(R.id.not_data)
								.setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.not_data))
								.setText("您暂时还没有使用记录哦\n可以试试下拉刷新数据");
					} else
						findViewById(R.id.not_data)
								.setVisibility(View.GONE);
					
					findViewById(R.id.line)
					.setVisibility(elvUsageAdapter.getGroupCount() == 0 ? View.GONE
			:View.VISIBLE);
					break;
					
					
				// Win result. A success rebuilds the groups from the received list; any other code
				// clears both win lists so the empty message shows, with a toast chosen by the
				// code as in the usage branch. Nothing is cached for wins.
				case 1042:
					if (lRetCode == 0) {
						ArrayList<WinItem> winList = (ArrayList<WinItem>) lBundle
								.getSerializable("list");
						getWinELVLists(winList);
						
						if (winList.isEmpty()) {
							showToast("你目前还没有中奖记录");
						}
						
						for (int i = 0; i < elvWinAdapter.getGroupCount(); i++) {
							expandableListView.expandGroup(i);
					    }
						
						if (elvWinAdapter.getGroupCount() == 0) {
							findViewById(R.id.not_data)
									.setVisibility(View.VISIBLE);
							((TextView) findViewById(R.id.not_data))
									.setText("您暂时还没有中奖记录哦\n可以试试下拉刷新数据");
						} else
							findViewById(R.id.not_data)
									.setVisibility(View.GONE);
					} else {
						winGroupList.clear();
						winChildList.clear();
						findViewById(R.id.not_data).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.not_data)).setText("您暂时还没有中奖记录哦\n可以试试下拉刷新数据");
						
						if (lRetCode == -1000) {
							showToast("网络太差，操作失败");
						} else {
							showToast("操作失败");
						}
					}
					elvWinAdapter.notifyDataSetChanged();
					
					findViewById(R.id.line)
					.setVisibility(elvWinAdapter.getGroupCount() == 0 ? View.GONE
			:View.VISIBLE);
					break;
					
				// Exchange result, handled the same way as the win result over the exchange lists
				// and adapter.
				case 1041:
					if (lRetCode == 0) {
						ArrayList<ExchangeItem> exchangeList = (ArrayList<ExchangeItem>) lBundle
								.getSerializable("list");
						
						getExchangeELVLists(exchangeList);
						
						if (exchangeList.isEmpty()) {
							showToast("你目前还没有兑换记录");
						}
						
						for (int i = 0; i < elvExchangeAdapter.getGroupCount(); i++) {
							expandableListView.expandGroup(i);
					    }
						
						if (elvExchangeAdapter.getGroupCount() == 0) {
							findViewById(R.id.not_data)
									.setVisibility(View.VISIBLE);
							((TextView) findViewById(R.id.not_data))
									.setText("您暂时还没有兑换记录哦\n可以试试下拉刷新数据");
						} else
							findViewById(R.id.not_data)
									.setVisibility(View.GONE);
					} else {
						exchangeGroupList.clear();
						exchangeChildList.clear();
						findViewById(R.id.not_data).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.not_data)).setText("您暂时还没有兑换记录哦\n可以试试下拉刷新数据");
						
						if (lRetCode == -1000) {
							showToast("网络太差，操作失败");
						} else {
							showToast("操作失败");
						}
					}
					elvExchangeAdapter.notifyDataSetChanged();
					
					findViewById(R.id.line)
					.setVisibility(elvExchangeAdapter.getGroupCount() == 0 ? View.GONE
			:View.VISIBLE);
					break;
					
				default:
					break;
				}

			}
		}

		return handled;
	}
}
