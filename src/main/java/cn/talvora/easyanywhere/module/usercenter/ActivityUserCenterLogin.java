/*
 * Login screen: checks that phone and password are filled in, sends the phone and the password
 * hash through NetManager.doLogin tagged with a time-based mTaskFlag, and handles the matching
 * 1013 reply in handleMessage. A UserItem whose message starts with "2000" has its fields and the
 * hash copied into the application object, and the screen closes with a slide-out animation. Other
 * codes only show a toast. The register and forgot-password controls open their own activities,
 * and the screen closes itself on resume when a user is already logged in.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.model.UserItem;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.service.NetManager;

public class ActivityUserCenterLogin extends ActivityBase {
    private static String TAG = "ActivityUserCenterLogin";
    
	/** 当前界面的任务标识 **/
	private String mTaskFlag = "" ;
	
    /** 手机号码、密码 */
	private EditText et_account ;
    private EditText et_password ;
	
	private Button bt_login;
	private Button bt_register;
	/** 忘记密码 */
	private TextView tv_forgotpwd;
	
	private ImageView msgBg;

	private String mobile;
	private String password;
	/**
	 * Hash that is sent with the login request and stored by saveUserInfo on success.
	 */
	private String passwordMd5;
	
	/** 密码输入框内容是否被修改过 */
	private boolean isChangePwd = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_usercenter_login);
		
		initView();
	}	

	@Override
	protected void onResume() {
		super.onResume();
	    // 判断用户是否登录
	    if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
	        // Also covers returning here after logging in elsewhere; the exit uses the same
	        // animation as the header back button.
	        this.finish() ;
	        this.overridePendingTransition(R.anim.push_keep_background_in, R.anim.push_bottom_out);
	    }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Releases the bitmap that initView decoded into msgBg.
        ImageTools.recycleImage(msgBg);
	}
	
	private void initView(){
		ImageButton btnBack = (ImageButton) this.findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUserCenterLogin.this.finish();
				ActivityUserCenterLogin.this.overridePendingTransition(R.anim.push_keep_background_in, R.anim.push_bottom_out);
			}
		});
		TextView tmpTextView = (TextView) this.findViewById(R.id.sys_header_middle_title);
        tmpTextView.setVisibility(View.VISIBLE);
        tmpTextView.setText("登录");
		
        msgBg = (ImageView) this.findViewById(R.id.msg_bg);
        // Decoded directly and not set as a resource, so that onDestroy has a bitmap to recycle.
        msgBg.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.msg_bg));
		
		bt_login = (Button) this.findViewById(R.id.usercenter_login_btn_login);
		bt_register = (Button) this.findViewById(R.id.usercenter_login_btn_register);
		tv_forgotpwd = (TextView) this.findViewById(R.id.usercenter_login_retrieve_bt);
		/** 文字下加线 */
		tv_forgotpwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
        et_account = (EditText) this.findViewById(R.id.usercenter_login_accounts_phone);
        et_password = (EditText) this.findViewById(R.id.usercenter_login_password);
        
		MyOnClickListener myOnClickListener = new MyOnClickListener();
		
		bt_login.setOnClickListener(myOnClickListener);
		bt_register.setOnClickListener(myOnClickListener);
		tv_forgotpwd.setOnClickListener(myOnClickListener);
		
		// Any edit to the password field sets isChangePwd, which decides in userLogin whether a
		// new hash is computed.
		et_password.addTextChangedListener(new MyTextWatcher());
	}

	private class MyOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.usercenter_login_btn_register:
				ActivityUserCenterLogin.this.startActivity(new Intent(ActivityUserCenterLogin.this, ActivityUserRegister.class));
				break;
			case R.id.usercenter_login_btn_login:
				userLogin();
				break;
			case R.id.usercenter_login_retrieve_bt:
				ActivityUserCenterLogin.this.startActivity(new Intent(ActivityUserCenterLogin.this, ActivityUserCenterForgotPwd.class));
				break;
			}
		}
	}
	
	/**
	 * 登录
	 */
	private void userLogin(){
		mobile = et_account.getText().toString().trim();
		password = et_password.getText().toString().trim();
		// Both values are trimmed first, so input made only of spaces is rejected too.
		if(StringUtils.isEmpty(mobile) || StringUtils.isEmpty(password)){
			showToast("账号和密码不能为空");
            return ;
		}
		// 如果是修改过密码,就把取输入内容进行md5,不然就是原值
		if(isChangePwd){
			 passwordMd5 = StringUtils.md5(password.getBytes()) ;//md5
		}
        
        this.showLoadingDialog("请稍等...");
        // Reused when the reply arrives; only a 1013 message with this flag is handled.
        mTaskFlag = String.valueOf(System.currentTimeMillis());
        NetManager.doLogin(mTaskFlag, mobile, passwordMd5);
	}

	/**
	 * 保存用户的信息
	 */
    private void saveUserInfo(UserItem user) {
        ApplicationTalvoRa.getInstance().setUserPhoneNum(user.getMobile()) ;
        // The hash is stored, never the typed password.
        ApplicationTalvoRa.getInstance().setUserPassword(passwordMd5) ;
        ApplicationTalvoRa.getInstance().setUserToken(user.getToken()) ;
        ApplicationTalvoRa.getInstance().setUserGrade( user.getUsergrade() );
        ApplicationTalvoRa.getInstance().setUserExpiredate( user.getExpiredate() );
        ApplicationTalvoRa.getInstance().setUserId( user.getId() );
        ApplicationTalvoRa.getInstance().setUserAccountId( user.getAccountId() );
        ApplicationTalvoRa.getInstance().setUserName(user.getUserName());
        ApplicationTalvoRa.getInstance().setLoginDate();

        LogControl.i(TAG, "username=" + user);
    }
	
	private class MyTextWatcher implements TextWatcher{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Set on any text change, even one that restores the earlier text, and never cleared.
			isChangePwd = true;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	
	@Override
	protected boolean handleMessage(Message msg) {
		LogControl.i(TAG, "收到消息了：msg = " + msg.what);
		Bundle lBundle = msg.getData() ;
		String mMsg;
		// Replies from earlier login attempts have a different flag and are ignored.
		if(mTaskFlag.equals( lBundle.getString("taskFlag") )){
		    int lRetCode = lBundle.getInt("returnCode", -1) ;
		    switch (msg.what) {
		        /**登录*/
	        case 1013:
	        	this.dismissLoadingDialog() ;
	            if(lRetCode == 0) {
	            	// If the reply has no UserItem, nothing is shown beyond closing the loading
	            	// dialog.
	            	UserItem user = (UserItem) lBundle.getSerializable("item") ;
                    if(user != null){
                    	mMsg = user.getMsg();
                		/** 登陆成功 */
                        if(mMsg.startsWith("2000")){
                            this.saveUserInfo( user ) ;
                            this.showToast(R.string.act_prompt_usercenter_login_success) ;
                    		/** 不再显示邀请界面 */
                    		ApplicationTalvoRa.getInstance().setShowInviteView( false );
                    		this.finish();
                    		this.overridePendingTransition(R.anim.push_keep_background_in, R.anim.push_bottom_out);
            			}else{
                        	/**用户未注册*/
                            if(mMsg.equals("0002")){
                                showToast(R.string.act_prompt_usercenter_not_register) ;
                            }
                            /**登录失败*/
                            else if(mMsg.equals("0001")){
                                showToast(R.string.act_prompt_usercenter_login_failed) ;
                            }
                            /**token错误*/
                            else if(mMsg.equals("0003")){
                                LogControl.e(TAG, "lRetCode:" + lRetCode + "  token错误");
                                showToast(R.string.act_prompt_quickmark_terminal_login_failed) ;                                
                            }
                            /**token过期*/
                            else {
                                LogControl.e(TAG, "lRetCode:" + lRetCode + "  token过期");
                                showToast(R.string.act_prompt_quickmark_terminal_login_failed) ;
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false ;
	       // 如果是返回键,直接关闭当前界面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            this.overridePendingTransition(R.anim.push_keep_background_in, R.anim.push_bottom_out);
            flag = true ;
        }else{
            flag = super.onKeyDown(keyCode, event);
        }
		return flag;
	}
	
}
