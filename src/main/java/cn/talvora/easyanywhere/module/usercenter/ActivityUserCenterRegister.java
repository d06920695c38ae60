/*
 * Runs a three-step phone registration: step 1 validates the number and asks the server for an SMS
 * code, step 2 submits that code, and step 3 submits a hash of the password and then logs in
 * automatically. Each request is tagged with a fresh timestamp in mTaskFlag, and handleMessage
 * drops any reply whose flag differs. It then dispatches on msg.what: 1014 is a register reply,
 * 1013 a login reply and 1026 an invite-code check. A server token taken from each "2000_" reply
 * is passed to the next step. A 120-second countdown decides whether step 1 sends a new code or
 * simply returns to the code screen.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.DesTool;
import cn.talvora.easyanywhere.common.utils.ImageTools;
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
public class ActivityUserCenterRegister extends ActivityBase {

	private static final String TAG = "ActivityUserCenterRegister";

	/**
	 * Indexed by the same step number as stepBox, so the two arrays must stay the same length and
	 * order.
	 */
	private final int[] stepTitle = { R.string.act_title_usercenter_register_step_1,
			R.string.act_title_usercenter_register_step_2, R.string.act_title_usercenter_register_step_3 };
	/**
	 * setStepView shows exactly one of these boxes and hides the rest.
	 */
	private final int[] stepBox = { R.id.act_usercenter_register_step_1, R.id.act_usercenter_register_step_2,
			R.id.act_usercenter_register_step_3 };
	/** 标题栏 */
	private TextView tv_title;
	/** 背景图 */
	private ImageView msgBg;

	/** 手机号码 */
	private EditText et_accounts;
	/** 验证码 */
	private EditText et_sncode;
	/** 密码 */
	private EditText et_password;
	/** 确认密码 */
	private EditText et_rePassword;
	/** 注册步骤 */
	private int mRegisterStep;
	/** 验证码时间控制器 */
	private MyCountDownTimer countDownTimer;
	/** 重发验证码 */
	private TextView tv_reget;
	/** 重发验证码,等待x秒 */
	private TextView tv_countdown;
	/**
	 * Static, so the flag is shared by every instance and survives the activity being recreated.
	 * It is false only while a countdown is running, and registerStep1 reads it to choose between
	 * sending a code and showing step 2 again.
	 */
	private static boolean isNeedGetSncode = true;
	/** 邀请按钮 */
	private TextView tv_invite;
	/** 验证码注册,连续时间(秒) */
	private final int intCountDownTimer = 120;
	/** 当前显示的步骤，返回时据此决定是否提示 */
	private int backCountStatus = 0;
	/** 任务编号 */
	private String mTaskFlag = "";
	/**
	 * Stays empty until the first "2000_" reply, then is replaced by each later success and sent
	 * with steps 2 and 3.
	 */
	private String token;
	/**
	 * Set only on the first send in registerStep1; a resend reuses the stored number.
	 */
	private String accounts;
	private String passwordMD5;
	/**
	 * Makes onResume fill in the saved phone number only once, so later resumes keep whatever the
	 * user typed.
	 */
	private boolean isResume = false;

	// 带入的邀请码
	private String inviteCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.act_usercenter_register);
		// The timer must exist before onDestroy calls stopCountDownTimer, and its field
		// initializer needs resources, so it is built after super.onCreate.
		countDownTimer = new MyCountDownTimer();
		initView();
		// Must run after initView, because it writes to tv_title and looks up the step boxes.
		setStepView(0);

		token = "";
		passwordMD5 = "";
		accounts = "";
		
		// When this extra is set, the invite-code dialog opens at once, before any step is used.
		if(getIntent().getBooleanExtra("isFromCover", false)){
			invite2();
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageTools.recycleImage(msgBg);
		// Cancelling stops onTick and onFinish from touching views after the activity is gone.
		stopCountDownTimer();
	}

	private void initView() {
		UmengStatTool.getInstance(this).doRegisterChannel("android app");
		UmengStatTool.getInstance(this).doRegisterOsType("android");
		try {
			UmengStatTool.getInstance(this).doRegisterVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUserCenterRegister.this.finish();
			}
		});
		tv_title = (TextView) findViewById(R.id.sys_header_middle_title);
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText("用户注册");
		msgBg = (ImageView) findViewById(R.id.msg_bg);
		// The decoded bitmap is released in onDestroy through ImageTools.recycleImage.
		Bitmap tmpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.msg_bg);
		msgBg.setImageBitmap(tmpBitmap);

		et_accounts = (EditText) findViewById(R.id.act_usercenter_register_et_accounts);
		et_sncode = (EditText) findViewById(R.id.act_usercenter_register_et_sncode);
		et_password = (EditText) findViewById(R.id.act_usercenter_register_et_pwd);
		et_rePassword = (EditText) findViewById(R.id.act_usercenter_register_et_repwd);

		tv_invite = (TextView) findViewById(R.id.act_usercenter_register_invite2);
		tv_invite.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		tv_countdown = (TextView) findViewById(R.id.act_usercenter_register_countDown);
		tv_reget = (TextView) findViewById(R.id.act_usercenter_register_btn_reget_sncode);

		MyOnClickListener myOnClickListener = new MyOnClickListener();
		((Button) findViewById(R.id.act_usercenter_register_btn_step_1)).setOnClickListener(myOnClickListener);
		((Button) findViewById(R.id.act_usercenter_register_btn_step_2)).setOnClickListener(myOnClickListener);
		((Button) findViewById(R.id.act_usercenter_register_btn_step_3)).setOnClickListener(myOnClickListener);

		tv_invite.setOnClickListener(myOnClickListener);

		tv_reget.setOnClickListener(myOnClickListener);
		tv_reget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// Resend stays disabled until MyCountDownTimer.onFinish enables it after a full countdown.
		tv_reget.setEnabled(false);
		tv_countdown.setVisibility(View.GONE);

	}

	/**
	 * A single listener shared by all step buttons and links, which routes each click by view id.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_usercenter_register_invite2:
				invite2();
				break;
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
				onKeyDownBack();
				break;
			default:
				break;
			}
		}
	}

	private void setStepView(int step) {
		for (int i = 0, len = stepBox.length; i < len; i++) {
			((LinearLayout) findViewById(stepBox[i])).setVisibility(i == step ? View.VISIBLE : View.GONE);
		}
		// Throws ArrayIndexOutOfBoundsException for any step outside 0 to 2.
		tv_title.setText(stepTitle[step]);
		// Storing the step lets the back handler ask for confirmation once the user has passed
		// step 0.
		backCountStatus = step;
	}

	private void startCountDownTimer() {
		// Cleared before the timer starts, so a repeat step-1 click during the countdown goes to
		// step 2 and does not send another code.
		isNeedGetSncode = false;
		tv_reget.setEnabled(false);
		tv_countdown.setVisibility(View.VISIBLE);
		countDownTimer.start();
	}
	/**
	 * Only resets the flag and cancels the timer; it leaves the resend link and the countdown text
	 * as they are.
	 */
	private void stopCountDownTimer() {
		isNeedGetSncode = true;
		countDownTimer.cancel();
	}
	/**
	 * 计时器
	 * 
	 * 
	 */
	private class MyCountDownTimer extends CountDownTimer {
		/**
		 * The template must contain the literal "{countDownInterval}", which onTick replaces.
		 */
		private String countText = getString(R.string.act_usercenter_register_step_2_countDown_time);

		public MyCountDownTimer() {
			// 120 seconds in total, ticking once per second.
			super(intCountDownTimer * 1000, 1000);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, so 119500 ms left shows as 119.
			tv_countdown.setText(countText.replace("{countDownInterval}", millisUntilFinished / 1000 + ""));
		}

		@Override
		public void onFinish() {
			isNeedGetSncode = true;
			tv_countdown.setVisibility(View.GONE);
			tv_reget.setEnabled(true);
		}
	}

	/**
	 * 邀请码输入对话框
	 */
	private void invite2() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入您获得的邀请码");
		final EditText input = new EditText(this);
		builder.setView(input);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Kept in a field and sent with every later doRegister call, even if the server
				// rejects it.
				inviteCode = input.getText().toString().trim();
				if ("".equals(inviteCode)) {
					showToast("邀请码不能为空");
					return;
				}
				// A new flag makes handleMessage ignore replies to any earlier request.
				mTaskFlag = String.valueOf(System.currentTimeMillis());
				showLoadingDialog("请稍等...");
				// The reply comes back as message 1026 in handleMessage.
				NetManager.doGetInviteCode(mTaskFlag, inviteCode);
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * 注册第一步提交点击
	 */
	private void registerStep1(boolean isReSncode) {
		// While a countdown runs this branch is skipped and the user is sent back to the code
		// screen instead.
		if (isNeedGetSncode) {
			if (isReSncode) {// 点击重发
				// A resend cancels the current countdown and reuses the number saved by the first
				// send.
				stopCountDownTimer();
			} else {
				accounts = validPhoneNumberIsMobile(et_accounts.getText().toString().trim());
				if (StringUtils.isEmpty(accounts)) {
					showToast(R.string.act_usercenter_register_accounts_input);
					return;
				}
			}
			mTaskFlag = String.valueOf(System.currentTimeMillis());
			mRegisterStep = 1;

			showLoadingDialog("请稍等...");
			// Step 1 sends no password or code. In place of the token it sends the phone number
			// encrypted by DesTool, because no token exists yet.
			NetManager.doRegister(mTaskFlag, accounts, "", mRegisterStep, "", inviteCode, "", "", "",
					DesTool.encrypt("register.example", accounts));
		} else {// 验证码未超时
			// The flag is false here, so the code already sent is still valid and no new request
			// is made.
			setStepView(1);
			showToast("验证码的有效期为2分钟”");
		}
	}

	/**
	 * 重发验证码
	 */
	private void reGetSncode() {
		registerStep1(true);
	}

	/**
	 * 注册第二步提交点击
	 */
	private void registerStep2() {
		String sncode = et_sncode.getText().toString().trim();
		if ("".equals(sncode)) {
			showToast(R.string.act_usercenter_register_sncode_input);
			return;
		}
		mRegisterStep = 2;
		showLoadingDialog("请稍等...");
		mTaskFlag = String.valueOf(System.currentTimeMillis());
		// The code is sent with the token returned by the step 1 reply.
		NetManager.doRegister(mTaskFlag, accounts, "", mRegisterStep, sncode, inviteCode, "", "", "", token);
	}

	/**
	 * 注册第三步提交点击
	 */
	private void registerStep3() {
		String password = et_password.getText().toString();
		String repwd = et_rePassword.getText().toString();
		// Only a minimum of six characters is enforced; there is no upper limit or character rule.
		if (password.equals("") || password.length() < 6) {
			showToast(R.string.act_usercenter_register_password_input);
			return;
		}
		if (!password.equals(repwd)) {
			showToast(R.string.act_usercenter_register_password_equals);
			return;
		}
		// Only the MD5 hex is kept and sent. It is later used for autoLogin and stored by
		// saveUserInfo.
		passwordMD5 = StringUtils.md5(password.getBytes());

		// 版本信息,操作系统,渠道信息
		String versions = ApplicationTalvoRa.getInstance().getAppInfo().versionName;// 版本信息
		String mobilesystem = Build.VERSION.RELEASE;// 操作系统
		// Both channel names are prefixed and then joined as "U<umeng>:C<cnzz>" in the request
		// below.
		String umengChannel = "U" + getResources().getString(R.string.channel_UMENG_name);
		String cnzzChannel = "C" + getResources().getString(R.string.channel_CNZZ_name);
		Log.i(TAG, "versions=" + versions + "===========mobilesystem=" + mobilesystem + "============ditch=" + umengChannel + "====" + cnzzChannel);

		mRegisterStep = 3;

		showLoadingDialog("请稍等...");
		mTaskFlag = String.valueOf(System.currentTimeMillis());
		NetManager.doRegister(mTaskFlag, accounts, passwordMD5, mRegisterStep, "", inviteCode, versions, mobilesystem, umengChannel + ":" + cnzzChannel,
				token);
	}

	/**
	 * 判断手机号码是否合法
	 * 
	 * @param mobiles
	 * @return 合法时返回处理后的号码，否则返回 null
	 */
	private String validPhoneNumberIsMobile(String mobiles) {
		// Strips all non-digits, drops one leading 0, cuts the result to 11 digits and checks the
		// pattern. For example, "013800138000" becomes "13800138000" and passes. "+86
		// 138-0013-8000" becomes "8613800138000", is cut to "86138001380" and fails, so null is
		// returned.
		String phoneNum = null;
		if (mobiles != null && !"".equals(mobiles) && mobiles.length() >= 11) {
			/* 消除所有非数字字符 */
			String regEx = "[\\D]+";
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(mobiles);
			String trimedStr = matcher.replaceAll("");/* 最终准备剩下的是手机号或者是0开头的应该去掉 */

			if (trimedStr.startsWith("0")) {
				trimedStr = trimedStr.substring(1);
			}
			if (trimedStr.length() > 11) {
				trimedStr = trimedStr.substring(0, 11);
			}
			// Accepts exactly 11 digits that start with 1 followed by 3, 4, 5 or 8.
			boolean isMobile = trimedStr.matches("^1[3458]\\d{9}$");
			if (isMobile) {
				phoneNum = trimedStr;
			}
		}
		return phoneNum;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A user who is already logged in cannot register, so the screen closes as soon as it
		// becomes visible.
		if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
			showToast(R.string.act_usercenter_is_login);
			super.finish();
		}
		else if (!isResume) {
			et_accounts.setText(ApplicationTalvoRa.getInstance().getUserPhoneNum());
			isResume = true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyDownBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void onKeyDownBack() {
		// Past step 0 the user must confirm before leaving; on step 0 the activity just finishes.
		if (backCountStatus > 0) {
			new AlertDialog.Builder(this).setTitle(R.string.sys_dialog_title_prompt).setMessage(R.string.act_usercenter_register_exit)
					.setNegativeButton(R.string.sys_common_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).setNeutralButton(R.string.sys_common_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Swallowing back and home means the dialog can only be closed with
							// one of its two buttons.
							if (keyCode == KeyEvent.KEYCODE_BACK | keyCode == KeyEvent.KEYCODE_HOME) {
								return true; /* 拦截事件 */
							}
							return false;
						}
					}).show();
		} else {
			super.finish();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		LogControl.i(TAG, "收到消息了：msg = " + msg.what);
		Bundle bundle = msg.getData();
		LogControl.i(TAG, "mTaskFlag = " + mTaskFlag + ", lBundle.getString(KEY_TASK_FLAG) = " + bundle.getString("taskFlag"));
		// Replies from superseded or foreign requests are dropped; only the request started last
		// is handled.
		if (!mTaskFlag.equals(bundle.getString("taskFlag"))) {
			return false;
		}
		int lRetCode;
		String lMessage;
		int invitecode;
		lRetCode = bundle.getInt("returnCode", -1);
		lMessage = bundle.getString("msg");
		// The server sends this as a long, and it is narrowed to an int for the switch below.
		invitecode = (int) bundle.getLong("invitecode");

		UserItem ui = null;
		switch (msg.what) {
		case 1014:
			dismissLoadingDialog();
			if (lRetCode == 0) {
				// A "2000_" prefix means success, and what follows it is the new token. Which
				// screen comes next depends on mRegisterStep, the step that was sent.
				if (lMessage.startsWith("2000_")) {
					switch (mRegisterStep) {
					case 1:
						setStepView(1);
						startCountDownTimer();
						token = lMessage.replace("2000_", "");
						break;
					case 2:
						// backCountStatus is 1 here, so this shows the password box, index 2.
						setStepView(backCountStatus + 1);
						stopCountDownTimer();
						token = lMessage.replace("2000_", "");
						break;
					case 3:
						//自动登录
						autoLogin();
						backCountStatus = 0;
						token = lMessage.replace("2000_", "");
						// Runs after the token is updated, so the token from the step 3 reply is
						// the one stored.
						saveUserInfo();
						showToast(R.string.act_usercenter_register_success);
						
						//注册成功统计
						UmengStatTool.getInstance(this).doRegisterChannel("android app");
						UmengStatTool.getInstance(this).doRegisterOsType("android");
						try {
							UmengStatTool.getInstance(this).doRegisterVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
					}
					break;
				}
				// Any other reply is read as a numeric code; an empty message counts as 0.
				int msgCode = 0;
				if (!StringUtils.isEmpty(lMessage)) {
					msgCode = Integer.valueOf(lMessage);
				}
				switch (msgCode) {
				case 0:
					LogControl.e(TAG, "lRetCode:" + lRetCode + " tocken参数错误");
					break;
				case 3:
					LogControl.e(TAG, "lRetCode:" + lRetCode + "  token错误");
					break;
				case 4:
					LogControl.e(TAG, "lRetCode:" + lRetCode + "  token过期");
					break;
				case 6:
					showToast("您今天超过了接收短信的条数，请明天再注册");
					break;
				case 7:
					showToast(R.string.act_usercenter_register_sncode_failed);
					break;
				case 1000:
					// Moves to the code screen and starts the countdown like a step 1 success, but
					// keeps the old token.
					setStepView(1);
					startCountDownTimer();
					break;
				case 1053:
					showToast("对不起，该号码已经注册了");
					// The number is already registered, so the screen closes.
					finish();
					break;
				default:
					showToast(R.string.act_usercenter_register_accounts_failed);
					break;
				}
			} else {
				// -1000 is the return code shown as a network failure; any other non-zero code
				// gets a generic message.
				if (lRetCode == -1000) {
					showToast("网络太差，操作失败");
				} else {
					showToast("操作失败");
				}
			}
			break;
		case 1013:
			if (lRetCode == 0) {
				ui = (UserItem) bundle.getSerializable("item");
				// Login counts as successful only when the item's message starts with "2000".
				if (ui != null && ui.getMsg().startsWith("20" + "00")) {
					// 自动登录成功，保存用户信息
					saveUserInfo(ui);
					showToast(R.string.act_prompt_usercenter_login_success);
					ApplicationTalvoRa.getInstance().setShowInviteView(false);
					finish();
				}
			}
			break;
		case 1026:// 查询是否是可用的邀请码
			dismissLoadingDialog();
			if (lRetCode == 0) {
				// Here the message "1000" means the invite code was rejected.
				if (!StringUtils.isEmpty(lMessage) && lMessage.equals("1000")) {
					showToast(R.string.act_usercenter_register_invite_error);
					break;
				}
				// 0 hides the invite box and shows the success view, 1 reports the code as already
				// used, and any other value does nothing.
				switch (invitecode) {
				case 0:
					showToast(R.string.act_usercenter_register_invite_success);
					findViewById(R.id.act_usercenter_register_succeed).setVisibility(View.VISIBLE);
					findViewById(R.id.act_usercenter_register_invitebox).setVisibility(View.GONE);
					break;
				case 1:
					showToast(R.string.act_usercenter_register_invite_used);
					break;
				}
			} else {
				if (lRetCode == -1000) {
					showToast("网络太差，操作失败");
				} else {
					showToast("操作失败");
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	private void autoLogin() {
		mTaskFlag = String.valueOf(System.currentTimeMillis());
		// Logs in with the number and hash from registration; the result arrives as message 1013.
		NetManager.doLogin(mTaskFlag, accounts, passwordMD5);
	}

	/**
	 * Stores only what is known locally; saveUserInfo(UserItem) later replaces it with the
	 * server's copy after login.
	 */
	private void saveUserInfo() {
		ApplicationTalvoRa.getInstance().setUserPhoneNum(accounts);
		ApplicationTalvoRa.getInstance().setUserPassword(passwordMD5);
		ApplicationTalvoRa.getInstance().setUserToken(token);
	}

	private void saveUserInfo(UserItem ui) {
		ApplicationTalvoRa.getInstance().setUserPhoneNum(ui.getMobile());
		// The server item carries no password, so the locally computed hash is stored again.
		ApplicationTalvoRa.getInstance().setUserPassword(passwordMD5);
		ApplicationTalvoRa.getInstance().setUserToken(ui.getToken());
		ApplicationTalvoRa.getInstance().setUserGrade(ui.getUsergrade());
		ApplicationTalvoRa.getInstance().setUserExpiredate(ui.getExpiredate());
		ApplicationTalvoRa.getInstance().setUserId(ui.getId());
		ApplicationTalvoRa.getInstance().setUserName(ui.getUserName());
		ApplicationTalvoRa.getInstance().setLoginDate();
		LogControl.i(TAG, "username=" + ui);
	}

}
