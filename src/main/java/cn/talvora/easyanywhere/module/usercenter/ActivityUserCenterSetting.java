/*
 * Account-settings screen built on UploadHeadPortraitActivity: it wires the header back button and
 * title, and the rows for password change, invite, logout, account switch and personal info. Each
 * time the screen resumes it reloads the head portrait from the stored head-image file. Logout
 * first asks for confirmation. It then resets the user fields held on the application singleton,
 * empties two coupon tables, deletes the head-image file and closes the screen. onCreate sets the
 * layout and fills the views, including headPortrait and headContainer, before it calls
 * super.onCreate, so the parent's onCreate runs with those fields already assigned.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.db.DBCouponDetail;
import cn.talvora.easyanywhere.db.DBUserCoupon;

import java.io.File;

/**
 * 个人中心设置
 * 
 */
public class ActivityUserCenterSetting extends UploadHeadPortraitActivity {

	private TextView tv_psw;

	private ImageView msgBg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initview, because every findViewById there depends on it.
		this.setContentView(R.layout.act_usercenter_setting);
		initview();
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the bitmap that initview decoded for msgBg; this activity owns that bitmap, so it
		// is released only here.
		ImageTools.recycleImage(msgBg);
	}
	// 初始化
	private void initview() {
		// back button
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// title
		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("账户设置");

		msgBg = (ImageView) findViewById(R.id.msg_bg);
		// Decodes a full bitmap from the resource rather than using setImageResource, which is why
		// onDestroy has to recycle it.
		msgBg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.msg_bg));

		tv_psw = (TextView)findViewById(R.id.usercenter_setting_changepwd);
		// 点击监听
		MyOnClickListener myOnClickListener = new MyOnClickListener();
		tv_psw.setOnClickListener(myOnClickListener);
		findViewById(R.id.usercenter_setting_invite).setOnClickListener(myOnClickListener);
		findViewById(R.id.logout).setOnClickListener(myOnClickListener);
		findViewById(R.id.switch_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(ActivitySwitchAccount.class); 
			}
		});
		findViewById(R.id.personal_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(ActivityUserCenterPersonalInfo.class);
			}
		});
		// headPortrait and headContainer are not declared in this class; they are inherited from
		// UploadHeadPortraitActivity.
		headPortrait = (ImageView) findViewById(R.id.head_portrait);
		headContainer = findViewById(R.id.head_container);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bitmap bitMap = null;
		// Runs on every resume, so a portrait changed on another screen appears on return. If the
		// file is absent, the view keeps whatever image it already had.
		File headImageFile = new File(SDTool.getInstance().getHeadImage());
		if (headImageFile.exists()) {
			bitMap = BitmapFactory.decodeFile(SDTool.getInstance().getHeadImage());
			headPortrait.setImageBitmap(bitMap);
		}
	}

	/**
	 * 监听事件
	 */
	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v){
			Intent intent = null;
			// Only the three ids registered with this listener in initview reach here; any other
			// id falls through and does nothing.
			switch (v.getId()) {
			case R.id.usercenter_setting_changepwd:
				intent = new Intent(ActivityUserCenterSetting.this, ActivityUserCenterChangepwd.class);
				startActivity(intent);
				break;
			case R.id.usercenter_setting_invite:
				showToast("该功能暂未开放,敬请期待.");
				break;
			case R.id.logout:
				showLogoutDialog();
				break;
			}
		}
	}
	
	/**
	 * 确定注销提示框
	 */
	private void showLogoutDialog() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.sys_dialog_title_prompt)
			.setMessage("你确定要注销吗？")
			.setPositiveButton(R.string.sys_common_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The session is cleared before the toast and finish, so nothing that runs
					// after this screen closes sees the old user.
					userLogout();
					Toast.makeText(ActivityUserCenterSetting.this, "注销成功", Toast.LENGTH_SHORT).show();
					finish();
				}
			})
			.setNegativeButton(R.string.sys_common_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create().show();
	}
	

	/**
	 * 用户注销
	 */
	private synchronized void userLogout() {
		// Fields are reset to zero or empty strings, not null, so readers of these values get the
		// logged-out defaults.
		ApplicationTalvoRa.getInstance().setUserId(0L);
		ApplicationTalvoRa.getInstance().setUserPhoneNum("");
		ApplicationTalvoRa.getInstance().setUserPassword("");
		ApplicationTalvoRa.getInstance().setUserToken("");
		ApplicationTalvoRa.getInstance().setUserGrade(0);
		ApplicationTalvoRa.getInstance().setUserExpiredate(0L);
		ApplicationTalvoRa.getInstance().setUserName("");
		
		//删除数据库记录
		DBUserCoupon dbUserCoupon = new DBUserCoupon(ApplicationTalvoRa.getInstance());
		// Both coupon tables are emptied completely, so no coupon data from the logged-out account
		// stays in the database.
		dbUserCoupon.deleteAll();
		DBCouponDetail dbCouponDetail = new DBCouponDetail(ApplicationTalvoRa.getInstance());
		dbCouponDetail.deleteAll();

		//退出登录将头像删除
		File lFile = new File(SDTool.getInstance().getHeadImage());
		// Only a regular file at the head-image path is deleted; a directory at that path is left
		// alone.
		if (lFile.exists() && lFile.isFile()) {
			lFile.delete();
		}
	}


}
