/*
 * Shows the membership upgrade screen: a header with a back button, a background image and an
 * upgrade button. For grade 2 (monthly member) the button only shows a toast. For any other grade
 * it opens the browser on a purchase page whose query carries the phone number, OS release, app
 * version and two channel names. The click also sets a flag, so that when this screen resumes it
 * tells ContentUserCenter to reload the user's data from the server.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.module.ActivityBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 会员升级
 */
public class ActivityUsercenterUpgrade extends ActivityBase {
	/**包月会员*/
	private static final int FLAGE_USER_MONTH_GRADE = 2;

	private ImageView upgradeBg;
	private Button    upgradeBtn;
	
	/**
	 * Read once in onCreate, so a grade change made while this screen is open is not seen by the
	 * click handler.
	 */
	private int userGrade;
	
	/**
	 * Set by a browser-launching click and consumed in onResume, so the refresh request is raised
	 * only when the user comes back to this screen.
	 */
	private boolean isClickUpgradeBtn = false;
	
	private String usermoble;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_usercenter_upgrade);
		userGrade = Integer.valueOf(ApplicationTalvoRa.getInstance().getUserGrade());
		initHeaderView();
		initOtherView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The background bitmap is decoded by hand in initOtherView, so it is released here.
		ImageTools.recycleImage(upgradeBg);
	}
	
	/** 初始化头部信息*/
	private void initHeaderView(){
		ImageButton btnBack = ((ImageButton) findViewById(R.id.sys_header_left_btn));
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("会员升级");
	}
	private void initOtherView(){
		upgradeBg = (ImageView)findViewById(R.id.usercenter_upgrade_bg);
		upgradeBg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.usercenter_upgrade_bg));
		upgradeBtn = (Button)findViewById(R.id.usercenter_upgrade_bt);
		upgradeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (userGrade) {
				case FLAGE_USER_MONTH_GRADE:
					showToast("您已经是包月会员,无需升级");
					break;

				default:
					isClickUpgradeBtn = true;
					usermoble = ApplicationTalvoRa.getInstance().getUserPhoneNum();
					String versions = ApplicationTalvoRa.getInstance().getAppInfo().versionName;
					String mobilesystem = Build.VERSION.RELEASE;
					String U_ditch = "U"+getResources().getString(R.string.channel_UMENG_name);
					String C_ditch = "C"+getResources().getString(R.string.channel_CNZZ_name);
					try {
						// Only the OS release, version and channel parts are URL-encoded; the
						// phone number is appended as it is. The two channel values are joined by
						// a colon, each prefixed with U or C respectively.
						Uri uri = Uri.parse("http://www.cardshop.example/findCardsMobile.jhtml?telshow="+usermoble+"&mobilesystem="+
									URLEncoder.encode(mobilesystem, "utf-8")+"&versions="+URLEncoder.encode(versions, "utf-8")+"&ditch="+ URLEncoder.encode(U_ditch, "utf-8")+":"+URLEncoder.encode(C_ditch, "utf-8"));
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					break;
				}
				
			}
		});
		
	}

	@Override
	protected boolean handleMessage(Message msg) {
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(isClickUpgradeBtn){
			ContentUserCenter.isRefreshFromNet = true;
			isClickUpgradeBtn = false;
		}
	}


}
