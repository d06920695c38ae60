/*
 * Registers a user by phone in three steps. Step 1 checks the number, requests an SMS code and
 * starts a 120-second countdown that locks the step-1 button. Step 2 sends the code, and step 3
 * sends the MD5 of the password with version, OS and channel data, then logs in automatically.
 * Every request gets a fresh timestamp in mTaskFlag, and handleMessage ignores any reply whose
 * taskFlag differs, so only the latest request is acted on. mRegisterStep tells handleMessage how
 * to treat a "2000_" success reply, whose suffix becomes the token that later steps send.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import cn.talvora.easyanywhere.model.UserItem;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.service.NetManager;
import cn.talvora.easyanywhere.service.UmengStatTool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用户注册
 * 
 */
public class ActivityUserRegister extends ActivityBase implements
		View.OnClickListener {

	public static final String TAG = "ActivityUserRegister";

	/**
	 * 账号
	 */
	private String accounts;
	/**
	 * 密码
	 */
	private String passwordMD5;
	/**
	 * 注册需要的token
	 */
	private String token;

	/**
	 * 记时总时长
	 */
	private int mTime = 120, mValidTime = 120;
	/**
	 * 注册的步骤
	 */
	private int mRegisterStep;

	/**
	 * 任务标识，用于正确响应数据回调
	 */
	private String mTaskFlag = "";

	/**
	 * 倒计时显示
	 */
	private TextView mTvTime;

	/**
	 * 控件
	 */
	private EditText mEtPhone, mEtSnCode, mEtPw, mEtRepw;
	/**
	 * 下一步
	 */
	private Button mBtnStep1, mBtnStep2, mBtnStep3;
	/**
	 * 提示框
	 */
	private LinearLayout mPrompt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_user_register);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending tick so the runnable does not touch views after the activity is
		// destroyed.
		mTimerHandler.removeCallbacks(mTimerRunnable);
	}

	@Override
	public void onClick(View v) {
		LogControl.i(TAG, "aaa");
		switch (v.getId()) {
		case R.id.act_user_register_btn_step_1:// 提交手机号&获取验证码
			registerStep1();
			break;
		case R.id.act_user_register_btn_step_2:// 提交验证码
			registerStep2();
			break;
		case R.id.act_user_register_btn_step_3:// 提交密码
			registerStep3();
			break;
		case R.id.act_usercenter_register_login:// 跳转登陆界面:
			Intent lIntent = new Intent(this, ActivityUserCenterLogin.class);
			this.startActivity(lIntent);
			this.overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
			this.finish();
			break;
		default:
			break;
		}
	}

	/*
	 * 重置时间
	 */
	private void resetTime() {
		mTime = mValidTime;
		mTvTime.setText(String.valueOf(mTime));
	}

	private Handler mTimerHandler = new Handler();
	/**
	 * Each tick lowers mTime by one. While mTime is still positive the runnable shows it and
	 * schedules itself again in 1 s; at 0 it unlocks the button, hides the prompt and resets the
	 * display. For example, starting at 120, the first tick shows 119 and the 120th tick ends the
	 * countdown.
	 */
	private Runnable mTimerRunnable = new Runnable() {
		public void run() {
			LogControl.i(TAG, "mTime:" + mTime);
			mTime--;
			try {
				if (mTime <= 0) {
					mBtnStep1.setClickable(true);
					mPrompt.setVisibility(View.GONE);
					mBtnStep1.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.act_register_btn_bg));
					resetTime();
				} else {
					mTimerHandler.postDelayed(mTimerRunnable, 1000);
					mTvTime.setText(mTime + "");
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * 开始计时
	 */
	private void startCountDownTimer() {
		resetTime();
		// Removing pending ticks before posting keeps a restarted countdown from running two
		// chains at once, which would count down twice as fast.
		mTimerHandler.removeCallbacks(mTimerRunnable);
		mTimerHandler.postDelayed(mTimerRunnable, 1 * 1000);
	}

	/**
	 * Produces the same end state as a countdown that runs out, but ends it at once; it is used
	 * when step 2 succeeds.
	 */
	private void stopCountDownTimer() {
		resetTime();
		mTimerHandler.removeCallbacks(mTimerRunnable);
		mBtnStep1.setClickable(true);
		mPrompt.setVisibility(View.GONE);
		mBtnStep1.setBackgroundDrawable(getResources().getDrawable(R.drawable.act_register_btn_bg));
	}

	private void initView() {
		UmengStatTool.getInstance(this).doRegisterChannel("android app");
		UmengStatTool.getInstance(this).doRegisterOsType("android");
		try {
			UmengStatTool.getInstance(this).doRegisterVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The step 1/2 layout starts visible and the step 3 layout hidden; a successful step 2
		// swaps them.
		setViewVisibility(View.VISIBLE, View.GONE);
		mEtPhone = (EditText) findViewById(R.id.act_user_register_phone);
		mEtSnCode = (EditText) findViewById(R.id.act_user_register_sncode);
		mEtPw = (EditText) findViewById(R.id.act_usercenter_register_et_pwd);
		mEtRepw = (EditText) findViewById(R.id.act_usercenter_register_et_repwd);

		/* 已有账号 */
		TextView mTvLogin = (TextView) findViewById(R.id.act_usercenter_register_login);
		mTvLogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 显示下划线
		mTvLogin.setOnClickListener(this);
		mTvTime = (TextView) findViewById(R.id.act_user_register_timer);

		mBtnStep1 = (Button) findViewById(R.id.act_user_register_btn_step_1);
		mBtnStep2 = (Button) findViewById(R.id.act_user_register_btn_step_2);
		mBtnStep3 = (Button) findViewById(R.id.act_user_register_btn_step_3);
		mPrompt = (LinearLayout) findViewById(R.id.act_user_register_prompt_1);

		mBtnStep1.setOnClickListener(this);
		mBtnStep2.setOnClickListener(this);
		mBtnStep3.setOnClickListener(this);

		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUserRegister.this.finish();
			}
		});

		// title
		TextView title = (TextView) findViewById(R.id.sys_header_middle_title);
		title.setVisibility(View.VISIBLE);
		title.setText("注册");
	}

	/**
	 * 注册:第一步
	 */
	private void registerStep1() {
		// Holds null when the number is rejected; accounts is reused by steps 2 and 3 and by
		// login.
		accounts = validPhoneNumberIsMobile(mEtPhone.getText().toString().trim());
		if (StringUtils.isEmpty(accounts)) {
			showToast(R.string.act_usercenter_register_accounts_input);
		} else {
			// The button is locked and the countdown started before the request is sent, so the
			// user cannot resend while it is running.
			mBtnStep1.setClickable(false);
			mPrompt.setVisibility(View.VISIBLE);
			mBtnStep1.setBackgroundDrawable(getResources().getDrawable(R.drawable.act_register_next_step_bg));
			startCountDownTimer();

			// 提交
			mTaskFlag = String.valueOf(System.currentTimeMillis());
			mRegisterStep = 1;
			showLoadingDialog("请稍等...");
			// This local token, encrypted from the phone number, is what step 1 sends. The token
			// field is filled later from the server reply.
			String token = DesTool.encrypt("DES_KEY_PLACEHOLDER", accounts);
			NetManager.doRegister(mTaskFlag, accounts, "", mRegisterStep, "", "", "", "", "", token);
		}
	}

	/**
	 * 验证是否是合适的号码
	 */
	private String validPhoneNumberIsMobile(String pPhoneNumber) {
		// Strips every non-digit, drops one leading 0 and keeps at most the first 11 digits before
		// matching. For example, "0138 0013 8000" becomes "013800138000", then "13800138000",
		// which matches. "+86 138-0013-8000" becomes "8613800138000", is cut to "86138001380" and
		// fails. The 11-character minimum is checked on the raw input, separators included.
		String phoneNumber = null;
		// 正确的手机号码
		if (pPhoneNumber != null && !"".equals(pPhoneNumber)
				&& pPhoneNumber.length() >= 11) {
			Matcher matcher = Pattern.compile("[\\D]+").matcher(pPhoneNumber);
			String strPhoneNumber = matcher.replaceAll(""); // 现在只有数字了

			if (strPhoneNumber.startsWith("0")) {
				strPhoneNumber = strPhoneNumber.substring(1);
			}
			if (strPhoneNumber.length() > 11) {
				strPhoneNumber = strPhoneNumber.substring(0, 11);
			}
			// Eleven digits: a 1, then 3, 4, 5 or 8, then nine more digits.
			String mobileRegex = "^1[3458]\\d{9}$"; // 手机号码规则
			if (strPhoneNumber.matches(mobileRegex)) {
				phoneNumber = strPhoneNumber;
			}
		}
		return phoneNumber;
	}

	/**
	 * 注册:第二步
	 */
	private void registerStep2() {
		String sncode = mEtSnCode.getText().toString().trim();
		if ("".equals(sncode)) {
			showToast(R.string.act_usercenter_register_sncode_input);
		} else {
			// 提交
			mRegisterStep = 2;
			showLoadingDialog("请稍等...");
			mTaskFlag = String.valueOf(System.currentTimeMillis());
			// Sends the code together with the accounts and token that came from step 1.
			NetManager.doRegister(mTaskFlag, accounts, "", mRegisterStep, sncode, "", "", "", "", token);
		}
	}

	/**
	 * 注册:第三步
	 */
	private void registerStep3() {
		String password = mEtPw.getText().toString();
		String repwd = mEtRepw.getText().toString();
		// The password is not trimmed, so spaces count toward the six-character minimum.
		if (password.equals("") || password.length() < 6) {
			showToast(R.string.act_usercenter_register_password_input);

		} else if (!password.equals(repwd)) {
			showToast(R.string.act_usercenter_register_password_equals);
		} else {
			// Only the hash is kept; passwordMD5 is reused by autoLogin and both saveUserInfo
			// methods.
			passwordMD5 = StringUtils.md5(password.getBytes());
			String versions = ApplicationTalvoRa.getInstance().getAppInfo().versionName;
			String mobilesystem = Build.VERSION.RELEASE;

			// Combined below as "U<name>:C<name>" and sent as one channel field.
			String umengChannel = "U" + getResources().getString(R.string.channel_UMENG_name);
			String cnzzChannel = "C" + getResources().getString(R.string.channel_CNZZ_name);
			Log.i(TAG, "versions=" + versions + "===========mobilesystem=" + mobilesystem + "============ditch=" + umengChannel + "====" + cnzzChannel);
			mRegisterStep = 3;
			showLoadingDialog("请稍等...");
			mTaskFlag = String.valueOf(System.currentTimeMillis());
			NetManager.doRegister(mTaskFlag, accounts, passwordMD5, mRegisterStep, "", "", versions, mobilesystem, umengChannel + ":" + cnzzChannel, token);
		}
	}

	/**
	 * 自动登录
	 */
	private void autoLogin() {
		// The new flag means the login reply, message 1013, is accepted, and any later reply to
		// the step-3 request is ignored.
		mTaskFlag = String.valueOf(System.currentTimeMillis());
		NetManager.doLogin(mTaskFlag, accounts, passwordMD5);
	}

	/**
	 * 保存注册时账号信息
	 */
	private void saveUserInfo() {
		// Stores only what registration itself returned. The overload below overwrites it with the
		// full profile once the login reply arrives.
		ApplicationTalvoRa.getInstance().setUserPhoneNum(accounts);
		ApplicationTalvoRa.getInstance().setUserPassword(passwordMD5);
		ApplicationTalvoRa.getInstance().setUserToken(token);
	}

	/**
	 * Stores the full profile from the login reply, but keeps the local passwordMD5 rather than
	 * any password from the server.
	 */
	private void saveUserInfo(UserItem user) {
		ApplicationTalvoRa.getInstance().setUserPhoneNum(user.getMobile());
		ApplicationTalvoRa.getInstance().setUserPassword(passwordMD5);
		ApplicationTalvoRa.getInstance().setUserToken(user.getToken());
		ApplicationTalvoRa.getInstance().setUserGrade(user.getUsergrade());
		ApplicationTalvoRa.getInstance().setUserExpiredate(user.getExpiredate());
		ApplicationTalvoRa.getInstance().setUserId(user.getId());
		ApplicationTalvoRa.getInstance().setUserName(user.getUserName());
		ApplicationTalvoRa.getInstance().setLoginDate();
		LogControl.i(TAG, "username=" + user);
	}

	/**
	 * 显示隐藏布局
	 */
	private void setViewVisibility(int isLayout12, int isLayout3) {
		// 第一步第二步
		LinearLayout l = (LinearLayout) findViewById(R.id.act_usercenter_register_step_12);
		l.setVisibility(isLayout12);
		// 第三步
		l = (LinearLayout) findViewById(R.id.act_usercenter_register_step_3);
		l.setVisibility(isLayout3);
	}

	@Override
	public boolean handleMessage(Message msg) {
		LogControl.i(TAG, "收到消息了：msg = " + msg.what);
		Bundle lBundle = msg.getData();

		LogControl.i(TAG, "mTaskFlag = " + mTaskFlag
				+ ", lBundle.getString(KEY_TASK_FLAG) = "
				+ lBundle.getString("taskFlag"));
		if (mTaskFlag.equals(lBundle
				.getString("taskFlag"))) {

			// Defaults to -1 when the bundle has no return code, which falls through to the
			// generic failure toast.
			int lRetCode = lBundle.getInt("returnCode",
					-1);
			String aMsg = lBundle.getString("msg");
			LogControl.i(TAG, "aMsg = " + aMsg);
			int msgCode = 0;
			switch (msg.what) {
			case 1013:// 登录结果
				if (lRetCode == 0) {
					UserItem user = (UserItem) lBundle.getSerializable("item");
					// Login counts as successful only when the reply text starts with "2000";
					// otherwise nothing is shown and the screen stays open.
					if (user != null && user.getMsg().startsWith("2000")) {
						saveUserInfo(user);
						showToast(R.string.act_prompt_usercenter_login_success);
						ApplicationTalvoRa.getInstance().setShowInviteView(false);
						finish();
					}
				}
				break;
			case 1014:// 注册结果
				dismissLoadingDialog();
				if (lRetCode == 0) {

					// On success the text after the prefix becomes the new token; for example,
					// "2000_abc" gives "abc".
					if (aMsg.startsWith("2000_")) {
						switch (mRegisterStep) {
						case 1:
							token = aMsg.replace("2000_", "");
							break;
						case 2:
							// Code accepted: the countdown stops, the step-3 password layout
							// replaces the phone/code layout, and the new token is kept.
							stopCountDownTimer();
							setViewVisibility(View.GONE, View.VISIBLE);
							token = aMsg.replace("2000_", "");
							break;
						case 3:
							// Login is sent first; the registration data is then saved and later
							// replaced by the profile from the 1013 reply.
							autoLogin();
							token = aMsg.replace("2000_", "");
							saveUserInfo();
							showToast(R.string.act_usercenter_register_success);
							UmengStatTool.getInstance(this)
									.doRegisterChannel("android app");
							UmengStatTool.getInstance(this)
									.doRegisterOsType("android");
							try {
								UmengStatTool.getInstance(this)
										.doRegisterVersion(
												getPackageManager()
														.getPackageInfo(
																getPackageName(),
																0).versionName);
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}

							break;
						}
					} else {

						// A reply without the success prefix is read as a numeric code; an empty
						// message leaves msgCode at 0.
						if (!StringUtils.isEmpty(aMsg)) {
							msgCode = Integer.valueOf(aMsg);
						}

						switch (msgCode) {
						case 0:
							LogControl.e(TAG, "lRetCode:" + lRetCode
									+ " tocken参数错误");
							break;
						case 4:
							LogControl
									.e(TAG, "lRetCode:" + lRetCode + "  token过期");
							break;
						case 3:
							LogControl
									.e(TAG, "lRetCode:" + lRetCode + "  token错误");
							break;
						case 1000:// 短信发送成功
							// Restarts the countdown from 120 s.
							startCountDownTimer();
							break;
						case 7:// 验证码错误
							showToast(R.string.act_usercenter_register_sncode_failed);
							break;
						case 6:// 当天短信条数超限
							showToast("您今天超过了接收短信的条数，请明天再注册");
							break;
						case 1053:// 号码已注册
							showToast("对不起，该号码已经注册了");
							// The number is already registered, so the screen closes instead of
							// letting the user continue.
							finish();
							break;
						default:
							showToast(R.string.act_usercenter_register_accounts_failed);
							break;
						}
					}
				} else {
					// A return code of -1000 gets the network-specific message; any other nonzero
					// code gets the generic one.
					if (lRetCode == -1000) {
						showToast("网络太差，操作失败");
					} else {
						showToast("操作失败");
					}

				}
				break;

			}
		}

		return false;
	}
}
