/*
 * A fragment that shows the logged-in user's messages, first from the local DBUserMessage store
 * and then, on pull-to-refresh, from the server. Each refresh sends a NetManager request tagged
 * with a new mTaskFlag. Replies reach mHandler, the same handler given to the BroadcastTalvoRa
 * registered in onCreate, and only a reply carrying the current flag is applied. msgLists is one
 * list shared by the adapter, both delete dialogs, the delayed database load and the handler, so
 * each change to it is followed by notifyDataSetChanged and by showing either the empty-state view
 * or the divider line.
 */
package cn.talvora.easyanywhere.module.msg;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.TalvoRaContants;
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshBase;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshListView;
import cn.talvora.easyanywhere.db.DBUserMessage;
import cn.talvora.easyanywhere.listeners.PullToRefreshConfig;
import cn.talvora.easyanywhere.model.UserCenterMessageItem;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.BroadcastTalvoRa;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;

/**
 * @功能:进入app消息界面
 */
public class ContentMsg extends Fragment implements TalvoRaContants {
	// view
	private View viewMsg;//消息的界面
	private ListView msgListView;
	private PullToRefreshListView mPullToRefreshMsgListView;
	private ImageView msgBg;
	private AdapterMessage msgAdapter;

	// data
	private ArrayList<UserCenterMessageItem> msgLists;//消息列表

	// handler
	private static final int JUMP_TO_LOGIN = 4096;
	/**
	 * Holds the tag of the latest refresh request, and a reply whose taskFlag differs, such as one
	 * for an older refresh, is ignored.
	 */
	private String mTaskFlag = "";

	private static final String TAG = "ContentMsg";

	// 广播
	BroadcastTalvoRa broadcast = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mHandler is assigned by its field initializer when the fragment is constructed, so it
		// already exists when passed in here; onDestroy undoes this registration with unRegister.
		broadcast = new BroadcastTalvoRa(getActivity(), mHandler);
		broadcast.register();

		msgLists = new ArrayList<UserCenterMessageItem>();
		ApplicationTalvoRa.getInstance().getData().setRecommend(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		broadcast.unRegister();

		// Releases the background image that onCreateView decoded from resources.
		ImageTools.recycleImage(msgBg);

		if (msgLists != null) {
			msgLists.clear();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		viewMsg = LayoutInflater.from(getActivity()).inflate(R.layout.sliding_menu_msg, null);

		viewMsg.findViewById(R.id.sys_header_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the sliding menu held in ActivityMain's static field.
				ActivityMain.mSlidingMenu.toggle(false);
			}
		});

		msgBg = (ImageView) viewMsg.findViewById(R.id.msg_bg);
		msgBg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.msg_bg));


		//标题栏
		TextView tmpTextView = (TextView) viewMsg.findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("消息");

		ImageButton tmpButton = (ImageButton) viewMsg.findViewById(R.id.sys_header_right_btn);
		tmpButton.setVisibility(View.VISIBLE);
		tmpButton.setImageResource(R.drawable.sys_header_delete_btn);
		tmpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing listed, only a toast is shown and no dialog or database call
				// happens.
				if (msgLists.isEmpty()) {
					Toast.makeText(getActivity(),
							"你没有消息可清理",
							Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(getActivity()).setTitle("友情提示")
							.setMessage("你确定要清除信息吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Empties the screen first, then removes every stored message
									// for the logged-in user id, so the next delayed database load
									// finds none.
									msgLists.clear();
									msgAdapter.notifyDataSetChanged();

									DBUserMessage dbUserMessage = new DBUserMessage(
											getActivity());
									dbUserMessage.deleteAll(ApplicationTalvoRa.getInstance().getLoginUserId());

									viewMsg.findViewById(R.id.message_notmessage).setVisibility(View.VISIBLE);
									viewMsg.findViewById(R.id.line).setVisibility(View.GONE);
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create().show();
				}
			}
		});

		// 初始化
		mPullToRefreshMsgListView = (PullToRefreshListView) viewMsg.findViewById(R.id.message_listview);
		mPullToRefreshMsgListView.setPullToRefreshConfig(PullToRefreshConfig.getInstance());
		mPullToRefreshMsgListView.init();
		mPullToRefreshMsgListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// An id of 0 or below counts as logged out, so no request is sent and mHandler
				// opens the login screen instead.
				if (ApplicationTalvoRa.getInstance().getLoginUserId() <= 0) {
					mHandler.sendEmptyMessage(JUMP_TO_LOGIN);
				} else {
					// The current time in milliseconds gives each refresh its own flag, so after
					// two refreshes a second apart the reply to the first no longer matches.
					mTaskFlag = String.valueOf(System.currentTimeMillis());
					NetManager.doGetUserMessageList(mTaskFlag);
				}
			}
		});

		// The inner ListView managed by the pull-to-refresh wrapper; the adapter and all row
		// listeners are attached to this view.
		msgListView = mPullToRefreshMsgListView.getRefreshableView();
		this.configListView(msgListView);
		msgListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		msgListView.setHeaderDividersEnabled(false);


		msgAdapter = new AdapterMessage(getActivity(), msgLists);
		msgListView.setAdapter(msgAdapter);
		// The same adapter object also handles taps on rows.
		msgListView.setOnItemClickListener(msgAdapter);

		//消息列表的长按监听
		msgListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
										   final int position, long arg3) {
				// Message rows start at position 1, so the message is msgLists.get(position - 1),
				// and a press at position 3 offers to delete item 2.
				if (position > 0) {
					// Kept final for the dialog callbacks, and removed later through
					// ArrayList.remove(Object), which matches by equals rather than by row
					// position.
					final UserCenterMessageItem item = msgLists.get(position - 1);
					new AlertDialog.Builder(getActivity())
							.setTitle("友情提示")
							.setMessage("你确定要删除该消息吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {// 确定删除
								public void onClick(DialogInterface dialog,
													int which) {
									// The list and the database both lose the item captured
									// when the press happened.
									msgLists.remove(item);
									msgAdapter.notifyDataSetChanged();

									// 删除数据库中的这条消息
									DBUserMessage dbUserMessage = new DBUserMessage(getActivity());
									dbUserMessage.delete(item);

									// Deleting the last message switches the screen to its empty
									// state.
									if (msgLists.isEmpty()) {
										viewMsg.findViewById(R.id.message_notmessage).setVisibility(View.VISIBLE);
										viewMsg.findViewById(R.id.line).setVisibility(View.GONE);
									}
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {// 点错了
								public void onClick(DialogInterface dialog,
													int which) {

								}
							}).create().show();
					// The long press that opened the dialog is consumed, so no tap follows it.
					return true;
				}
				// Returning false reports a press at position 0 as not handled.
				return false;
			}
		});

		// 查询数据库中的消息
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				// Runs 600 ms after the view is built. It hides the loading view and, for a
				// logged-in user, replaces msgLists with the stored rows; a logged-out user is
				// left with the current list, empty on first load, so the empty-state view shows.
				try {
					viewMsg.findViewById(R.id.loading_date_dialog).setVisibility(View.GONE);
					if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
						// Clearing before addAll makes the list hold exactly the rows stored for
						// this user.
						msgLists.clear();
						DBUserMessage dbUserMessage = new DBUserMessage(getActivity());
						msgLists.addAll(dbUserMessage.getRow(ApplicationTalvoRa.getInstance().getLoginUserId()));
					}
					msgAdapter.notifyDataSetChanged();
					if (msgLists.size() > 0) {
						viewMsg.findViewById(R.id.message_notmessage).setVisibility(View.GONE);
						viewMsg.findViewById(R.id.line).setVisibility(View.VISIBLE);
					} else {
						viewMsg.findViewById(R.id.message_notmessage).setVisibility(View.VISIBLE);
						viewMsg.findViewById(R.id.line).setVisibility(View.GONE);
					}
				} catch (Exception e) {
					// Any failure is only printed, and the screen keeps whatever state it had
					// reached.
					e.printStackTrace();
				}

			}
		}, 600);

		return viewMsg;
	}	
	
	/**
	 * @param aListView
	 * 配置listview的一些必要属性
	 */
	private void configListView(final ListView aListView) {
		aListView.setScrollingCacheEnabled(false); // 关闭面板绘制缓存
		// 设置不点击listview的值显示的颜色
		aListView.setSelector(R.drawable.color_transparent);

		aListView.setFadingEdgeLength(0); // 禁止出现拉到边缘随后的边框问题
		aListView.setScrollBarStyle(200);
		aListView.setBackgroundColor(Color.TRANSPARENT);
		aListView.setFastScrollEnabled(true); // 快速滚动的标志设置

		aListView.setHeaderDividersEnabled(false);
		aListView.setFooterDividersEnabled(true);
	}	

	/**
	 * 接收handler从别其他地方发过来的消息，并将这些消息发布给专家这些消息做具体的处理。
	 * 
	 * @功能:handler对消息的处理
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		// The login redirect is handled directly. Any other what is used only when its bundle's
		// taskFlag equals mTaskFlag, and even then only code 1030, the message-list reply, is
		// acted on.
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {

            LogControl.i(TAG, "收到消息了：msg = " + msg.what);
			switch (msg.what) {

			case JUMP_TO_LOGIN:
				// Ends the pending refresh, because no request was sent for it.
				mPullToRefreshMsgListView.onRefreshComplete(false);
				Toast.makeText(getActivity(), "你还未登录，请先登录！",
						Toast.LENGTH_SHORT).show();
				startActivity(new Intent(getActivity(), ActivityUserCenterLogin.class));				
				getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
				break;

			default:
				Bundle lBundle = msg.getData();
				if (mTaskFlag.equals(lBundle.getString("taskFlag"))) {
					// A bundle without returnCode reads as -1 and so falls through to the generic
					// failure toast.
					final int lRetCode = lBundle.getInt("returnCode", -1);
					switch (msg.what) {
					case 1030: // 用户获取消息的回掉处理
						mPullToRefreshMsgListView.onRefreshComplete(true);
						if (lRetCode == 0) {
							ArrayList<UserCenterMessageItem> messageList = (ArrayList<UserCenterMessageItem>) lBundle.getSerializable("list");
							// Received items are appended after the ones already in msgLists
							// rather than replacing them.
							msgLists.addAll(messageList);
							if(msgLists.size() > 0){
								viewMsg.findViewById(R.id.message_notmessage).setVisibility(View.GONE);
								viewMsg.findViewById(R.id.line).setVisibility(View.VISIBLE);
							}else{
								viewMsg.findViewById(R.id.message_notmessage).setVisibility(View.VISIBLE);
								viewMsg.findViewById(R.id.line).setVisibility(View.GONE);
								Toast.makeText(getActivity(), "您目前没有消息",
										Toast.LENGTH_SHORT)
										.show();
							}
							msgAdapter.notifyDataSetChanged();
						} else {
							// Code -1000 gets the network-failure toast, and any other non-zero
							// code gets the generic one.
							if (lRetCode == -1000) {
								Toast.makeText(getActivity(), "网络太差，操作失败",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(), "操作失败",
										Toast.LENGTH_SHORT).show();
							}
						}
						break;
					default:
						break;
					}
				}
				break;
			}
			// Returning false passes the message on to the Handler's own handleMessage, which does
			// nothing on a plain Handler.
			return false;
		}
	});	
}
