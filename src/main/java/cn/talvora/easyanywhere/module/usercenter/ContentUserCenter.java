/*
 * Builds the side-menu user panel: nickname, masked phone, grade, score, head image and unread
 * message badge. The collect, coupon, settings and message entries check login at click time and
 * otherwise open the login screen. onResume drives the refresh: it starts a repeating 30-minute
 * message pull, recomputes login state and redraws the user data. If the static isRefreshFromNet
 * flag was raised, for example by the upgrade screen, it also logs in again. Replies reach
 * mHandler through the broadcast helper; request replies are matched against mTaskFlag, which each
 * new request overwrites.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.TalvoRaContants;
import cn.talvora.easyanywhere.common.utils.DateUtil;
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.db.DBUserMessage;
import cn.talvora.easyanywhere.model.UserItem;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.BroadcastTalvoRa;
import cn.talvora.easyanywhere.module.more.ContentMore;
import cn.talvora.easyanywhere.module.msg.ActivityMsg;
import cn.talvora.easyanywhere.service.NetManager;

import java.io.File;

/**
 * 用户中心
 */
public class ContentUserCenter extends Fragment implements TalvoRaContants {

	private static final String TAG = "ContentUserCenter";
	
	/**游客*/
	public static final int FLAGE_USER_NOT_LOGIN = 0;
	/**普通用户*/
	public static final int FLAGE_USER_COMMON_GRADE = 1;
	/**包月会员*/
	public static final int FLAGE_USER_MONTH_GRADE = 2;
	/**高级会员*/
	public static final int FLAGE_USER_ADVANCED_GRADE = 3;
	
	/**日期格式*/
	private static final String TIME_FORMAT = "yyyy-MM-dd";
	
	/** 用户中心主界面*/
	private View viewUserCenter;
	
	/** 标记任务Id*/
	private String mTaskFlag = "";

	/** 是否处于登录状态*/
	private boolean isLogin = false;
	
	/** 是否活动状态*/
	private boolean isRunning;

	/** 是否需要从服务器重新获取用户信息*/
	public static boolean isRefreshFromNet = false;

	/** EasyTom接收广播*/
	BroadcastTalvoRa broadcast = null;

	/** 用户昵称*/
	private TextView nicknameTv;
	/** 用户会员等级*/
	private TextView userGradeTv;
	/** 用户积分*/
	private TextView scoreTv;
	/** 用户手机号*/
	private TextView phoneTv;
	/** 用户头像*/
	private ImageView headImage;
	/** 登录/消息*/
	private TextView rightTextView;
	/** 未读消息数量*/
	private TextView messageNumTv;
	
	/** 用户积分*/
	private int userScore = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here and unregistered in onDestroy, tying reply delivery to mHandler to the
		// fragment's lifetime.
		broadcast = new BroadcastTalvoRa(getActivity(), mHandler);
		broadcast.register();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		broadcast.unRegister();
		ImageTools.recycleImage(headImage);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isRunning = true;
		
		// 启动定时器，拉取消息
		if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0){
			NetManager.doGetUserMessageList("");
		}
		// Restarts the pull chain, which stops itself after onPause.
		getUserMessage();
		
		isLogin = (ApplicationTalvoRa.getInstance().getLoginUserId() <= 0) ? false : true;
		refreshUserInfo();
		if(isRefreshFromNet && isLogin){
			isRefreshFromNet = false;
			// Replaces the flag that refreshUserInfo just set for the score request. The login
			// reply is then accepted, and handling it calls refreshUserInfo again, which
			// re-requests the score.
			mTaskFlag = String.valueOf(System.currentTimeMillis());
			NetManager.doLogin(mTaskFlag, ApplicationTalvoRa.getInstance().getUserPhoneNum(),
					ApplicationTalvoRa.getInstance().getUserPassword());
		}
		ApplicationTalvoRa.getInstance().getData().setRecommend(false);
		// The cached head image file is used only when logged in; the file existing is not enough
		// on its own.
		if(isLogin && new File(SDTool.getInstance().getHeadImage()).exists()){
			headImage.setImageBitmap(BitmapFactory.decodeFile(SDTool.getInstance().getHeadImage()));
		}else{
			headImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.usercenter_icon_img));
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewUserCenter = LayoutInflater.from(getActivity()).inflate(R.layout.sliding_menu_usercenter, null);
		viewUserCenter.findViewById(R.id.sys_header_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMain.mSlidingMenu.toggle(false);
			}
		});
		
		nicknameTv = (TextView)viewUserCenter.findViewById(R.id.user_nickname);
		phoneTv    = (TextView)viewUserCenter.findViewById(R.id.user_phone);
		scoreTv    = (TextView)viewUserCenter.findViewById(R.id.user_score);
		userGradeTv = (TextView)viewUserCenter.findViewById(R.id.user_grade);
		TextView tmpTextView = (TextView) viewUserCenter.findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("设置");
		headImage = (ImageView)viewUserCenter.findViewById(R.id.user_head_image);
		rightTextView = (TextView)viewUserCenter.findViewById(R.id.sys_header_right_tv);
		rightTextView.setVisibility(View.VISIBLE);
		messageNumTv=(TextView)viewUserCenter.findViewById(R.id.sys_header_right_message_num);
		// The header's right text acts as the message entry when logged in and the login entry
		// otherwise; refreshUserInfo resets it on each resume.
		if(ApplicationTalvoRa.getInstance().getLoginUserId() > 0){
			rightTextView.setText(getResources().getString(R.string.leftview_msg));
			showUnReadMessageNum();
		}else{
			rightTextView.setText(getResources().getString(R.string.usercenter_login));
		}
		rightTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Login is checked at click time rather than read from isLogin, so a login or
				// logout after the view was built is respected.
				if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0 )
				{
					startActivity(new Intent(ContentUserCenter.this.getActivity(), ActivityMsg.class));
				}
				else
				{
					Toast.makeText(getActivity(), "你还未登录，请先登录！", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ContentUserCenter.this.getActivity(), ActivityUserCenterLogin.class));
					getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
				}
				
			}
		});
		/** < 我的收藏 */
		viewUserCenter.findViewById(R.id.collect_merchant_imgs).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0 )
				{
					startActivity(new Intent(ContentUserCenter.this.getActivity(), ActivityUserCenterCollectMerchant.class));
			
				}
				else
				{
					Toast.makeText(getActivity(), "你还未登录，请先登录！", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ContentUserCenter.this.getActivity(), ActivityUserCenterLogin.class));
					getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
				}

			}
		});
		
		viewUserCenter.findViewById(R.id.coupon_collect_imgs).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0 )
				{
					startActivity(new Intent(ContentUserCenter.this.getActivity(), ActivityUserCenterCouponList.class));
					
					
				}
				else
				{
					Toast.makeText(getActivity(), "你还未登录，请先登录！", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ContentUserCenter.this.getActivity(), ActivityUserCenterLogin.class));
					getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
				}
				
				
			}
		});
		
		/**会员升级*/
		viewUserCenter.findViewById(R.id.vip_upgrade_imgs).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/**转入更多页面*/
				startActivity(new Intent(ContentUserCenter.this.getActivity(), ContentMore.class));
			}
		});
		viewUserCenter.findViewById(R.id.user_setting_imgs).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0 )
				{
					startActivity(new Intent(ContentUserCenter.this.getActivity(), ActivityUserCenterSetting.class));
				}
				else
				{
					Toast.makeText(getActivity(), "你还未登录，请先登录！", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ContentUserCenter.this.getActivity(), ActivityUserCenterLogin.class));
					getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
				}
			}
		});
		
		
		return viewUserCenter;
	}

	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			try {
				LogControl.i(TAG, "收到消息了：msg = " + msg.what);
				Bundle bundle = msg.getData();
				int retCode = bundle.getInt("returnCode", -1);
				// 头像获取成功
				if(msg.what == 1038 && retCode == 0 && headImage != null){
					if(!isLogin || !new File(SDTool.getInstance().getHeadImage()).exists()){
						headImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.usercenter_icon_img));
						return true;
					}
					headImage.setImageBitmap(BitmapFactory.decodeFile(SDTool.getInstance().getHeadImage()));
					return true;
				}
				
				// 未读消息更新
				if(msg.what == 1030){
					// After refreshing the badge, control goes on to the task-flag check below.
					showUnReadMessageNum();
				}
				
				// Drops replies from older or unrelated requests; a bundle without taskFlag yields
				// null, which never equals mTaskFlag.
				if(!mTaskFlag.equals(bundle.getString("taskFlag"))){
					return false;
				}
					
				switch (msg.what) {
				case 1013:
					// Handles a reply carrying a UserItem. Only a msg starting with 2000 is
					// accepted; the stored token, grade, expiry, user and account ids and login
					// date are then replaced and the panel is redrawn.
					if (retCode == 0) {
						UserItem user = (UserItem) bundle.getSerializable("item");
						if (user != null) {
							if(user.getMsg().startsWith("2000")){
								ApplicationTalvoRa.getInstance().setUserToken(user
										.getToken());
								ApplicationTalvoRa.getInstance().setUserGrade(user.getUsergrade());
								ApplicationTalvoRa.getInstance().setUserExpiredate(user.getExpiredate());
								ApplicationTalvoRa.getInstance().setUserId(user.getId());
								// the main account may have been switched (ActivitySwitchAccount reads it)
								ApplicationTalvoRa.getInstance().setUserAccountId(user.getAccountId());
								ApplicationTalvoRa.getInstance().setLoginDate();
								refreshUserInfo();
							}else{
								LogControl.e("talvora", "用户可能进行了支付操作，但是重新刷新用户信息出错");
							}
						}
					}else{
						LogControl.e("talvora", "用户可能进行了支付操作，但是重新刷新用户信息出错");
					}
					break;
					
				case 1043:{
					// The reply is ignored if the user logged out after the request was made.
					if(ApplicationTalvoRa.getInstance().getLoginUserId() > 0){// 用户登录
						if(retCode == 0){
							// The score comes as a decimal string and is truncated, e.g. "12.7"
							// becomes 12. A missing or non-numeric value throws; the catch below
							// swallows it, leaving the score view unchanged.
							userScore = (int)Float.parseFloat(bundle.getString("msg"));
							scoreTv.setVisibility(View.VISIBLE);
							scoreTv.setText("积分：" + userScore);
						}else{
							userScore = 0;
							scoreTv.setVisibility(View.GONE);
						}
					}
				}break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	});

	/**
	 * 刷新用户信息
	 */
	private void refreshUserInfo() {
		int grade = ApplicationTalvoRa.getInstance().getUserGrade();
		LogControl.i(TAG, "usergrade = " + grade);
		// Grade 0 means logged out, so the panel shows only the login prompt and the default head
		// image.
		if(grade == FLAGE_USER_NOT_LOGIN){
			nicknameTv.setVisibility(View.GONE);
			phoneTv.setVisibility(View.GONE);
			scoreTv.setVisibility(View.GONE);
			userGradeTv.setText("您还未登录,请先登录.");
			headImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.usercenter_icon_img));
			rightTextView.setText(getResources().getString(R.string.usercenter_login));
			messageNumTv.setVisibility(View.GONE);
		}else{
			showUnReadMessageNum();
			rightTextView.setText(getResources().getString(R.string.leftview_msg));
			nicknameTv.setVisibility(View.VISIBLE);
			phoneTv.setVisibility(View.VISIBLE);
			nicknameTv.setText(ApplicationTalvoRa.getInstance().getUserName());
			String phoneNumber = ApplicationTalvoRa.getInstance().getUserPhoneNum();
			// Numbers of 11 or more characters keep the first 3 and last 4 characters, e.g.
			// 12345678901 becomes 123****8901; shorter ones are shown whole.
			if(phoneNumber.length() >= 11){
				phoneTv.setText(new StringBuilder(phoneNumber.substring(0,
						3)).append("****").append(phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length())).toString());
			}else{
				phoneTv.setText(phoneNumber);
			}
			// 获取用户积分
			mTaskFlag = String.valueOf(System.currentTimeMillis());// 使用时间戳作为任务标记
			NetManager.doGetUserScore(mTaskFlag, ApplicationTalvoRa.getInstance().getLoginUserId());
			
			// Grades other than 1, 2 or 3 leave userGradeTv showing its previous text.
			switch (grade) {
			case FLAGE_USER_COMMON_GRADE:
				userGradeTv.setText("普通用户");
				break;
				
			case FLAGE_USER_MONTH_GRADE:
				userGradeTv.setText("VIP 包月用户");
				break;
				
			case FLAGE_USER_ADVANCED_GRADE:
				long vipTime = ApplicationTalvoRa.getInstance().getUserExpiredate();
				LogControl.i(TAG, "vipTime = " + vipTime);
				// Expiry is compared in epoch milliseconds; a past expiry shows the common-user
				// label while the stored grade stays 3.
				if(vipTime < System.currentTimeMillis()){
					userGradeTv.setText("普通用户");
				}else{
					userGradeTv.setText("VIP 高级用户"+" 到期时间:"+DateUtil.getTimeFormat(vipTime, TIME_FORMAT));
				}
				break;
			}
			if(isLogin && new File(SDTool.getInstance().getHeadImage()).exists()){
				headImage.setImageBitmap(BitmapFactory.decodeFile(SDTool.getInstance().getHeadImage()));
			}else{
				headImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.usercenter_icon_img));
			}
		}
	}
	
	/** 显示未读消息数量*/
	private void showUnReadMessageNum(){
		try
		{
			if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0 )
			{
				// A new database helper is created on each call, using the application's base
				// context.
				DBUserMessage dbUserMessage = new DBUserMessage(ApplicationTalvoRa.getInstance().getBaseContext());

				int unReadNum = dbUserMessage.getUnReadMsg(ApplicationTalvoRa.getInstance().getLoginUserId());

				LogControl.i(TAG, "获取未读消息成功,数量  = " + unReadNum);
				// A count of zero or less hides the badge.
				if (unReadNum > 0)
				{
					messageNumTv.setVisibility(View.VISIBLE);
					messageNumTv.setText(unReadNum+"");
				}
				else
				{
					messageNumTv.setVisibility(View.GONE);
				}
			}
			else
			{
				messageNumTv.setVisibility(View.GONE);
			}
			
		}catch(Exception e)
		{			
			// Failures are only logged and leave the badge as it was.
			LogControl.i(TAG, "显示未读消息异常:"+e.getMessage());
		}
	}

	/**
	 *  拉取服务器的消息和通知栏的消息
	 */
	private void getUserMessage() {
		// Removing the pending post first keeps a single chain alive even when onResume runs again
		// before the timer fires.
		mTimerHandle.removeCallbacks(mTimerRunnable);
		// 1*60*30*1000 = 1,800,000 ms, which is 30 minutes.
		mTimerHandle.postDelayed(mTimerRunnable, 1*60*30* 1000);// 30分钟
	}

	private Handler mTimerHandle = new Handler();
	private Runnable mTimerRunnable = new Runnable() {

		@Override
		public void run() {
			LogControl.i(TAG, "拉取消息定时器启动 ");
			// After onPause the runnable returns without re-posting, ending the chain until the
			// next onResume.
			if (!isRunning) {
				return;
			}
			if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
				NetManager.doGetUserMessageList("");
				LogControl.i(TAG, "从服务器拉取消息");
			}
			// Re-arms the timer, so pulls repeat every 30 minutes while the fragment is resumed.
			getUserMessage();
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Only flags the timer chain; it does not remove the pending runnable.
		isRunning = false;
	}
}
