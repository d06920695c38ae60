/*
 * Lists the logged-in user's messages in a pull-to-refresh list, and lets the user delete one
 * message with a long press or all of them with the header button. After a 600 ms delay the list
 * is filled from DBUserMessage. A pull calls NetManager.doGetUserMessageList tagged with a fresh
 * task flag, and handleMessage appends the matching 1030 reply. msgLists is the same ArrayList
 * object that AdapterMessage holds and sorts, so each change here is followed by
 * notifyDataSetChanged, which re-sorts it before the redraw.
 */
package cn.talvora.easyanywhere.module.msg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshBase;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshListView;
import cn.talvora.easyanywhere.db.DBUserMessage;
import cn.talvora.easyanywhere.listeners.PullToRefreshConfig;
import cn.talvora.easyanywhere.model.UserCenterMessageItem;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;

public class ActivityMsg extends ActivityBase {


    private static final String TAG ="ActivityMsg";
	/**
	 * Flag of the latest refresh request; it is empty until the first pull, and while empty
	 * handleMessage ignores every message.
	 */
	private String mTaskFlag = "";

	private PullToRefreshListView mPullToRefreshMsgListView;

    private ListView msgListView;

    private ImageView msgBg;
    /**
     * Shared with msgAdapter by reference, so its order is whatever the adapter's last sort
     * produced; the long-press index mapping relies on that.
     */
    private ArrayList<UserCenterMessageItem> msgLists ;
    private AdapterMessage msgAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initView because the adapter built there keeps this exact list object.
		msgLists = new ArrayList<UserCenterMessageItem>();
		ApplicationTalvoRa.getInstance().getData().setRecommend(false);
		setContentView(R.layout.sliding_menu_msg);
		initView();
	}

	
	@SuppressWarnings("deprecation")
	private void initView(){
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				ActivityMsg.this.finish();
			}
		});

		TextView tmpTextView;
        //中间标题
        tmpTextView= (TextView)findViewById(R.id.sys_header_middle_title);
        tmpTextView.setVisibility(View.VISIBLE);
        tmpTextView.setText("消息");
        
        msgBg = (ImageView)findViewById(R.id.msg_bg);
        msgBg.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.msg_bg));
        
        ImageButton tmpButton = (ImageButton)findViewById(R.id.sys_header_right_btn);
        tmpButton.setVisibility(View.VISIBLE);
        tmpButton.setImageResource(R.drawable.sys_header_delete_btn);
        tmpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing to clear, only a toast is shown and no dialog opens.
				if(msgLists.isEmpty()){
					Toast.makeText(ActivityMsg.this, "你没有消息可清理", Toast.LENGTH_SHORT).show();
				}else{
					new AlertDialog.Builder(ActivityMsg.this).setTitle("友情提示").setMessage("你确定要清除信息吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							// Clear-all empties the in-memory rows, deletes every stored message
							// of the logged-in user, then switches to the empty notice.
							msgLists.clear();
							msgAdapter.notifyDataSetChanged();
							new DBUserMessage(ActivityMsg.this).deleteAll(ApplicationTalvoRa.getInstance().getLoginUserId());
							findViewById(R.id.message_notmessage).setVisibility(View.VISIBLE);
							findViewById(R.id.line).setVisibility(View.GONE);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
				}
			}
		});

        mPullToRefreshMsgListView = (PullToRefreshListView) findViewById(R.id.message_listview);
        mPullToRefreshMsgListView.setPullToRefreshConfig(PullToRefreshConfig.getInstance());
        mPullToRefreshMsgListView.init();
        
        mPullToRefreshMsgListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override public void onRefresh() {
            	// The current time in milliseconds becomes this request's flag, so a reply to an
            	// older pull no longer matches and is dropped in handleMessage.
            	mTaskFlag = String.valueOf(System.currentTimeMillis());
            	NetManager.doGetUserMessageList(mTaskFlag);
            }
        });
        msgListView = mPullToRefreshMsgListView.getRefreshableView();

		configListView(msgListView);
        msgListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        msgListView.setHeaderDividersEnabled(false);
        
        
        
        msgAdapter = new AdapterMessage(this, msgLists);
		msgListView.setAdapter(msgAdapter);
		msgListView.setOnItemClickListener(msgAdapter);
		msgListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Position 0 is treated as a non-message row, so the message sits at position
				// minus one; for example, a long press at position 3 targets msgLists index 2.
				// Returning false for position 0 leaves the press unconsumed.
				if(position>0){
					// The item is captured now, so the dialog removes that exact object even if
					// the list is re-sorted before the user confirms.
					final UserCenterMessageItem item = msgLists.get(position-1);
					new AlertDialog.Builder(ActivityMsg.this).setTitle("友情提示").setMessage("你确定要删除该消息吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							msgLists.remove(item);
							msgAdapter.notifyDataSetChanged();
							// The same item is deleted from storage after it leaves the list; if
							// it was the last one, the empty notice replaces the list.
							new DBUserMessage(ActivityMsg.this).delete(item);
							if(msgLists.isEmpty()){
								findViewById(R.id.message_notmessage).setVisibility(View.VISIBLE);
								findViewById(R.id.line).setVisibility(View.GONE);
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
					return true;
				}
				return false;
			}
		});
        // The initial load runs on mHandler 600 ms after setup. It hides the loading view and
        // reloads from the database only when the login user id is positive; otherwise the list
        // stays empty and the empty notice is shown. Any exception is printed, and the screen
        // stays as it was at that point.
        mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try{
		        findViewById(R.id.loading_date_dialog).setVisibility(View.GONE);
		        if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
		        	// Clearing before addAll keeps a reload from doubling the rows.
		        	msgLists.clear();
		        	msgLists.addAll(new DBUserMessage(ActivityMsg.this)
		        	.getRow(ApplicationTalvoRa.getInstance().getLoginUserId()));
		        }
		        msgAdapter.notifyDataSetChanged();
		        if(msgLists.size()>0){
		        	findViewById(R.id.message_notmessage).setVisibility(View.GONE);
					findViewById(R.id.line).setVisibility(View.VISIBLE);
		        }else{
		        	findViewById(R.id.message_notmessage).setVisibility(View.VISIBLE);
					findViewById(R.id.line).setVisibility(View.GONE);
		        }
		        }catch(Exception e){
					e.printStackTrace();
				}
			
			}
		}, 600);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the background image through ImageTools after the base teardown, then empties
		// the shared list.
		ImageTools.recycleImage(msgBg);
		if (msgLists!=null) {
			msgLists.clear();
		}
	}

	/**
	 * 设置 ListView
	 */
	private void configListView(ListView aListView) {
		// Called once from initView on the refreshable view: it turns off the scrolling cache and
		// fading edge and uses a transparent selector and background.
		aListView.setScrollingCacheEnabled(false);
		aListView.setSelector(R.drawable.color_transparent);
		aListView.setFadingEdgeLength(0);
		aListView.setScrollBarStyle(200);
		aListView.setBackgroundColor(Color.TRANSPARENT);
		aListView.setFastScrollEnabled(true);
		aListView.setHeaderDividersEnabled(false);
		aListView.setFooterDividersEnabled(true);
	}
	
	@Override
	protected boolean handleMessage(Message msg) {
		LogControl.i(TAG, "收到消息了："+ "msg = " + msg.what);
		boolean rtnVal = false;
		Bundle lBundle = msg.getData();
		// A reply is ignored unless its taskFlag equals the current, non-empty mTaskFlag; after
		// two quick pulls, only the second pull's reply passes.
		if (mTaskFlag.length() == 0 || !mTaskFlag.equals(lBundle.getString("taskFlag"))) {
			return rtnVal;
		}
		// A missing returnCode reads as -1, which leads to the generic failure toast.
		int lRetCode = lBundle.getInt("returnCode", -1);
		switch (msg.what) {
		//查询上次消息
		case 1030:
			
			// The refresh indicator is stopped before the result is checked, so it ends on both
			// success and failure.
			mPullToRefreshMsgListView.onRefreshComplete(true);
			if(lRetCode==0){
				ArrayList<UserCenterMessageItem> messageList = (ArrayList<UserCenterMessageItem>)lBundle.getSerializable("list");
				// The downloaded list is appended to what is already shown rather than swapped in;
				// notifyDataSetChanged below then re-sorts the combined list.
				this.msgLists.addAll(messageList);
				
				if(msgLists.size()>0){
					findViewById(R.id.message_notmessage).setVisibility(View.GONE);
					findViewById(R.id.line).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.message_notmessage).setVisibility(View.VISIBLE);
					findViewById(R.id.line).setVisibility(View.GONE);
					Toast.makeText(ActivityMsg.this, "您目前没有消息", Toast.LENGTH_SHORT).show();
				}
				msgAdapter.notifyDataSetChanged();

			}else {
				// -1000 gets the poor-network toast; every other non-zero code gets the generic
				// failure toast.
				if(lRetCode==-1000){
					Toast.makeText(ActivityMsg.this, "网络太差，操作失败", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ActivityMsg.this, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}
			break;

		default:
			break;
		}
		// rtnVal never changes, so false is returned on every path.
		return rtnVal;
	}



}
