/*
 * Runs the launch screen: it starts push when online, shows a background, starts location and
 * fires a batch of network requests, some only under conditions. Login score is fetched only for a
 * logged-in user with no score data, and user messages for any logged-in user. The user count is
 * fetched only while the guide is pending, and the node list only when the local table is empty.
 * After a 3 second delay in onResume, a push intent, a URI with query parameters or a plain launch
 * each lead to a detail screen or to go(), which picks guide, city selection or the main screen.
 */
package cn.talvora.easyanywhere;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.NetTool;
import cn.talvora.easyanywhere.common.utils.SHACoder;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.db.DBNode;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.discount.ActivityCouponDetail;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.module.more.ActivityMoreCity;
import cn.talvora.easyanywhere.module.recommend.ActivityRecommendDetail;
import cn.talvora.easyanywhere.service.NetManager;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.baidu.push.Utils;

import java.util.Random;

/**
 * "移折通"应用的初始化Activity
 */
public class ActivityInit extends Activity {

	// 按下返回键后不再跳转
	private boolean isBackPressed = false;

	/**
	 * Kept as a field so onDestroy can recycle the bitmap set on it here.
	 */
	private ImageView initBg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_init);

		System.out.println("打包渠道：" + getString(R.string.channel_UMENG_name));
		System.out.println("服务器：http://api.example:40002/json/");
		// 如果有网的话，启动百度推送服务
		if (NetTool.isNetConnected()) {
			System.out.println("有网络 -> 启动百度推送服务");
			// 启动百度云推送服务（以 api_key 方式登录）
			PushManager.startWork(this.getApplicationContext(), 0, Utils.getMetaValue(this, "api_key"));
			// 打开Log
			PushSettings.enableDebugMode(this, true);
		} else {
			System.out.println("无网络 -> 不启动百度推送服务");
		}

		initBg = (ImageView) findViewById(R.id.init_bg);
		initBg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.act_init_bg));

		// 开始定位
		LogControl.i("talvora", "定位开始 ->");
		// Location starts here, before any routing, on the client the application holds.
		ApplicationTalvoRa.getInstance().getLocationClient().start();

		// 有登录帐号，而且没有登录积分数据，则获取登录积分列表
		if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0 && ApplicationTalvoRa.getInstance().getLoginScoreItem() == null) {
			// The request is signed over a millisecond timestamp and a random salt from 0 to 99,
			// and both are sent with the signature.
			String timeStamp = System.currentTimeMillis() + "";
			String salt = new Random().nextInt(100) + "";
			String signature = SHACoder.signature("CLIENT_SHA_KEY_PLACEHOLDER", timeStamp, salt);
			NetManager.doGetLoginScore(timeStamp, salt, signature, 20);
		}

		// 获取APP使用者人数
		if (ApplicationTalvoRa.getInstance().isShowGuideView()) {
			// Only fetched while the guide is pending; the guide screen shows this count in its
			// welcome line.
			NetManager.doGetAppUserCount();
		}

		// 获取城市（省/市）列表（所有）
		NetManager.doGetAreaList(-1L);

		// 获取热门标签信息
		NetManager.doGetHotTagInfo();

		// 更新APP提示
		NetManager.doUpdateApp("");

		// 从本地获取公交路线信息表中的记录条数
		if (new DBNode(this).getCount() == 0) {
			// 本地没有记录时，调用方法获取数据
			NetManager.doGetNodeList();
		}

		// 获取欢迎图片信息
		NetManager.doGetWelcomeInfo(new Handler());

		// 获取用户消息列表
		if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
			NetManager.doGetUserMessageList("");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// After a 3 second delay, this routes to the next screen unless back was pressed. It is
		// posted on every resume, and finish follows any route taken, so only the first to fire routes.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// isFinishing also guards against a route when the screen is already closing.
				if (!isBackPressed && !isFinishing()) {
					try {
						Intent intent = getIntent();
						if (intent != null) {
							System.out.println(intent.getIntExtra("pushtype", 0));
							System.out.println(intent.getIntExtra("pushid", 0));
							// The push route needs both extras nonzero; if either is missing or 0,
							// the intent's data URI is checked instead.
							if (intent.getIntExtra("pushtype", 0) == 0 || intent.getIntExtra("pushid", 0) == 0) {// 不是百度云推送
								System.out.println("不是百度云推送");
								Uri uri = intent.getData();
								System.out.println("uri = " + uri);
								if (uri != null) {// 微信推广
									System.out.println("微信推广进入软件~~");
									String pushType = uri.getQueryParameter("pushtype");// 类型
									String pushId = uri.getQueryParameter("pushid");// ID
									System.out.println("pushtype = " + pushType + ", pushid = " + pushId);
									// A missing or non-numeric query parameter makes parseInt or
									// parseLong throw, and the catch below falls back to go().
									int type = Integer.parseInt(pushType);
									long id = Long.parseLong(pushId);
									pushIntent(type, id);
								} else {// 正常启动
									go();
								}
							} else {// 百度云推送
								System.out.println("百度云推送");
								// The int push id widens to the long parameter of pushIntent.
								pushIntent(intent.getIntExtra("pushtype", 0), intent.getIntExtra("pushid", 0));
							}
						} else {
							go();
						}
					} catch (Exception e) {
						System.out.println("微信推广进入软件~~ 出错了~~~");
						e.printStackTrace();
						go();
					}
					// Reached after every route, including the fallback in the catch.
					finish();
				}
			}
		}, 3000);
	}

	/**
	 * Type 1 opens coupon detail with item type 4, type 2 opens merchant detail with item type 3,
	 * and type 3 opens recommend detail with a topicId; all three set isNeedBackToMain, and any
	 * other type goes through go().
	 */
	private void pushIntent(int pushType, long pushID) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		switch (pushType) {
			case 1:
				bundle.putInt("cn.talvora.easyanywhere.model_item_type", 4);
				bundle.putLong("cn.talvora.easyanywhere.model_item_id", pushID);
				// 设置该Activity是一个临时页面
				bundle.putBoolean("isNeedBackToMain", true);
				intent.setClass(ActivityInit.this, ActivityCouponDetail.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 2:
				bundle.putInt("cn.talvora.easyanywhere.model_item_type", 3);
				bundle.putLong("cn.talvora.easyanywhere.model_item_id", pushID);
				bundle.putBoolean("isNeedBackToMain", true);
				intent.setClass(ActivityInit.this, ActivityMerchantDetail.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case 3:
				bundle.putLong("topicId", pushID);
				bundle.putBoolean("isNeedBackToMain", true);
				intent.setClass(ActivityInit.this, ActivityRecommendDetail.class);
				// Only this branch adds FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			default:
				go();
				break;
		}
	}

	/**
	 * The guide flag is checked first, so a pending guide wins even with a saved city; the guide
	 * itself then checks the area id, while this method checks the area name.
	 */
	private void go() {
		System.out.println("正常进入软件~~");
		// 如果没有设定默认城市则跳转到 城市选择页面
		if (ApplicationTalvoRa.getInstance().isShowGuideView()) {
			startActivity(new Intent(this, ActivityGuide.class));
		} else {
			if (StringUtils.isEmpty(ApplicationTalvoRa.getInstance().getSettingAreaName())) {
				Intent intent = new Intent(this, ActivityMoreCity.class);
				intent.putExtra("class_name", ActivityInit.class.getSimpleName());
				startActivity(intent);
			} else {
				// 软件进入 --> 首页
				startActivity(new Intent(this, ActivityMain.class));
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ImageTools.recycleImage(initBg);
	}

	@Override
	public void onBackPressed() {
		// super finishes the screen, and the flag stops the delayed route from starting a new
		// screen after it.
		super.onBackPressed();
		isBackPressed = true;
	}

}
