/*
 * Lets the logged-in user change their password. The confirm button runs changePassword, which
 * checks the three fields locally and compares the MD5 of the old password with the hash held by
 * the application object. It then sends the MD5 of the new password together with a fresh task
 * flag. handleMessage accepts only replies carrying that same flag; on a successful 1012 reply it
 * stores the new hash as the user's password and closes the screen. nowPwdMd5 and mTaskFlag carry
 * the state from the request to its reply.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.service.NetManager;

/**
 * 修改密码
 *
 */
public class ActivityUserCenterChangepwd extends ActivityBase{

	private final static String TAG = "ActivityUserCenterChangepwd";
	
	private EditText et_oldpwd;//旧密码
	private EditText et_nowpwd;//新密码
	private EditText et_repwd;//重复密码
	private Button btn_confirm;//确认按钮
	/**
	 * Kept from send to reply so the stored password is updated with exactly the hash that was
	 * sent.
	 */
	private String nowPwdMd5 = "";
	private ImageView  msgBg;
	/**
	 * Each submit replaces this flag with the current time in milliseconds, so replies to earlier
	 * submits no longer match and are ignored.
	 */
	private String  mTaskFlag = "";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.act_usercenter_changepwd);
		initView();
	}
	
	private void initView() {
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
        tmpTextView.setText("修改密码");
        
        msgBg =(ImageView)findViewById(R.id.msg_bg);
        // The bitmap is released in onDestroy through ImageTools.recycleImage(msgBg).
        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.msg_bg);
        msgBg.setImageBitmap(bg);
        
        et_oldpwd = (EditText)findViewById(R.id.usercenter_setting_changepwd_oldpwd);
        et_nowpwd = (EditText)findViewById(R.id.usercenter_setting_changepwd_newpwd);
        et_repwd = (EditText)findViewById(R.id.usercenter_setting_changepwd_repeatpwd);
        btn_confirm = (Button)findViewById(R.id.usercenter_setting_changepwd_confirm);
        
        View.OnClickListener myOnClickListener = new MyOnClickListener();
        btn_confirm.setOnClickListener(myOnClickListener);
	}
	
	/**
	 * 修改密码
	 */
	private void changePassword(){
		String oldpwd = et_oldpwd.getText().toString();
		String nowpwd = et_nowpwd.getText().toString();
		String repwd = et_repwd.getText().toString();
		int resId = 0;
		// Checks run in order and the first failing one picks the message. For example, new "abc"
		// with repeat "abd" is reported as too short, not as a mismatch.
		if("".equals(oldpwd) || "".equals(nowpwd) || "".equals(repwd)){
			resId = R.string.act_usercenter_chgpwd_input;//请检查信息完整
		}else if(nowpwd.length()<6 ){
			resId = R.string.act_usercenter_chgpwd_lenght;//新密码不能少于6位
		}else if(!repwd.equals(nowpwd)){
			resId = R.string.act_usercenter_chgpwd_equals_nowpwd;//两次输入的密码不一致
		}else if( oldpwd.equals(nowpwd) ){
			resId = R.string.act_usercenter_chgpwd_fit_oldpwd;//新旧密码不能相同
		}else if(!ApplicationTalvoRa.getInstance().getUserPassword().equals(
						StringUtils.md5(oldpwd.getBytes()))){
			resId = R.string.act_usercenter_chgpwd_equals_oldpwd;//旧密码输入有误
		}
		// resId stays 0 only when every check passed, because resource ids are positive.
		if( resId > 0 ){
			showToast( resId );
		}else{
			nowPwdMd5 = StringUtils.md5(nowpwd.getBytes());
			// A fresh flag ties the reply to this request.
			mTaskFlag = String.valueOf( System.currentTimeMillis() );
			showLoadingDialog("请稍等...");
			NetManager.doChangedPassword(mTaskFlag, nowPwdMd5);
		}
	}
	
	private class MyOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.usercenter_setting_changepwd_confirm:/*确认按钮的监听*/
				changePassword();//先检查信息，再进行修改密码操作
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected boolean handleMessage(Message msg) {
		LogControl.i(TAG, "收到消息了：msg = " + msg.what );
			Bundle lBundle = msg.getData();
			LogControl.i(TAG, "mTaskFlag = " + mTaskFlag + ", lBundle.getString(KEY_TASK_FLAG) = " + lBundle.getString("taskFlag"));
			// Replies with a different or missing flag are left unhandled by returning false.
			if( !mTaskFlag.equals( lBundle.getString("taskFlag") ) ){
				return false;
			}
			
			// A missing returnCode defaults to -1 and ends in the generic failure toast.
			int lRetCode = lBundle.getInt("returnCode", -1);
			switch (msg.what) {
	        /*****************************************************************
	         **********************收到 修改密码事件*****************************
	         *****************************************************************/
			case 1012:
				dismissLoadingDialog();
				if (lRetCode == 0) {
	                String aMsg = lBundle.getString("msg");
	                // Success is any msg starting with "2000". The local hash is replaced only
	                // then, so later old-password checks compare against the new password.
	                if (!StringUtils.isEmpty(aMsg) && aMsg.startsWith("2000")) {/**是修改密码成功**/
	                	ApplicationTalvoRa.getInstance().setUserPassword(nowPwdMd5);
	                    showToast(R.string.act_usercenter_chgpwd_success);
	                    et_oldpwd.setText("");
	                    et_nowpwd.setText("");
	                    et_repwd.setText("");
	                    finish();
	                } else if("0002".equals(aMsg)) {//用户未注册
	                    showToast(R.string.act_prompt_usercenter_not_register);
	                } else {
	                    showToast( "操作失败" );
	                }
					
					LogControl.i(TAG, "lRetCode:"+lRetCode);
				}else if(lRetCode == -1000){
					showToast( "网络太差，操作失败" );
				}else {
					showToast( "操作失败" );
				}
				break;
			}
		// Returns false even after handling 1012.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the bitmap decoded in initView.
		ImageTools.recycleImage(msgBg);
	}
	
}
