/*
 * Acts as the process-wide holder for app state: on start it sets up logging, the network response
 * listener, a one-shot location client, the map manager and start-up analytics, and publishes
 * itself through a static instance. Most other methods read and write user, session and setting
 * values through AppShareData, keeping some in fields that reload from preferences while empty or
 * zero. Daily login-score data and first-login dates are stored per user id under "year-month-day"
 * strings with no zero padding. Open activities are tracked so release() can finish them, release
 * shared data and end the process.
 */
package cn.talvora.easyanywhere;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.Toast;

import cn.talvora.easyanywhere.common.TalvoRaContants;
import cn.talvora.easyanywhere.common.utils.AppShareData;
import cn.talvora.easyanywhere.common.utils.FileUtils;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.NetTool;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.listeners.TalvoRaNetResponseListener;
import cn.talvora.easyanywhere.model.LoginScoreItem;
import cn.talvora.easyanywhere.model.VersionItem;
import cn.talvora.easyanywhere.module.Data;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.service.NetManager;
import cn.talvora.easyanywhere.service.UmengStatTool;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationTalvoRa extends Application implements TalvoRaContants {

	public static boolean serviceIsRunning = false;
	public static boolean isFreshListView = false;

	private BMapManager mBMapManager = null;
	/**
	 * Static, but replaced on every onCreate; the location listener stops it after each non-null
	 * fix, so each new position needs another start call.
	 */
	private static LocationClient mLocationClient = null;

	/**
	 * Created when the class loads, so getData() works even before onCreate; release() frees it.
	 */
	private static Data mData = new Data();
	/**
	 * Stays null until onCreate runs, so getInstance() callers must not run before the application
	 * is created.
	 */
	private static ApplicationTalvoRa instance = null;

	/**
	 * Only activities passed to addActivity are tracked; finishing ones are pruned on the next add
	 * and all are finished by closeActivities.
	 */
	private List<Activity> mActivitys;
	private AppShareData mAppShareData;

	/**
	 * Zero means no usable fix: the getters turn zero into an empty string, and the listener
	 * resets out-of-range fixes to zero.
	 */
	private double mLatitude = 0;
	private double mLongitude = 0;
	private String mLocationAreaName = "";

	/**
	 * Cached copies of preference values; the string getters reload while the cache is empty and
	 * the numeric ones while it is zero, so a stored empty or zero value is re-read on every call.
	 */
	private String userToken;
	private long userId;
	private long accountId;
	private String userPhoneNum;
	private String userPassword;
	private String userName;
	private long areaProvince;
	private int userGrade;
	private long userExpiredate;

	private long settingAreaId;
	private boolean settingCacheImg;

	private int img2;
	private int green;

	private String userCenterBg2;
	private int flagePayuse;

	/**
	 * Held only in memory, unlike the other settings, so it is false again in every new process.
	 */
	private boolean isRunningBefore;

	public boolean isRunningBefore() {
		return isRunningBefore;
	}

	public void setRunningBefore(boolean isRunningBefore) {
		System.out.println("isRunningBefore-" + isRunningBefore);
		this.isRunningBefore = isRunningBefore;
	}

	// 版本信息
	public VersionItem version = null;

	/**
	 * Once set, getLoginScoreItem returns it without checking user or date; only setLoginScoreItem
	 * can replace or clear it.
	 */
	public LoginScoreItem loginScoreItem = null;

	public Data getData() {
		return mData;
	}

	public static ApplicationTalvoRa getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// 根据是否开启调试模式,打印不同的log
		LogControl.setLogType(LOG_TYPE);

		LogControl.i("talvora", "android.os.Process.myPid() -> " + android.os.Process.myPid());
		LogControl.i("talvora", "ApplicationTalvoRa onCreate() ...");

		// Published before the steps below so anything they trigger can already reach
		// getInstance().
		instance = this;
		mActivitys = new ArrayList<Activity>();
		// Must come before cleanAppShareData and every preference getter, which all read through
		// this object.
		mAppShareData = new AppShareData(this);

		cleanAppShareData();

		// Registered before any request so network responses reach the app-wide listener.
		NetManager.setTalvoRaNetResponse(new TalvoRaNetResponseListener());

		// Created and configured here but not started; the first position arrives only after a
		// start call elsewhere.
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new MyBDLocationListener());
		setLocationOption();

		mBMapManager = new BMapManager(getApplicationContext());
		mBMapManager.init("YOUR_BAIDU_MAP_KEY", new MKGeneralListener() {
			@Override
			public void onGetPermissionState(int iError) {
				if (iError == 300) {
					LogControl.e("talvora", "您的授权KEY不正确！");
				}
			}

			@Override
			public void onGetNetworkState(int iError) {
				LogControl.e("talvora", "您的网络出错啦！");
			}
		});
		// Started right after init so the map component is running before any activity needs it.
		mBMapManager.start();

		// Analytics start only if more than 3 seconds passed since the recorded start; for example
		// a restart 2000 ms after the last one skips them.
		long startTime = System.currentTimeMillis();
		long oldStartTime = mAppShareData.getLong("prefs_app_start_time");
		if (startTime - oldStartTime > 3 * 1000) {
			LogControl.i("talvora", "启动友盟统计");
			MobclickAgent.onError(this);
			MobclickAgent.onResume(this);
		}
		// Written every time, even when analytics were skipped, so the 3-second window runs from
		// the latest start.
		mAppShareData.setData("prefs_app_start_time", startTime);
	}

	private void setLocationOption() {
		// GPS off, network priority, a 1000 ms scan span and no cached fix; with the listener
		// stopping the client after its first fix, one start gives one fresh position.
		LocationClientOption option = new LocationClientOption();

		option.setServiceName("com.baidu.location.service_v2.9");
		option.setOpenGps(false);
		option.setAddrType("all");
		option.setCoorType("bd09ll");

		// 自动定位的时间间隔
		option.setScanSpan(1000);

		// 设置定位优先级，网络定位优先
		option.setPriority(2);

		// 禁止启用缓存定位
		option.disableCache(true);
		mLocationClient.setLocOption(option);
	}

	public BMapManager getMapManager() {
		return mBMapManager;
	}

	public LocationClient getLocationClient() {
		return mLocationClient;
	}

	public String getLatitude() {
		// A real value of exactly 0.0 is also reported as empty, the same as no fix.
		return mLatitude == 0.0 ? "" : String.valueOf(mLatitude);
	}

	public String getLongitude() {
		return mLongitude == 0.0 ? "" : String.valueOf(mLongitude);
	}

	public String getLocationAreaName() {
		return mLocationAreaName == null ? "" : mLocationAreaName;
	}

	public VersionItem getVersion() {
		return version;
	}

	public void setVersion(VersionItem version) {
		this.version = version;
	}

	/**
	 * 发送广播
	 * 
	 * @param aFlag
	 *            标记,广播接收者根据该标记更新UI.
	 * @param aBundle
	 *            需要发送的数据.
	 */
	public void sendBroadcastTalvoRa(int aFlag, Bundle aBundle) {
		// Receivers read RECEIVE_FLAG to pick the UI update; bundle extras are merged into the
		// same intent, and the permission argument limits delivery to receivers holding it.
		Intent lIntent = new Intent("cn.talvora.easyanywhere.broadcast_action");
		lIntent.putExtra("RECEIVE_FLAG", aFlag);
		if (null != aBundle) {
			lIntent.putExtras(aBundle);
		}
		sendBroadcast(lIntent, Manifest.permission.broadcast_permission);
	}

	/**
	 * 获取应用基本信息
	 */
	public PackageInfo getAppInfo() {
		PackageManager pm = getPackageManager();
		PackageInfo info = null;
		try {
			// Flags 0 ask for basic package data only; if the lookup fails a PackageInfo with
			// fixed values is built, so callers never receive null.
			info = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			info = new PackageInfo();
			info.versionCode = 47;
			info.versionName = "3.1.7";
		}
		return info;
	}

	public boolean isShortcutCreated() {
		// Defaults to false, while the invite and guide flags below default to true so those views
		// show until set to false.
		return mAppShareData.getBoolean("KEY_SHORTCUT_CREATED", false);
	}

	public void setShortcutCreated(boolean aShortcutCreated) {
		mAppShareData.setData("KEY_SHORTCUT_CREATED", aShortcutCreated);
	}

	public boolean isShowInviteView() {
		return mAppShareData.getBoolean("show_invite_view", true);
	}

	public void setShowInviteView(boolean aShowInviteView) {
		mAppShareData.setData("show_invite_view", aShowInviteView);
	}

	public boolean isShowGuideView() {
		return mAppShareData.getBoolean("show_guide_view", true);
	}

	public void setShowGuideView(boolean aShowGuideView) {
		mAppShareData.setData("show_guide_view", aShowGuideView);
	}

	public String getUserToken() {
		// The first non-empty value read stays cached; calling the setter with an empty string
		// makes the next call read preferences again.
		if (StringUtils.isEmpty(userToken)) {
			userToken = mAppShareData.getString("user.Token", "");
		}
		return userToken;
	}

	public void setUserToken(String userToken) {
		mAppShareData.setData("user.Token", userToken);
		this.userToken = userToken;
	}

	public long getLoginUserId() {
		// Always re-read from preferences; a value above zero is treated as logged in by
		// switchWebPage and cleanAppShareData.
		userId = mAppShareData.getLong("user.Id", 0);
		return userId;
	}

	public void setUserId(long userId) {
		mAppShareData.setData("user.Id", userId);
		this.userId = userId;
	}

	public void setUserAccountId(long accountId) {
		mAppShareData.setData("user.account", accountId);
		this.accountId = accountId;
	}

	public long getUserAccountId() {
		accountId = mAppShareData.getLong("user.account", 0L);
		return accountId;
	}

	/*
	 * 获取当天登陆用户积分数据
	 */
	public LoginScoreItem getLoginScoreItem() {
		try {
			// The stored value is "Y-M-D/json", keyed by the current user id, as written by
			// setDayLoginScoreInfo.
			String scorInfo = mAppShareData.getString("app_login_score_info" + getLoginUserId());
			if (loginScoreItem == null) {
				// Length above 3 is needed before splitting; the split limit of 2 keeps any
				// slashes inside the JSON part intact.
				if (scorInfo != null && scorInfo.length() > 3) {
					String[] info = scorInfo.split("/", 2);
					Time curTime = new Time();
					curTime.setToNow();
					// Time.month counts from zero, so one is added to match the stored 1-based
					// month.
					int imonth = curTime.month + 1;
					String strCurTime = String.valueOf(curTime.year) + "-" + imonth + "-" + curTime.monthDay;
					// A record from another day leaves the cache null and returns it, so no item
					// is shown until today's data is saved.
					if (!isSameDay(info[0], strCurTime)) {
						return loginScoreItem;
					}
					// For example "<today>/{\"msg\":\"ok\",\"logincount\":3,\"list\":[5,10]}"
					// gives msg "ok", login count 3 and scores "5" and "10"; a missing "list"
					// throws and is logged below.
					JSONObject jsonObject = new JSONObject(info[1]);
					LoginScoreItem item = new LoginScoreItem();
					String msg = jsonObject.optString("msg", "");
					item.setMsg(msg);
					item.setLoginCount(jsonObject.optInt("logincount", 0));
					// 获取list
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					ArrayList<String> scores = new ArrayList<String>();
					for (int i = 0; i < jsonArray.length(); i++) {
						scores.add(jsonArray.get(i) + "");
					}
					item.setScores(scores);
					loginScoreItem = item;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogControl.i("talvora", "json error :" + e.getMessage());
		}
		// After any parse failure the cache is still null, so the method returns null and tries
		// again on the next call.
		return loginScoreItem;
	}

	public void setLoginScoreItem(LoginScoreItem loginScoreItem) {
		this.loginScoreItem = loginScoreItem;
	}

	/**
	 * 保存每天登陆获取的积分信息,积分信息,用/分隔的字符串,例："2013-1-17/packInfo".
	 * 
	 * @param packInfo
	 *            积分信息.
	 */
	public void setDayLoginScoreInfo(String packInfo) {
		// Builds today's date in the same unpadded form getLoginScoreItem compares against.
		Time curTime = new Time();
		curTime.setToNow();
		int imonth = curTime.month + 1;
		String strTime = String.valueOf(curTime.year) + "-" + imonth + "-" + curTime.monthDay;
		mAppShareData.setData("app_login_score_info" + getLoginUserId(), strTime + "/" + packInfo);
	}

	/**
	 * Compares the numeric year, month and day, so "5" and "05" match; null input or a string
	 * without three numeric parts gives false.
	 */
	public boolean isSameDay(String date1, String date2) {
		boolean result = false;
		if (date1 == null || date2 == null) {
			return result;
		}
		try {
			// 第一个时间
			String[] arrDate = date1.split("-");
			int year = Integer.parseInt(arrDate[0]);
			int month = Integer.parseInt(arrDate[1]);
			int monthDay = Integer.parseInt(arrDate[2]);
			String[] arrDate2 = date2.split("-");
			int year2 = Integer.parseInt(arrDate2[0]);
			int month2 = Integer.parseInt(arrDate2[1]);
			int monthDay2 = Integer.parseInt(arrDate2[2]);

			if (year == year2 && month == month2 && monthDay == monthDay2)
				result = true;

		} catch (Exception e) {
			return result;
		}

		return result;
	}

	public String getUserPhoneNum() {
		if (StringUtils.isEmpty(userPhoneNum)) {
			userPhoneNum = mAppShareData.getString("user.Accounts", "");
		}
		return userPhoneNum;
	}

	public void setUserPhoneNum(String userAccounts) {
		mAppShareData.setData("user.Accounts", userAccounts);
		this.userPhoneNum = userAccounts;
	}

	public String getUserPassword() {
		if (StringUtils.isEmpty(userPassword)) {
			userPassword = mAppShareData.getString("user.Password", "");
		}
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		mAppShareData.setData("user.Password", userPassword);
		this.userPassword = userPassword;
	}

	/**
	 * Preferences are checked first; the city file serves as a fallback when the preference is
	 * empty.
	 */
	public String getSettingAreaName() {
		String city = mAppShareData.getString("setting.area.name", "");
		if (city.equals("")) {
			// 本地没有保存时,从文件中读取城市信息
			try {
				Properties properties = new Properties();
				File file = new File(SDTool.getInstance().getUserCity());
				// An empty file is created when missing, so loading gives no "city" and the result
				// stays empty.
				if (!file.exists()) {
					file.createNewFile();
				}
				FileInputStream fis = new FileInputStream(file);
				try {
					properties.load(fis);
				} finally {
					fis.close();
				}
				city = properties.getProperty("city");
				if (null == city) {
					city = "";
				}
				if (!city.equals("")) {
					// Copies a city found in the file back into preferences; this also rewrites
					// the file with the same value.
					setSettingAreaName(city); // 更新mAppShareData中的数据
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return city;
	}

	public void setSettingAreaName(String settingAreaName) {
		// Preferences are updated first, so a later failure writing the file still leaves the
		// preference changed.
		mAppShareData.setData("setting.area.name", settingAreaName);
		// 同时将城市信息保存到文件中
		try {
			Properties properties = new Properties();
			File file = new File(SDTool.getInstance().getUserCity());
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			properties.setProperty("city", settingAreaName);
			// Properties.save rewrites the whole file, so "city" is the only key it keeps.
			properties.save(fos, "");
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public int getUserGrade() {
		if (userGrade == 0) {
			userGrade = mAppShareData.getInt("user.Grade", 0);
		}
		return userGrade;
	}

	public void setUserGrade(int userGrade) {
		mAppShareData.setData("user.Grade", userGrade);
		this.userGrade = userGrade;
	}

	public int getAppUserCounts() {
		// Returns a fixed default until a count has been stored.
		return mAppShareData.getInt("app.user.counts", 85232);
	}

	public void setAppUserCounts(int appUserCounts) {
		mAppShareData.setData("app.user.counts", appUserCounts);
	}

	public long getUserExpiredate() {
		if (userExpiredate == 0L) {
			userExpiredate = mAppShareData.getLong("user.expiredate", 0);
		}
		return userExpiredate;
	}

	public void setUserExpiredate(long userExpiredate) {
		mAppShareData.setData("user.expiredate", userExpiredate);
		this.userExpiredate = userExpiredate;
	}

	public long getAreaProvince() {
		if (areaProvince == 0L) {
			areaProvince = mAppShareData.getLong("area.province", 0);
		}
		return areaProvince;
	}

	public void setAreaProvince(long areaProvince) {
		mAppShareData.setData("area.province", areaProvince);
		this.areaProvince = areaProvince;
	}

	public void setSettingAreaId(long settingAreaId) {
		mAppShareData.setData("setting.area.id", settingAreaId);
		this.settingAreaId = settingAreaId;
	}

	public long getSettingAreaId() {
		settingAreaId = mAppShareData.getLong("setting.area.id", 0L);
		return settingAreaId;
	}

	public String getUserName() {
		if (StringUtils.isEmpty(userName)) {
			userName = mAppShareData.getString("user.username", "");
		}
		return userName;
	}

	public void setUserName(String userName) {
		mAppShareData.setData("user.username", userName);
		this.userName = userName;
	}

	public boolean isSettingCacheImg() {
		// Reloads only while false; once true it stays true in memory until the setter changes it.
		if (!settingCacheImg) {
			settingCacheImg = mAppShareData.getBoolean("setting.cache.img", false);
		}
		return settingCacheImg;
	}

	public void setSettingCacheImg(boolean settingCacheImg) {
		mAppShareData.setData("setting.cache.img", settingCacheImg);
		this.settingCacheImg = settingCacheImg;
	}

	/**
	 * 记录的首次登录日期不是今天时返回false,否则返回true.
	 */
	public boolean isShowLoginScoreDialog() {
		boolean result = false;
		try {
			String strTime = mAppShareData.getString("talvora_same_day_first_login" + getLoginUserId(), "2000-01-01");

			// 第一个时间
			String[] arrDate = strTime.split("-");
			int year = Integer.parseInt(arrDate[0]);
			int month = Integer.parseInt(arrDate[1]);
			int monthDay = Integer.parseInt(arrDate[2]);

			Time curTime = new Time();
			curTime.setToNow();

			if (!(year == curTime.year && month == curTime.month + 1 && monthDay == curTime.monthDay))
				return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Writes today's date only when the stored date differs, so only the first call of each day
	 * changes it for the current user id.
	 */
	public void setSameDayFirstLoginDate() {
		try {
			String strLoginDate = "";

			String strTime = mAppShareData.getString("talvora_same_day_first_login" + getLoginUserId(), "2000-01-01");

			// 第一个时间
			String[] arrDate = strTime.split("-");
			int year = Integer.parseInt(arrDate[0]);
			int month = Integer.parseInt(arrDate[1]);
			int monthDay = Integer.parseInt(arrDate[2]);

			Time curTime = new Time();
			curTime.setToNow();

			strLoginDate = String.valueOf(curTime.year) + "-" + (curTime.month + 1) + "-" + curTime.monthDay;
			if (!(year == curTime.year && month == curTime.month + 1 && monthDay == curTime.monthDay))
				mAppShareData.setData("talvora_same_day_first_login" + getLoginUserId(), strLoginDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getImg2() {
		if (img2 == 0) {
			img2 = mAppShareData.getInt("img2", 0);
		}
		return img2;
	}

	public void setImg2(int img2) {
		mAppShareData.setData("img2", img2);
		this.img2 = img2;
	}

	public int getGreen() {
		if (green == 0) {
			green = mAppShareData.getInt("green", 0);
		}
		return green;
	}

	public void setGreen(int green) {
		mAppShareData.setData("green", green);
		this.green = green;
	}

	public String getUserCenterBg2() {
		if (StringUtils.isEmpty(userCenterBg2)) {
			userCenterBg2 = mAppShareData.getString("usercenter_bg2", "");
		}
		return userCenterBg2;
	}

	public void setUserCenterBg2(String userCenterBg2) {
		mAppShareData.setData("usercenter_bg2", userCenterBg2);
		this.userCenterBg2 = userCenterBg2;
	}

	public int getFlagePayuse() {
		if (flagePayuse == 0) {
			flagePayuse = mAppShareData.getInt("flage_payuse", 0);
		}
		return flagePayuse;
	}

	public void setFlagePayuse(int flagePayuse) {
		mAppShareData.setData("flage_payuse", flagePayuse);
		this.flagePayuse = flagePayuse;
	}

	public void setWelcomeImagePath(String imgPath) {
		mAppShareData.setData("welcome_imag_path", imgPath);
	}

	/**
	 * The user id string is itself the preference key, so it shares one namespace with every other
	 * key in AppShareData.
	 */
	public int getMessageUserMaxId(String aUserId) {
		return mAppShareData.getInt(aUserId);
	}

	public String getWelcomeImagePath() {
		return mAppShareData.getString("welcome_imag_path", "");
	}

	public void setMessageUserMaxId(String aUserId, int messageUserMaxId) {
		mAppShareData.setData(aUserId, messageUserMaxId);
	}

	public void addActivity(Activity aActivity) {
		// Calls before onCreate find the list null and are ignored.
		if (mActivitys != null) {
			// finished activities are let go as new ones come
			for (int i = mActivitys.size() - 1; i >= 0; i--) {
				if (mActivitys.get(i).isFinishing()) {
					mActivitys.remove(i);
				}
			}
			mActivitys.add(aActivity);
		}
	}

	public void closeActivities() {
		if (mActivitys != null) {
			// Only activities not already finishing are told to finish; the list is emptied
			// afterwards either way.
			for (Activity act : mActivitys) {
				if (act != null && !act.isFinishing()) {
					act.finish();
				}
			}
			mActivitys.clear();
		}
	}

	/**
	 * 资源释放
	 */
	public void release() {
		// Shared data is released and activities finished before onTerminate, which ends the
		// process.
		getData().release();
		closeActivities();
		this.onTerminate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		LogControl.i("talvora", "mBMapMan.destroy()");
		// Stopped, destroyed and nulled, so a second call skips this block.
		if (mBMapManager != null) {
			mBMapManager.stop();
			mBMapManager.destroy();
			mBMapManager = null;
		}
		// SD-card cleanup runs here, just before the process exits.
		cleanSdcardData();
		// The process ends here, so nothing after this call runs.
		System.exit(0);
		System.gc();
	}

	/**
	 * 接收定位的位置信息
	 */
	private class MyBDLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null result is only logged; the client keeps running and the next callback may
			// deliver a fix.
			if (location == null) {
				LogControl.i("talvora", "定位失败，继续定位中...");
				return;
			}
			// Stored before validation; the range check below resets out-of-range values.
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			mLocationAreaName = location.getCity();
			StringBuffer sb = new StringBuffer(256);
			sb.append("time : ");
			sb.append(location.getTime());
			sb.append("\nlatitude : ");
			sb.append(mLatitude);
			sb.append("\nlongitude : ");
			sb.append(mLongitude);
			// The address line is logged only for location type 161.
			if (location.getLocType() == 161) {
				sb.append("\naddr : ");
				sb.append(location.getAddrStr());
			}
			LogControl.i("talvora", "sb.toString() -> \n" + sb.toString());

			// 经纬度在该范围内时视为定位成功
			if ((mLongitude > 50 && mLongitude < 180) && (mLatitude > 10 && mLatitude < 90)) {
				LogControl.i("talvora", "定位成功");
				// 统计用户使用的GPS城市
				UmengStatTool.getInstance(ApplicationTalvoRa.getInstance().getBaseContext())
						.doUserGPSArea(mLocationAreaName);
			} else if (mLongitude != 0.0 && mLatitude != 0.0) {
				LogControl.i("talvora", "定位不成功");
				LogControl.i("talvora", "mLongitude == 4.9e-324 -> " + (mLongitude == Double.MIN_VALUE));
				LogControl.i("talvora", "mLatitude == 4.9e-324 -> " + (mLatitude == Double.MIN_VALUE));
				mLongitude = mLatitude = 0;
			}
			LogControl.i("talvora", "关闭定位");
			// Stopped after any non-null result, good or bad, making each start a one-shot
			// request.
			mLocationClient.stop();
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * 设置用户登录的日期
	 */
	public void setLoginDate() {
		// Milliseconds since the epoch, which cleanAppShareData compares against the current time.
		mAppShareData.setData("prefs_user_login_date", System.currentTimeMillis());
	}

	/**
	 * 定期清理SharePreferences中的用户数据
	 */
	public void cleanAppShareData() {
		// Runs only for a logged-in user; the limit is 30 days, 2,592,000 seconds, and clearing
		// wipes all shared data, including the user id.
		if (getLoginUserId() > 0) {
			long limitTime = 60 * 60 * 24 * 30L;
			long elapsedSeconds = (System.currentTimeMillis() - mAppShareData.getLong("prefs_user_login_date")) / 1000;
			if (elapsedSeconds > limitTime) {
				mAppShareData.clearAllShareData();
			}
		}
	}

	/**
	 * 定期清理sd卡上的数据,大于100M时进行清理.
	 */
	public void cleanSdcardData() {
		try {
			String talvoRaSDPath = SDTool.getSDCardRootDir() + "talvora.cn/";
			// Drops the trailing slash before the size check and cleanup.
			talvoRaSDPath = (String) talvoRaSDPath.subSequence(0, talvoRaSDPath.length() - 1);
			// Size in MB, as the log line below reports; above 100 the whole directory is cleaned.
			double size = FileUtils.getFileOrFilesSize(talvoRaSDPath, 3);
			LogControl.i("talvora", "directory size = " + size + "MB; sdcard directory path = " + talvoRaSDPath);
			if (size > 100) {
				FileUtils.cleanFilePath(talvoRaSDPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogControl.i("talvora", "清理sd卡数据失败,原因:" + e.getMessage());
		}
	}

	/**
	 * The network check runs first, then the login check; a user who is not logged in gets the
	 * login screen and the passed intent is not started.
	 */
	public static void switchWebPage(final Activity activity, Intent intent) {
		if (!NetTool.isNetConnected()) {
			Toast.makeText(activity, "网络出错,请检查网络!", Toast.LENGTH_SHORT).show();
			return;
		}
		if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
			activity.startActivity(intent);
		} else {
			Toast.makeText(activity, "你还未登录，请先登录！", Toast.LENGTH_SHORT).show();
			activity.startActivity(new Intent(activity, ActivityUserCenterLogin.class));
			activity.overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
		}
	}
}
