/*
 * Runs a three-step password recovery on the registration layout: step one checks a mobile number
 * and asks the server for an SMS code, step two submits that code, and step three submits the MD5
 * of a new password. Each step sets changePWDStepe to 1, 2 or 3, stamps mTaskFlag with the current
 * time and calls NetManager.doForgotPassword. handleMessage takes only 1015 replies that carry the
 * latest flag. On a "2000" message it moves to the next step and keeps the token that follows
 * "2000_"; after step three it saves the phone, password hash and token into the application
 * object. A 120-second countdown keeps the resend link disabled between steps one and two.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.DesTool;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.regex.Pattern;

/**
 * 找回密码
 */
public class ActivityUserCenterForgotPwd extends ActivityBase {

	private static final String TAG = "ActivityUserCenterForgotPwd" ;
	
	/** 当前界面的任务标识 **/
	private String mTaskFlag = "" ;

	private EditText et_accounts ;
	private EditText et_sncode ;
	private EditText et_password ;
	private EditText et_rePassword ;
	
	private TextView tv_title ;
	private TextView tv_countdown ;
	private TextView tv_reget ;
	
	/**
	 * stepTitle and stepBox are read with the same step index (0 to 2) by setStepView, so the two
	 * arrays must stay the same length and order.
	 */
	private final int[] stepTitle = new int[] { R.string.act_title_usercenter_forgotpwd_step_1
											  , R.string.act_title_usercenter_forgotpwd_step_2
                                              , R.string.act_title_usercenter_forgotpwd_step_3 } ;
	private final int[] stepBox = new int[] { R.id.act_usercenter_register_step_1 
											, R.id.act_usercenter_register_step_2 
                                            , R.id.act_usercenter_register_step_3 } ;

	private MyCountDownTimer countDownTimer ;
	/**
	 * In seconds; MyCountDownTimer multiplies it by 1000 to get milliseconds.
	 */
	private final int intCountDownTimer = 120 ; 

	/**
	 * Holds the normalized 11-digit number from step one; steps two and three and the resend path
	 * send it again without reading the field.
	 */
	private String accounts;
	private String passwordMD5;
	/**
	 * Stays empty until step one succeeds. Each successful reply replaces it, so step two sends
	 * step one's token and step three sends step two's token.
	 */
	private String token;

	/** 修改密码第几步 */
	private int changePWDStepe;
	/**
	 * Index of the visible step, written by setStepView. Back handling asks for confirmation when
	 * it is above 0, and a step-two success shows step backCountStatus+1.
	 */
	private int backCountStatus = 0;
	
	/** 只调用一次 */
	private boolean isResume = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.act_usercenter_register);

		// Created once; start() restarts it from the full count on each use, and onDestroy cancels
		// it.
		countDownTimer = new MyCountDownTimer();
		initView();
		// Shows the phone-number step and sets backCountStatus to 0, so back closes the screen
		// without a prompt.
		setStepView(0);
		token = "";
		passwordMD5 = "";
		accounts = "" ;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops later ticks from writing to views of a finished activity.
		stopCountDownTimer();
	}
	
	private void initView(){
		ImageButton btnBack = (ImageButton) this.findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ActivityUserCenterForgotPwd.this.finish();
			}
		});
		tv_title = (TextView) this.findViewById(R.id.sys_header_middle_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("用户注册");
		
		MyOnClickListener myOnClickListener = new MyOnClickListener();
		et_accounts = (EditText) this.findViewById(R.id.act_usercenter_register_et_accounts);
		et_sncode = (EditText) this.findViewById(R.id.act_usercenter_register_et_sncode) ;
		et_password = (EditText) this.findViewById(R.id.act_usercenter_register_et_pwd);
		et_rePassword = (EditText) this.findViewById(R.id.act_usercenter_register_et_repwd);
		
		tv_countdown = (TextView) this.findViewById(R.id.act_usercenter_register_countDown);
		tv_reget = (TextView) this.findViewById(R.id.act_usercenter_register_btn_reget_sncode);
        
		((Button)this.findViewById(R.id.act_usercenter_register_btn_step_1)).setOnClickListener(myOnClickListener);
		((Button)this.findViewById(R.id.act_usercenter_register_btn_step_2)).setOnClickListener(myOnClickListener);
		((Button)this.findViewById(R.id.act_usercenter_register_btn_step_3)).setOnClickListener(myOnClickListener);
        // The resend link shares the step buttons' listener, which dispatches on view id.
        tv_reget.setOnClickListener(myOnClickListener);
		
		/** 文字下加线 */
		tv_reget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        
        // The resend link stays disabled until the countdown's onFinish enables it.
        tv_reget.setEnabled(false);
        tv_countdown.setVisibility(View.VISIBLE);
        
		/** 隐藏邀请框 */
        View inviteView = this.findViewById(R.id.act_usercenter_register_invitebox);
        // The layout's invite box is not used in this flow.
        inviteView.setVisibility(View.GONE);
	}
	
	/** 显示哪一步 */
	private void setStepView(int step){
		// Shows only the box whose index equals step and hides the rest. A step outside 0..2 makes
		// stepTitle[step] throw ArrayIndexOutOfBoundsException.
		final int len = stepBox.length;
		for (int i=0 ; i<len ; ++i) {
			((LinearLayout)this.findViewById(stepBox[i])).setVisibility(i == step ? View.VISIBLE : View.GONE);
		}
        tv_title.setText(stepTitle[step]);
        // The back prompt and the step-two advance depend on this value matching the visible box.
        backCountStatus  = step;
	}
	
	private void startCountDownTimer(){
		// Disables resend and shows the countdown again before restarting the full 120 s.
		tv_reget.setEnabled(false);
        tv_countdown.setVisibility(View.VISIBLE);
		countDownTimer.start();
	}
	
	private void stopCountDownTimer(){
		countDownTimer.cancel();
	}
	
	/** 第一步,获取短信验证码 */
	private void registerStep1(boolean isReSncode) {
		// A resend keeps the stored accounts and only stops the timer; the timer restarts when
		// step one's success reply arrives.
		if (isReSncode) {
			stopCountDownTimer();
		} else {
			accounts = et_accounts.getText().toString().trim();
			// Null means the input is not an accepted mobile number. For example, "138 0013 8000"
			// becomes "13800138000" and passes.
			accounts = validPhoneNumberIsMobile(accounts);
			if(accounts == null){
				showToast(R.string.act_usercenter_register_accounts_input);
				return ;
			}
		}
        
        this.showLoadingDialog("请稍等...");
        mTaskFlag = String.valueOf(System.currentTimeMillis());
        String password = "";
		String sncode = "";
		// Set before sending, because handleMessage uses it to decide which step a success reply
		// completes.
		changePWDStepe = 1;
        // Step one sends an empty password and code. The last argument, which later steps fill
        // with the token, carries the account encrypted by DesTool.encrypt.
        NetManager.doForgotPassword(mTaskFlag
				, accounts 
				, password
				, changePWDStepe
				, sncode
				, DesTool.encrypt("appvendor.example", accounts));

	}
	
	/** 点击重新发送短信验证码 */
	private void reGetSncode(){
	    registerStep1(true);
	}
	
	/** 第二步,输入短信验证码 */
	private void registerStep2(){
	    String sncode = et_sncode.getText().toString().trim();
        // Only an empty code is rejected locally; the server checks the code itself and answers
        // "0007" when it is wrong.
        if ("".equals(sncode)) {
            showToast(R.string.act_usercenter_register_sncode_input);
            return;        	
        }
        
        mTaskFlag = String.valueOf(System.currentTimeMillis());
        this.showLoadingDialog("请稍等...");
	    String password = "";
        changePWDStepe = 2;
        NetManager.doForgotPassword(mTaskFlag
                , accounts
                , password
                , changePWDStepe
                , sncode
                , token);
	}
	
	/** 第三步,设置新密码 */
	private void registerStep3(){
	    String password = et_password.getText().toString() ;
        String repwd = et_rePassword.getText().toString();
        
        // The password is not trimmed, so spaces count toward the six-character minimum and become
        // part of the hash.
        if ("".equals(password) || password.length() < 6) {
            showToast(R.string.act_usercenter_register_password_input);
            return;
        }
        if (!password.equals(repwd)) {
            showToast(R.string.act_usercenter_register_password_equals);
            return;
        }
        // Only the hash is sent; it is kept so saveUserInfo can store it after step three
        // succeeds.
        passwordMD5 = StringUtils.md5(password.getBytes()) ;
        this.showLoadingDialog("请稍等...");
        mTaskFlag = String.valueOf(System.currentTimeMillis());
        changePWDStepe = 3;
        String sncode = "";
        NetManager.doForgotPassword(mTaskFlag, accounts, passwordMD5, changePWDStepe, sncode, token);
	}
	
	/**
     * 效验手机号
     * 1.长度不足11位则判断失败
     * 2.去掉所有非数字字符
     * 3.判断开始一位是否为"0",是则去掉"0"
     * 4.判断长度是否大于11位,是则只取11位
     * 5.判断结果是否匹配"^1[3458]\\d{9}$"，不是则判断失败
     * 6.不是返回null证明不是手机号
     * @param phoneNumber
     * @return
     */
    private String validPhoneNumberIsMobile(String phoneNumber){
    	// Example: "+86 138-0013-8000" strips to "8613800138000", is cut to "86138001380" and
    	// fails the pattern, so it returns null. "013800138000" loses its leading 0 and passes.
    	String result = null;
    	if(phoneNumber == null || "".equals(phoneNumber)){
    		return result;
    	}
    	
    	/** 初步验证 */
    	if(phoneNumber.length() < 11){
    		return result;
    	}
    	
    	String newString = Pattern.compile("[\\D]+").matcher(phoneNumber).replaceAll("");
    	if(newString.startsWith("0")){
    		newString = newString.substring(1);
    	}
    	if(newString.length() > 11){
    		newString = newString.substring(0, 11);
    	}
    	// Accepts exactly 11 digits that start with 1 followed by 3, 4, 5 or 8.
    	newString = newString.matches("^1[3458]\\d{9}$") ? newString : null;
    	
		return newString;
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// A logged-in user never sees this screen. Otherwise the saved phone number fills the
		// account field on the first resume only, so later resumes keep the user's edits.
		if(ApplicationTalvoRa.getInstance().getLoginUserId() > 0){
			showToast(R.string.act_usercenter_is_login);
			super.finish();
		}else if(!isResume){
			et_accounts.setText( ApplicationTalvoRa.getInstance().getUserPhoneNum() );
			isResume = true;
		}
	}

	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			onKeyDownByBack();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onKeyDownByBack(){
		// Past the first step a confirmation dialog is shown; on the first step the screen closes
		// at once.
		if(backCountStatus > 0){
		    new AlertDialog.Builder(this).setTitle(R.string.sys_dialog_title_prompt)
		    .setMessage(R.string.act_usercenter_forgotpwd_exit)
		    .setNegativeButton(R.string.sys_common_ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss() ;
		            ActivityUserCenterForgotPwd.this.finish();
		        }
		    })
		    .setNeutralButton(R.string.sys_common_cancel, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		        }
		    })
		    .setOnKeyListener(new DialogInterface.OnKeyListener() {
		        // The dialog consumes back and home, so it closes only through its buttons.
		        public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
		            if (keyCode == KeyEvent.KEYCODE_BACK
		                    || keyCode == KeyEvent.KEYCODE_HOME) {
		                return true;
		            }
		            return false;
		        }
		    })
		    .show() ;   
		}else{
		    super.finish();
		}
	}
	
	private class MyOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_usercenter_register_btn_step_1:
				registerStep1(false);
				break;
			case R.id.act_usercenter_register_btn_reget_sncode:
				reGetSncode();
				break;
			case R.id.act_usercenter_register_btn_step_2:
				registerStep2();
				break;
			case R.id.act_usercenter_register_btn_step_3:
				registerStep3();
				break;
			case R.id.sys_header_left_btn:
				onKeyDownByBack() ;
				break;
			} 
		}
	}

	/** 倒计时类 */
	private class MyCountDownTimer extends CountDownTimer{
		/**
		 * A string resource whose "{countDownInterval}" placeholder onTick replaces with the
		 * remaining seconds.
		 */
		private String countText = ActivityUserCenterForgotPwd.this.getString(R.string.act_usercenter_register_step_2_countDown_time);

		public MyCountDownTimer() {
			// 120 × 1000 = 120000 ms in total, with one tick per 1000 ms.
			super(intCountDownTimer * 1000, 1000);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division rounds down, so 119600 ms remaining shows as 119.
			long lastCountDown = millisUntilFinished / 1000;
			tv_countdown.setText(countText.replace("{countDownInterval}", lastCountDown + ""));
		}
		
		@Override
		public void onFinish() {
			tv_countdown.setVisibility(View.GONE);
			tv_reget.setEnabled(true);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		LogControl.i(TAG, "收到消息了：msg = " + msg.what);
		Bundle lBundle = msg.getData() ;
		String mMsg;
		LogControl.i(TAG, "mTaskFlag = " + mTaskFlag + ", lBundle.getString(KEY_TASK_FLAG) = " + lBundle.getString("taskFlag"));
		// Only replies to the most recent request are handled; older ones fall through to the
		// final return.
		if(mTaskFlag.equals( lBundle.getString("taskFlag") )){
		    // A missing returnCode becomes -1 and ends in the generic "操作失败" toast.
		    int lRetCode = lBundle.getInt("returnCode", -1) ;
		    switch (msg.what) {
	        case 1015:
	        	dismissLoadingDialog() ;
	            if(lRetCode == 0) {
	            	mMsg = lBundle.getString("msg");
                    // Success replies begin with "2000". The token is the rest after "2000_",
                    // trimmed: "2000_ab12 " gives "ab12".
                    if(mMsg.startsWith("2000")){
                    	switch(changePWDStepe){
                    	case 1:
	            			setStepView(1);
	            			startCountDownTimer();
	            			token = (mMsg.replace("2000_","")).trim();
	            			// Saves the number as soon as the code is sent; onResume uses it to
	            			// fill the account field on a later visit.
	            			ApplicationTalvoRa.getInstance().setUserPhoneNum(accounts);
                    		break;
                    	case 2:
	            			// Moves from index 1 to index 2, the new-password box.
	            			setStepView(backCountStatus+1);	// 第三布
	            			stopCountDownTimer();
	            			token = (mMsg.replace("2000_","")).trim();
                    		break;
                    	case 3:
                    		// Reset before finish so the back prompt cannot appear while the
                    		// screen closes.
                    		backCountStatus = 0;
                    		token = (mMsg.replace("2000_","")).trim();
                    		saveUserInfo() ;
                    		showToast("找回成功,请重新登录");
                    		finish();
                    		break;
                    	}
                    }else{
                    	/**用户未注册*/
                        if(mMsg.equals("0000")){
                            showToast(R.string.act_prompt_usercenter_not_register) ;
                            return false;
                        }
                        /**token错误*/
                        else if(mMsg.equals("0003")){
                            LogControl.e(TAG, "lRetCode:" + lRetCode + "  token错误");
                            return false;
                        }
                        /**token过期*/
                        else if(mMsg.equals("0004")){
                            LogControl.e(TAG, "lRetCode:" + lRetCode + "  token过期");
                            return false;
                        }
                        /**重复发送次数大于配置的次数*/
                        else if(mMsg.equals("0005")){
                            showToast(R.string.act_usercenter_chgpwd_out_number) ;
                            return false;
                        }
                        /**短信验证码错误*/
                        else if(mMsg.equals("0007")){
                            showToast(R.string.act_usercenter_register_sncode_failed) ;
                            return false;
                        }
                        /**验证码已下发*/
                        else if(mMsg.equals("1000")){
                            showToast("验证码已经下发到您手机") ;
                			return false;
                        }else{
                        	
                        	// Any other code sends the user back to the first step. In step one
                        	// the countdown also stops and the account failure message is shown;
                        	// later steps show the timeout message.
                        	if(changePWDStepe == 1){
                        		stopCountDownTimer();
                        		showToast(R.string.act_usercenter_forgotpwd_accounts_failed) ;
                        		setStepView(0);
                        		
                        	}else{
	                    		showToast(R.string.act_usercenter_forgotpwd_timeout) ;
	                    		setStepView(0);
	                    		
                        	}
		                }
                    	
                    }

	            }else if(lRetCode == -1000) {
	            	showToast("网络太差，操作失败") ;
	            }else{
	        		showToast("操作失败") ;
	            }
	            break;
		    }
		}
		return false;
	}
	
	/**
	 * 保存用户的信息
	 */
    private void saveUserInfo() {
        // Replaces the stored phone, password hash and token with this recovery's values.
        ApplicationTalvoRa.getInstance().setUserPhoneNum(accounts) ;
        ApplicationTalvoRa.getInstance().setUserPassword(passwordMD5) ;
        ApplicationTalvoRa.getInstance().setUserToken(token) ;
    }
}
