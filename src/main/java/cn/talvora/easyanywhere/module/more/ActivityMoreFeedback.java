/*
 * Collects feedback text and a contact field, shows a one-line device summary, and submits the
 * feedback through NetManager.doFeedBack. Each submission is tagged with a timestamp task flag and
 * shows a loading dialog. handleMessage acts only on replies whose taskFlag matches that flag: it
 * dismisses the dialog, then either thanks the user and closes or shows a failure toast. A
 * background bitmap is decoded into bg and recycled in onDestroy.
 */
package cn.talvora.easyanywhere.module.more;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.DensityTool;
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.service.NetManager;

public class ActivityMoreFeedback extends ActivityBase {

	private String TAG = "ActivityMoreFeedback";
	/**
	 * Empty until the first send; before that only a reply whose taskFlag is also the empty string
	 * would match.
	 */
	private String mTaskFlag = "";
	private EditText feedbackContact;
	private EditText feedbackContent;
	private ImageView bg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_more_feedback);

		initView();
	}

	private void initView() {
		ImageButton btnBack = (ImageButton) this.findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tmpTextView = (TextView) this.findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("意见反馈");
		
		bg = (ImageView) this.findViewById(R.id.msg_bg);
		bg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.msg_bg));

		((EditText) findViewById(R.id.act_more_feedback_hint_contact)).setText(ApplicationTalvoRa.getInstance().getUserPhoneNum());
		DensityTool densityTool = new DensityTool(this);
		// Builds a line of the form maker, brand model, release, width*height, for example "maker,
		// brand model, 4.4, 720*1280", with the screen size taken from DensityTool. String.valueOf
		// turns any null build field into the text null instead of failing.
		String mobileInfo = String.valueOf(Build.MANUFACTURER) //设备厂商
				+ ", " + String.valueOf(Build.BRAND) //品牌 
				+ " " + String.valueOf(Build.MODEL) //型号
				+ ", " + String.valueOf(android.os.Build.VERSION.RELEASE) //Android系统版本
				+ ", " + String.valueOf(densityTool.getScreenWidth()) + "*" + String.valueOf(densityTool.getScreenHeight()) //屏幕尺寸
				;
		((TextView) findViewById(R.id.act_more_feedback_mobile_info)).setText(mobileInfo);

		feedbackContact = ((EditText) findViewById(R.id.act_more_feedback_hint_contact));

		feedbackContent = ((EditText) findViewById(R.id.act_more_feedback_hint_feedback));

		((Button)findViewById(R.id.act_more_feedback_btn_feedback))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sendFeedback();
					}

				});
		
		((Button)findViewById(R.id.act_more_feedback_btn_callout))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						callOut(ActivityMoreFeedback.this, getString(R.string.sys_common_telephone));
					}

				});
	}

	private void sendFeedback() {

		String mFeedback = feedbackContent.getText().toString().trim();

		// If the feedback is empty after trimming, only a prompt toast is shown: nothing is sent
		// and no dialog opens.
		if (StringUtils.isEmpty(mFeedback)) {
			showToast(R.string.act_prompt_more_feedback_nodata);
		} else {
			String mContact = feedbackContact.getText().toString().trim();

			showLoadingDialog("请稍等...");
			// The current time in milliseconds serves as the request id. A new send replaces it,
			// so a late reply to an earlier send no longer matches.
			mTaskFlag = String.valueOf(System.currentTimeMillis());

			NetManager.doFeedBack(mTaskFlag, mContact, mFeedback);
		}
	}

	@Override
	protected boolean handleMessage(Message msg) {
		LogControl.i(TAG, "收到消息了：msg = " + msg.what);
		Bundle lBundle = msg.getData();

		// Replies with a different or missing flag are ignored, and the method returns false for
		// every message either way.
		if (mTaskFlag.equals(lBundle.getString("taskFlag"))) {
			int lRetCode = lBundle.getInt("returnCode", -1);

			switch (msg.what) {
			case 1006:
				dismissLoadingDialog();
				// Success needs both return code 0 and a msg of "2000". Any other combination is a
				// failure, and return code -1000 gets its own poor-network toast.
				if (lRetCode == 0
						&& "2000".equals(lBundle.getString("msg"))) {
					feedbackContact.setText("");
					showToast("感谢您的意见反馈");
					
					finish();
				} else {
					if(lRetCode == -1000){
						showToast("网络太差，操作失败");
					}else {
						showToast("操作失败");
					}
					
				}
				break;
			}
		}
		return false;
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		ImageTools.recycleImage(bg);
	}

}
