/*
 * Runs the "More" screen: it opens the city, terminal, about and feedback screens, shows the
 * installed version name and runs a manual update check. A click on update shows a loading dialog,
 * stamps mTaskFlag with the current time and starts ClassUpdate.manualUpdate. The reply comes back
 * through BroadcastTalvoRa into mHandler. There, replies under another task flag are ignored, the
 * dialog is dismissed for message 1028, and either the VersionItem goes to ClassUpdate.initUpdate
 * or a toast reports the failure. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package cn.talvora.easyanywhere.module.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.TalvoRaContants;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.model.VersionItem;
import cn.talvora.easyanywhere.module.BroadcastTalvoRa;
import cn.talvora.easyanywhere.module.LoadingDialog;
import cn.talvora.easyanywhere.service.UmengStatTool;

/**
 * 更多
 * 
 */
public class ContentMore extends Activity implements TalvoRaContants {
	private static final String TAG = "ContentMore";
	
	/**
	 * Set on each update click and reused by the handler so initUpdate sees the manual-check mode.
	 */
	private ClassUpdate updateManager;

	/**
	 * Starts empty; a reply with no taskFlag gives null, which never equals it, so such replies
	 * are dropped.
	 */
	private String mTaskFlag = "";
	BroadcastTalvoRa broadcast = null;
	
	/** 自定义的Handler **/
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			// Every broadcast message reaches this handler, including those meant for other
			// screens.
			LogControl.i(TAG, "收到消息了：msg = " + msg.what);
			
			// 消息数据
			Bundle lBundle = msg.getData();
			
			// 任务标识
			String lTaskFlag = lBundle.getString("taskFlag");
			// 过滤请求的消息
			if (!mTaskFlag.equals(lTaskFlag)) {
				// Only the reply to this screen's latest check passes; an older click's timestamp
				// no longer matches.
				return false;
			}
			
			// 返回码
			int lRetCode = lBundle.getInt("returnCode", -1);
			// Only 1028 is acted on; every other code falls through to false.
			switch (msg.what) {
			case 1028:	// 检查版本更新
				LoadingDialog.getInstance(ContentMore.this).dismiss();
				// Return code 0 carries the VersionItem under "item"; -1000 gets the network
				// message, any other code a generic failure.
				if (lRetCode == 0) {
					VersionItem version = (VersionItem) lBundle.getSerializable("item");
					
					// Makes a new ClassUpdate if none exists; the update click normally sets one
					// before its reply arrives.
					if(updateManager == null) {
						updateManager = new ClassUpdate(ContentMore.this);
					}

					updateManager.initUpdate(version);
				} else if (lRetCode == -1000) {
					Toast.makeText(ContentMore.this, "网络太差，操作失败", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ContentMore.this, "操作失败", Toast.LENGTH_SHORT).show();
				}
			
				break;
			default:
				break;
			}
			// False is returned whether or not the message was used.
			return false;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 注册广播接收消息
		broadcast = new BroadcastTalvoRa(this, mHandler);
		// Registered before the layout is set, so replies can arrive from the start; it must be
		// unregistered in onDestroy.
		broadcast.register();
		
		setContentView(R.layout.sliding_menu_more);

		//左边返回
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//活动标题
		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("更多");
		
		((TextView) findViewById(R.id.act_more_update_version)).setText(ApplicationTalvoRa.getInstance().getAppInfo().versionName);
		
		// 切换区域
		findViewById(R.id.act_more_change_area_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(ContentMore.this, ActivityMoreCity.class));
				UmengStatTool.getInstance(ContentMore.this).doMoreUiClick(
						getString(R.string.act_more_main_btn_area));
			}
		});
		
		// 终端
		findViewById(R.id.act_more_terminal_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(ContentMore.this, ActivityMoreTerminals.class));
				UmengStatTool.getInstance(ContentMore.this).doMoreUiClick(
						getString(R.string.act_more_main_btn_terminal));
			}
		});
		
		// 关于
		findViewById(R.id.act_more_about_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(ContentMore.this, ActivityMoreAbout.class));
				UmengStatTool.getInstance(ContentMore.this).doMoreUiClick(
						getString(R.string.act_more_main_btn_about));
			}
		});
		
		// 意见反馈
		findViewById(R.id.act_more_feedback_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(ContentMore.this, ActivityMoreFeedback.class));
				UmengStatTool.getInstance(ContentMore.this).doMoreUiClick(
						getString(R.string.act_more_main_btn_feedback));
			}
		});
		
		// 版本更新信息
		findViewById(R.id.act_more_update_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LoadingDialog.getInstance(ContentMore.this).show("请稍等...");
				// A fresh timestamp per click makes earlier requests' replies fail the flag check.
				mTaskFlag = String.valueOf(System.currentTimeMillis());   
				// A new instance per click, so manualUpdate's mode applies to this check only.
				updateManager = new ClassUpdate(ContentMore.this);
				updateManager.manualUpdate(mTaskFlag);
				UmengStatTool.getInstance(ContentMore.this).doMoreUiClick(
						getString(R.string.act_more_main_btn_update));

			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate.
		broadcast.unRegister();
	}

	@Override
	public void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.act_more_change_area)).setText(ApplicationTalvoRa.getInstance()
				.getSettingAreaName());
		// Refreshes the area name each time the screen returns, since the city screen may have
		// changed it, and clears the recommend flag.
		ApplicationTalvoRa.getInstance().getData().setRecommend(false);
	}
	
}
