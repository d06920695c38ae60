/*
 * Queues every server call on one background thread. Each do method fills a parameter map that
 * starts with the stored user id and token, and request posts it and checks the reply's code. The
 * method's Task then parses the reply into an item, a list or the msg text, and done receives a
 * return code and passes the result to the shared listener or stores it. Some parses write the
 * database or the application object before done runs. Downloads use a separate pool of three
 * threads, write to a temporary file, rename it into place and report the saved path or "".
 */
package cn.talvora.easyanywhere.service;

import android.os.Handler;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.common.utils.http.HttpUtils;
import cn.talvora.easyanywhere.db.DBArea;
import cn.talvora.easyanywhere.db.DBNode;
import cn.talvora.easyanywhere.db.DBUserMessage;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;
import cn.talvora.easyanywhere.listeners.TalvoRaNetResponseListener;
import cn.talvora.easyanywhere.model.Account;
import cn.talvora.easyanywhere.model.AreaItem;
import cn.talvora.easyanywhere.model.CouponDetail;
import cn.talvora.easyanywhere.model.CouponItem;
import cn.talvora.easyanywhere.model.CouponQuickmark;
import cn.talvora.easyanywhere.model.ErrorReport;
import cn.talvora.easyanywhere.model.ExchangeItem;
import cn.talvora.easyanywhere.model.HotTag;
import cn.talvora.easyanywhere.model.MerchantBase;
import cn.talvora.easyanywhere.model.MerchantDetail;
import cn.talvora.easyanywhere.model.MerchantItem;
import cn.talvora.easyanywhere.model.NodeItem;
import cn.talvora.easyanywhere.model.RecommendItem;
import cn.talvora.easyanywhere.model.RecommendTagItem;
import cn.talvora.easyanywhere.model.RecommendTopItem;
import cn.talvora.easyanywhere.model.SnCodeItem;
import cn.talvora.easyanywhere.model.TerminalItem;
import cn.talvora.easyanywhere.model.UsageHistoryCouponItem;
import cn.talvora.easyanywhere.model.UserCenterMessageItem;
import cn.talvora.easyanywhere.model.UserCouponItem;
import cn.talvora.easyanywhere.model.UserItem;
import cn.talvora.easyanywhere.model.VersionItem;
import cn.talvora.easyanywhere.model.WinItem;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求管理：每个请求在后台线程中经HttpUtils发送，解析应答，保存只有这里保存的数据(地区、分类、消息、热门标签、
 * 登录积分、用户数、欢迎图片)，再经TalvoRaNetResponseListener广播结果(taskFlag原样带回)。
 *
 * ======================================== 协议 (contract of the server) ========================================
 * <base>   system property "talvora.server", default "http://api.example:40002/json/".
 * Request  POST <base><endpoint>, body application/x-www-form-urlencoded; charset=UTF-8. Every value is a string:
 *          numbers in decimal, "" for none. EVERY request also carries userId (stored user id, "0" when logged out)
 *          and token (stored login token, ""); where a member takes them as arguments those values are sent.
 * Reply    HTTP 200, UTF-8 JSON object {"code":"0","msg":"...","data":...}
 *          code "0"     = handled: returnCode 0; the business result is msg (handed to the screens verbatim) and data.
 *          other code   = returnCode -1 (screens: "操作失败"). No connection, timeout or HTTP status not 2xx: -1000.
 *                         Body or data not as below: -1.
 *          data         = object, array of objects, or absent/null. Keys are left out rather than set to null;
 *                         absent keys take the defaults (0, "", false).
 *                         Booleans are JSON true/false. Times are epoch milliseconds. Requests are sent one at a time
 *                         in call order.
 * Paging   pageNo counts from 1; a page shorter than pageSize is the last one.
 * URLs     every URL in data (image fields, template url, quickmark url, appDownUrl) is absolute or relative to
 *          <base> (resolved as a URL reference); it is fetched with GET and the body saved as the file. tagsLogo is
 *          also used as a file name, so it is a relative path ("tags/3.png").
 * Records  (keys of the objects in data)
 *   AREA      areaId, areaName, parentId (province: 0; city: its province; district: its city), level (2 province,
 *             3 city, 4 district), longitude, latitude
 *   NODE      nodeId, nodeName, parentId (0 = top level), sort (top level highest)
 *   MESSAGE   msg_id (decimal, increasing), title, contents, couponid, types, creatdate (ms, decimal string), remarks
 *   MERCHANT  companyId, companyName, logo, summary, address, serviceTel (absent: none), longitude, latitude, distance (m),
 *             praiseNum, coufalg (can print), smsfalg (can show)
 *   MDETAIL   companyId, companyName, logo, longitude, latitude, praiseNum, coufalg, smsfalg, nodeId, areaId,
 *             telephone (several split by ","), content, bus, address, favorite (of this user), wifi, room, rebate,
 *             park, card
 *   COUPON    couponId, couponName, couponImg, praise, couponUseType (4 print, 6 show), vip (0/1/2/3), indate
 *             (text, at least 10 chars "yyyy-MM-dd...")
 *   CDETAIL   couponId, couponName, couponImg, praise, couponUseType, vip, rule (HTML), explain, remark,
 *             favorite (of this user), originalprice, saleprice
 *   UCOUPON   couponId, couponName, couponImg, praise, couponUseType, vip, printyxdate (at least 10 chars),
 *             expired, merchantId, merchantName, snCode, snExpire, rule, longitude, latitude
 *   USED      couponId, couponName ("name(merchant name)"), couponImg, couponUseType, vip, snCode, snExpire (ms, decimal string),
 *             snCodeImage, merchantId, merchantName, rule, longitude, latitude, expired, favorite
 *   ACCOUNT   accountId, moblie, accountType (1 monthly, 2 card, 3 online), registerTime, accountNumber, expireDate,
 *             loginName, memberId, memberRegisterTime, state (1 valid, 0 expired)
 *   TERMINAL  terminalId, terminalName, address, longitude, latitude, distance (m)
 *   TAG       tagsId, tagsName, schemesId, tagsLogo
 *   RECOMMEND title, msg, note, pigPicPath, normalPicPath, jumpState (1 coupon, 3 topic, 4 url, other merchant),
 *             jumpContentId, jumpContentName (the url for 4), state, seq, originalprice, saleprice
 *   TOPITEM   masterplateid, photo, position (n of talvora_special_img_n in the template), types (1 coupon,
 *             3 topic, 4 url, 5 merchant), contentid, contentname (the url for 4)
 *   WIN       id, snCode, gameName (types 0: the coupon id; other: points), exchangeDate (ms), logoPic, types, title,
 *             brandName
 *   EXCHANGE  id, snCode, giftName, exchangeDate (ms), giftCode, logoPic, types (1 coupon), pageCount, mobile, title,
 *             brandName, couponId
 *   HOTTAG    keywordId, keywordName, contentType (1 category: keywordId is a nodeId; 2 keyword; other)
 *   USER      id, accountId, mobile, token, usergrade, expiredate (ms), userName, sex (0 unset, 1 male, 2 female),
 *             birthday ("yyyy-MM-dd"), email, address (city name)
 * Endpoints  member -> endpoint: params (besides userId, token) -> msg / data -> broadcast code
 *   doGetLoginScore      loginScore.jhtml: timestamp, nonce, signature, days -> data {"msg":s,"logincount":n,
 *                        "list":[s,..]} (kept as today's login score) -> 1044
 *   doGetAppUserCount    appUserCount.jhtml: - -> data {"count":n} -> none
 *   doGetAreaList        areaList.jhtml: parentId (-1 = all) -> data [AREA] (replaces the stored areas) -> 1046
 *   doGetHotTagInfo      hotTags.jhtml: - -> data [HOTTAG] -> none
 *   doUpdateApp          checkVersion.jhtml: versionCode, versionName (installed) -> data {"versionName":s,
 *                        "versionCode":n,"force":b,"appDownUrl":url} of the newest version -> 1028
 *   doGetNodeList        nodeList.jhtml: - -> data [NODE] (replaces the stored categories) -> none
 *   doGetWelcomeInfo     loadMaterialPicture.jhtml: - -> data {"material":{"pictureurl":"/path/x.jpg"}} -> none
 *   doGetUserMessageList userMessageList.jhtml: maxId (largest msg_id already received, 0 at first) ->
 *                        data [MESSAGE] with msg_id > maxId -> 1030
 *   doLogin              login.jhtml: mobile, password (MD5 hex) -> msg "2000" ok, "0001" wrong password,
 *                        "0002" not registered, "0003" token error; data USER -> 1013
 *   doRegister           register.jhtml: accounts, password, step (1 send SMS, 2 check SMS, 3 set password), sncode,
 *                        invitecode, versions, mobilesystem, ditch, token (step 1: DES of the number; then the
 *                        last reply's) -> msg "2000_<token>" ok, else "0","3","4","6","7","1000","1053" -> 1014
 *   doForgotPassword     forgotPassword.jhtml: accounts, password, step, sncode, token -> msg "2000_<token>" ok,
 *                        else "0000","0003","0004","0005","0007","1000" -> 1015
 *   doChangedPassword    changePassword.jhtml: mobile, password (new, MD5 hex) -> msg "2000" ok, "0002" -> 1012
 *   doGetInviteCode      checkInviteCode.jhtml: invitecode -> msg "1000" invalid; data {"state":n} 0 usable,
 *                        1 used -> 1026
 *   doGetUserScore       userScore.jhtml: - -> data {"score":"12.5"} -> 1043
 *   doGetUserInfo        userInfo.jhtml: - -> data USER -> 1035
 *   setUserInfo          setUserInfo.jhtml: userName, sex, birthday, email, address ("" / 0 = unchanged) ->
 *                        msg "2000" ok, "0002", "0009" name taken, "0010" email taken -> 1036
 *   doGetAllAccount      accountList.jhtml: - -> data [ACCOUNT] -> 1032
 *   setMainAccount       setMainAccount.jhtml: accountId -> msg "2000" ok -> 1033
 *   doGetMerchantList    merchantList.jhtml: areaId (0 = all), longitude, latitude ("" = unknown), nodeId (0 = all),
 *                        keyword, usage (0 all, 1 print, 2 show), pageNo, pageSize (10) -> data [MERCHANT] -> 1002
 *   doGetMerchantDetail  merchantDetail.jhtml: companyId, inScan (1 = opened from a scan) -> data MDETAIL -> 1004
 *   doGetCouponList      couponList.jhtml: companyId, inScan, pageNo, pageSize -> data [COUPON] -> 1003
 *   doFavoriteMerchant   favoriteMerchant.jhtml   / doUnFavoriteMerchant unFavoriteMerchant.jhtml: companyId, inScan
 *   doFavoriteCoupon     favoriteCoupon.jhtml     / doUnFavoriteCoupon   unFavoriteCoupon.jhtml: couponId, inScan
 *                        -> msg "2000" (or "1050"/"1051") ok, "1052" failed -> 1011
 *   doGetCouponDetail    couponDetail.jhtml: couponId -> data CDETAIL, or null when the coupon has expired -> 1005
 *   doGetDownloadSncode  downloadSncode.jhtml: mobile, couponId, type (1 get, 2 refresh) -> msg "" ok, else the
 *                        failure code ("4","7","1000".."1024","1052","4000"); data {"snCode":s,"snExpired":ms,
 *                        "couponName":s,"snCodeImage":s} -> 1019
 *   doSaveCouponUseInfo  saveCouponUseInfo.jhtml: couponId, companyId, topicId, type -> - -> none
 *   doGetQuickmarkUrl    quickmarkUrl.jhtml: snCode -> msg "OK"; data {"url":url} (QR image) -> 1045
 *   doGetMerchantListByCouponId merchantListByCoupon.jhtml: couponId -> data [MERCHANT] -> 1018
 *   doGetUserMerchantList userMerchantList.jhtml: - -> data [MERCHANT] (followed) -> 1027
 *   doGetUserCouponList  userCouponList.jhtml: - -> data [UCOUPON] (collected) -> 1025
 *   doGetTerminalList    terminalList.jhtml: areaId (chosen city), longitude, latitude, pageNo, pageSize (15) ->
 *                        data [TERMINAL] -> 1029
 *   doGetReportError     reportError.jhtml: merchantId, couponId, companyName, companyAddress, companyPhone,
 *                        companyCoord, companyNoExecute, mobile, remake, rests, source -> - -> none
 *   doGetRecommentTags   recommendTags.jhtml: areaId (chosen city), pageNo, pageSize -> data [TAG] -> 1039
 *   doGetRecommendList   recommendList.jhtml: areaId, tagId, pageNo, pageSize -> data [RECOMMEND] -> 1009
 *   doGetRecommendTopList recommendTopList.jhtml: topicId -> data [TOPITEM] -> 1023
 *   doGetRecommendTopTemplate recommendTopTemplate.jhtml: masterplateid -> data {"url":url} (HTML template) -> 1024
 *   doLoadUserCou        usedCouponList.jhtml: mobile -> data [USED] -> 1022
 *   doGetWinList         winList.jhtml: pageNo, pageSize -> data [WIN] -> 1042
 *   doGetExchangeList    exchangeList.jhtml: mobile, pageNo, pageSize, nonce, timestamp, signature -> data [EXCHANGE]
 *                        -> 1041
 *   doQrCodeLoginVerify  qrLogin.jhtml: terminalName, terminalTime -> msg "2000" ok -> 1017
 *   doQrCodeVerify       qrVerify.jhtml: terminalName, merchantId, couponId, terminalTime -> msg "2000" ok, else
 *                        "1000".."1020","4000" -> 1016
 *   doQrCodeVerifyNew    qrVerifyNew.jhtml: code (the scanned text) -> msg "2000..." ok, else "0","1000","1001",
 *                        "1002","1005","1020","3001".."3005","4000" -> 1034
 *   doFeedBack           feedback.jhtml: contact, content -> msg "2000" ok -> 1006
 *   doGetTalvoRaImage, doQuickmarkImage, doGetTalvoRaHtml: GET of the URL (see URLs), no envelope.
 * =================================================================================================================
 */
public class NetManager {

	/**
	 * Used as the log tag and as the name of every worker thread.
	 */
	private static final String TAG = "NetManager";
	/**
	 * Base used when the talvora.server system property is not set.
	 */
	private static final String DEFAULT_SERVER = "http://api.example:40002/json/";
	/**
	 * Return codes handed to every done and listener. RET_OK means the reply's code was "0" and
	 * parse returned normally. RET_NET_ERROR means the post threw an IOException, and RET_FAILED
	 * covers everything else.
	 */
	private static final int RET_OK = 0;
	private static final int RET_FAILED = -1;
	private static final int RET_NET_ERROR = -1000;

	/**
	 * Shared by all requests and read only when each reply is done, so a listener set later still
	 * gets replies to earlier calls that are still queued.
	 */
	private static TalvoRaNetResponseListener mListener;

	/** 接口请求：单线程，按调用顺序 */
	private static final ExecutorService mRequestExecutor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
	/** 图片/文件下载 */
	private static final ExecutorService mDownloadExecutor = Executors.newFixedThreadPool(3, new DaemonThreadFactory());

	/**
	 * Replaces the single listener. Every done callback runs on the request thread and goes to
	 * whichever listener is set when that reply is handled.
	 */
	public static void setTalvoRaNetResponse(TalvoRaNetResponseListener aListener) {
		mListener = aListener;
	}

	// ------------------------------------------------------------------ 启动/全局数据

	public static void doGetLoginScore(String aTimeStamp, String aNonce, String aSignature, int aDays) {
		// The map already holds userId and token, and the signature fields are added after them as
		// given.
		Map<String, String> p = params();
		p.put("timestamp", aTimeStamp);
		p.put("nonce", aNonce);
		p.put("signature", aSignature);
		p.put("days", String.valueOf(aDays));
		request("loginScore.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				// getJSONObject throws when data is missing or is not an object, so such a reply
				// reports RET_FAILED and the stored score stays. What is stored is the whole data
				// object as JSON text.
				ApplicationTalvoRa.getInstance().setDayLoginScoreInfo(reply.getJSONObject("data").toString());
				return null;
			}

			void done(int code, Object result) {
				// Only the code is passed on; screens read the score from the application object.
				mListener.onUserLoginScore(code);
			}
		});
	}

	public static void doGetAppUserCount() {
		request("appUserCount.jhtml", params(), new Task() {
			Object parse(JSONObject reply) throws JSONException {
				// getJSONObject and getInt both throw when their key is missing, which leaves the
				// stored count as it was. No listener is called, so a failure is silent.
				ApplicationTalvoRa.getInstance().setAppUserCounts(reply.getJSONObject("data").getInt("count"));
				return null;
			}

			void done(int code, Object result) {
			}
		});
	}

	/**
	 * aParentId is final because the parse, which runs later on the request thread, uses it to
	 * choose which stored areas to replace.
	 */
	public static void doGetAreaList(final long aParentId) {
		Map<String, String> p = params();
		p.put("parentId", String.valueOf(aParentId));
		request("areaList.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				ArrayList<AreaItem> list = new ArrayList<AreaItem>();
				for (JSONObject o : items(reply)) {
					AreaItem item = new AreaItem();
					item.setAreaId(o.optLong("areaId"));
					item.setAreaName(o.optString("areaName"));
					item.setParentId(o.optLong("parentId"));
					item.setLevel(o.optInt("level"));
					item.setLongitude(o.optString("longitude"));
					item.setLatitude(o.optString("latitude"));
					list.add(item);
				}
				DBArea db = new DBArea(ApplicationTalvoRa.getInstance());
				// The delete comes after every record was read, so a reply that fails to parse
				// leaves the table untouched. -1 clears the whole table, and any other value
				// replaces only the children of that parent; for example, 5 replaces just the
				// areas whose parent is 5.
				if (aParentId == -1) {
					db.deleteAll();
				} else {
					db.deleteByParentId(aParentId);
				}
				db.insertList(list);
				return null;
			}

			void done(int code, Object result) {
				mListener.onGetAreaIDInfo(code);
			}
		});
	}

	public static void doGetHotTagInfo() {
		request("hotTags.jhtml", params(), new Task() {
			Object parse(JSONObject reply) throws JSONException {
				ArrayList<HotTag> list = new ArrayList<HotTag>();
				for (JSONObject o : items(reply)) {
					HotTag item = new HotTag();
					item.setKeywordId(o.optLong("keywordId"));
					item.setKeywordName(o.optString("keywordName"));
					item.setContentType(o.optInt("contentType"));
					list.add(item);
				}
				// Kept in memory in the application's data, replacing the earlier list. With no
				// data array the list is empty.
				ApplicationTalvoRa.getInstance().getData().setmHotTags(list);
				return null;
			}

			void done(int code, Object result) {
			}
		});
	}

	public static void doUpdateApp(final String aTaskFlag) {
		Map<String, String> p = params();
		// The installed version's code and name are read from the application at call time.
		p.put("versionCode", String.valueOf(ApplicationTalvoRa.getInstance().getAppInfo().versionCode));
		p.put("versionName", ApplicationTalvoRa.getInstance().getAppInfo().versionName);
		request("checkVersion.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				JSONObject o = reply.optJSONObject("data");
				// With no data object the request still counts as handled: done gets RET_OK with a
				// null result, and that null is stored as the version as well.
				if (o == null) {
					return null;
				}
				VersionItem item = new VersionItem();
				item.mVersionName = o.optString("versionName");
				item.mVersionCode = o.optInt("versionCode");
				item.mForce = o.optBoolean("force");
				item.mAppDownUrl = o.optString("appDownUrl");
				return item;
			}

			void done(int code, Object result) {
				// The version is stored before the broadcast. A main screen opened afterwards
				// finds it through getVersion, and one already open gets it through the listener.
				if (code == RET_OK) {
					ApplicationTalvoRa.getInstance().setVersion((VersionItem) result);
				}
				// aTaskFlag comes back unchanged, so a screen can pick out replies to its own
				// calls.
				mListener.onUpdateApp(aTaskFlag, code, result);
			}
		});
	}

	public static void doGetNodeList() {
		request("nodeList.jhtml", params(), new Task() {
			Object parse(JSONObject reply) throws JSONException {
				ArrayList<NodeItem> list = new ArrayList<NodeItem>();
				for (JSONObject o : items(reply)) {
					NodeItem item = new NodeItem();
					item.setNodeId(o.optLong("nodeId"));
					item.setNodeName(o.optString("nodeName"));
					item.setParentId(o.optLong("parentId"));
					item.setSort(o.optInt("sort"));
					list.add(item);
				}
				DBNode db = new DBNode(ApplicationTalvoRa.getInstance());
				// All categories are deleted and the new list is inserted only after parsing
				// finished. No listener is called.
				db.deleteAll();
				db.insertList(list);
				return null;
			}

			void done(int code, Object result) {
			}
		});
	}

	public static void doGetWelcomeInfo(Handler aHandler) {
		request("loadMaterialPicture.jhtml", params(), new Task() {
			Object parse(JSONObject reply) throws JSONException {
				// The data object travels on as JSON text. getJSONObject throws when data is
				// missing, which ends as RET_FAILED with no welcome task.
				return reply.getJSONObject("data").toString();
			}

			void done(int code, Object result) {
				if (code == RET_OK) {
					// Runs on the request thread with the data text; nothing runs on a failure.
					new WelcomeImageTask().onEnd((String) result);
				}
			}
		});
	}

	public static void doGetUserMessageList(final String aTaskFlag) {
		// The user id is read at call time and captured, so the reply is stored for the user who
		// asked even if the login changes before it arrives.
		final long userId = ApplicationTalvoRa.getInstance().getLoginUserId();
		Map<String, String> p = params();
		p.put("maxId", String.valueOf(ApplicationTalvoRa.getInstance().getMessageUserMaxId(String.valueOf(userId))));
		request("userMessageList.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				ArrayList<UserCenterMessageItem> list = new ArrayList<UserCenterMessageItem>();
				// The largest id is read again at parse time, because an earlier queued request
				// may have raised it since the call.
				int maxId = ApplicationTalvoRa.getInstance().getMessageUserMaxId(String.valueOf(userId));
				for (JSONObject o : items(reply)) {
					UserCenterMessageItem item = new UserCenterMessageItem();
					item.setMsg_id(o.optString("msg_id"));
					item.setTitle(o.optString("title"));
					item.setContents(o.optString("contents"));
					item.setCouponid(o.optLong("couponid"));
					item.setTypes(o.optInt("types"));
					item.setCreatdate(o.optString("creatdate"));
					item.setRemarks(o.optString("remarks"));
					// New messages are saved as unread.
					item.setReadState("0");
					item.setUserId((int) userId);
					// optInt reads msg_id as a number even when it arrives as a decimal string.
					// For a stored 12 and replies with ids 13 and 15, the new maximum is 15, which
					// is sent as maxId on the next call.
					maxId = Math.max(maxId, o.optInt("msg_id"));
					list.add(item);
				}
				// The messages are inserted before the maximum moves. If the insert throws, the
				// stored maximum stays, so the same messages are asked for again next time.
				new DBUserMessage(ApplicationTalvoRa.getInstance()).insertList(list);
				ApplicationTalvoRa.getInstance().setMessageUserMaxId(String.valueOf(userId), maxId);
				return list;
			}

			@SuppressWarnings("unchecked")
			void done(int code, Object result) {
				mListener.onGetUserMessageList(aTaskFlag, code, (ArrayList<UserCenterMessageItem>) result);
			}
		});
	}

	// ------------------------------------------------------------------ 用户

	public static void doLogin(final String aTaskFlag, String aMobile, String aPassword) {
		Map<String, String> p = params();
		p.put("mobile", aMobile);
		p.put("password", aPassword);
		request("login.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				// A missing data object gives a user with default fields. The msg text, which
				// carries the login outcome, is attached so the screen can tell success from the
				// failure codes.
				UserItem item = toUser(data(reply));
				item.setMsg(reply.optString("msg"));
				return item;
			}

			void done(int code, Object result) {
				mListener.onLogin(aTaskFlag, code, (UserItem) result);
			}
		});
	}

	public static void doRegister(final String aTaskFlag, String aAccounts, String aPassword, int aStep, String aSncode,
			String aInviteCode, String aVersions, String aMobileSystem, String aDitch, String aToken) {
		Map<String, String> p = params();
		p.put("accounts", aAccounts);
		p.put("password", aPassword);
		p.put("step", String.valueOf(aStep));
		p.put("sncode", aSncode);
		p.put("invitecode", aInviteCode);
		p.put("versions", aVersions);
		p.put("mobilesystem", aMobileSystem);
		p.put("ditch", aDitch);
		// This put replaces the stored token that params placed. A LinkedHashMap keeps a replaced
		// key in its first position, so the form fields stay in the order userId, token, then the
		// rest.
		p.put("token", aToken);
		request("register.jhtml", p, new Task() {
			// The default parse is used, so result is the reply's msg text, or null when the call
			// failed.
			void done(int code, Object result) {
				mListener.onRegister(aTaskFlag, code, (String) result);
			}
		});
	}

	public static void doForgotPassword(final String aTaskFlag, String aAccounts, String aPassword, int aStep,
			String aSncode, String aToken) {
		Map<String, String> p = params();
		p.put("accounts", aAccounts);
		p.put("password", aPassword);
		p.put("step", String.valueOf(aStep));
		p.put("sncode", aSncode);
		p.put("token", aToken);
		request("forgotPassword.jhtml", p, new Task() {
			void done(int code, Object result) {
				mListener.onForgotPassword(aTaskFlag, code, (String) result);
			}
		});
	}

	public static void doChangedPassword(final String aTaskFlag, String aPassword) {
		Map<String, String> p = params();
		// The stored phone number is sent, not one passed in by the caller.
		p.put("mobile", ApplicationTalvoRa.getInstance().getUserPhoneNum());
		p.put("password", aPassword);
		request("changePassword.jhtml", p, new Task() {
			void done(int code, Object result) {
				mListener.onChangedPassword(aTaskFlag, code, (String) result);
			}
		});
	}

	public static void doGetInviteCode(final String aTaskFlag, String aInviteCode) {
		Map<String, String> p = params();
		p.put("invitecode", aInviteCode);
		request("checkInviteCode.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				// The whole reply is kept so that done can read both state and msg.
				return reply;
			}

			void done(int code, Object result) {
				JSONObject reply = (JSONObject) result;
				// On any failure result is null, so state falls to 0 and msg to null. Screens must
				// check the code before reading state, since 0 is also a regular state value.
				long state = reply == null ? 0 : data(reply).optLong("state");
				mListener.onGetInviteCode(aTaskFlag, code, state, reply == null ? null : reply.optString("msg"));
			}
		});
	}

	public static void doGetUserScore(final String aTaskFlag, long aUserId) {
		Map<String, String> p = params();
		// Replaces the stored user id that params put first, while keeping its position.
		p.put("userId", String.valueOf(aUserId));
		request("userScore.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				// getString returns a numeric score as text as well. A missing key throws and ends
				// as RET_FAILED.
				return reply.getJSONObject("data").getString("score");
			}

			void done(int code, Object result) {
				mListener.onGetUserScore(aTaskFlag, code, (String) result);
			}
		});
	}

	public static void doGetUserInfo(long aUserId) {
		Map<String, String> p = params();
		p.put("userId", String.valueOf(aUserId));
		request("userInfo.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				return toUser(data(reply));
			}

			void done(int code, Object result) {
				// There is no task flag here; the listener gets only the code and the user.
				mListener.onGetUserInfo(code, (UserItem) result);
			}
		});
	}

	public static void setUserInfo(String aToken, long aUserId, UserItem aUserItem) {
		Map<String, String> p = params();
		p.put("token", aToken);
		p.put("userId", String.valueOf(aUserId));
		p.put("userName", aUserItem.getUserName());
		// Sex is sent as a decimal number, and the other fields are sent as the item holds them.
		p.put("sex", String.valueOf(aUserItem.getSex()));
		p.put("birthday", aUserItem.getBirthday());
		p.put("email", aUserItem.getEmail());
		p.put("address", aUserItem.getAddress());
		request("setUserInfo.jhtml", p, new Task() {
			void done(int code, Object result) {
				mListener.onSetUserInfo(code, (String) result);
			}
		});
	}

	public static void doGetAllAccount(String aToken, long aUserId) {
		Map<String, String> p = params();
		p.put("token", aToken);
		p.put("userId", String.valueOf(aUserId));
		request("accountList.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				ArrayList<Account> list = new ArrayList<Account>();
				for (JSONObject o : items(reply)) {
					Account item = new Account();
					item.setAccountId(o.optLong("accountId"));
					item.setMoblie(o.optString("moblie"));
					// accountType and the times are read as longs; a missing key gives 0.
					item.setAccountType(o.optLong("accountType"));
					item.setRegisterTime(o.optLong("registerTime"));
					item.setAccountNumber(o.optString("accountNumber"));
					item.setExpireDate(o.optLong("expireDate"));
					item.setLoginName(o.optString("loginName"));
					item.setMemberId(o.optLong("memberId"));
					item.setMemberRegisterTime(o.optLong("memberRegisterTime"));
					// Unlike the other fields, a missing state reads as 1 rather than 0.
					item.setState(o.optInt("state", 1));
					list.add(item);
				}
				return list;
			}

			@SuppressWarnings("unchecked")
			void done(int code, Object result) {
				mListener.onGetAllAccount(code, (ArrayList<Account>) result);
			}
		});
	}

	public static void setMainAccount(String aToken, long aUserId, long aAccountId) {
		Map<String, String> p = params();
		p.put("token", aToken);
		p.put("userId", String.valueOf(aUserId));
		p.put("accountId", String.valueOf(aAccountId));
		request("setMainAccount.jhtml", p, new Task() {
			void done(int code, Object result) {
				mListener.onSetMainAccount(code, (String) result);
			}
		});
	}

	// ------------------------------------------------------------------ 商家/优惠券

	public static void doGetMerchantList(final String aTaskFlag, long aAreaId, String aLongitude, String aLatitude,
			long aNodeId, int aPageNo, String aKeyword, int aUsage) {
		Map<String, String> p = params();
		p.put("areaId", String.valueOf(aAreaId));
		p.put("longitude", aLongitude);
		p.put("latitude", aLatitude);
		p.put("nodeId", String.valueOf(aNodeId));
		p.put("keyword", aKeyword);
		p.put("usage", String.valueOf(aUsage));
		p.put("pageNo", String.valueOf(aPageNo));
		// The page size is fixed here, so a page with fewer than 10 merchants ends the list.
		p.put("pageSize", "10");
		request("merchantList.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				return toMerchantList(reply);
			}

			@SuppressWarnings("unchecked")
			void done(int code, Object result) {
				mListener.onGetMerchantList(aTaskFlag, code, (ArrayList<MerchantItem>) result);
			}
		});
	}

	/**
	 * aInScan is sent as it is, as the inScan field.
	 */
	public static void doGetMerchantDetail(final String aTaskFlag, long aCompanyId, int aInScan) {
		Map<String, String> p = params();
		p.put("companyId", String.valueOf(aCompanyId));
		p.put("inScan", String.valueOf(aInScan));
		request("merchantDetail.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				// data returns an empty object when the key is missing, so a detail with default
				// fields comes back rather than a failure.
				JSONObject o = data(reply);
				MerchantDetail item = new MerchantDetail();
				setMerchantBase(item, o);
				item.setNodeId(o.optLong("nodeId"));
				item.setAreaId(o.optLong("areaId"));
				item.setTelephone(o.optString("telephone"));
				item.setContent(o.optString("content"));
				item.setBus(o.optString("bus"));
				item.setAddress(o.optString("address"));
				item.setFavorite(o.optBoolean("favorite"));
				item.setWifi(o.optBoolean("wifi"));
				item.setRoom(o.optBoolean("room"));
				item.setRebate(o.optBoolean("rebate"));
				item.setPark(o.optBoolean("park"));
				item.setCard(o.optBoolean("card"));
				return item;
			}

			void done(int code, Object result) {
				mListener.onGetMerchantDetail(aTaskFlag, code, (MerchantDetail) result);
			}
		});
	}

	/**
	 * aPageCount is sent as pageSize, so the caller decides how short a last page can be.
	 */
	public static void doGetCouponList(final String aTaskFlag, long aCompanyId, int aPageNo, int aPageCount, int aInScan) {
		Map<String, String> p = params();
		p.put("companyId", String.valueOf(aCompanyId));
		p.put("inScan", String.valueOf(aInScan));
		p.put("pageNo", String.valueOf(aPageNo));
		p.put("pageSize", String.valueOf(aPageCount));
		request("couponList.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				ArrayList<CouponItem> list = new ArrayList<CouponItem>();
				for (JSONObject o : items(reply)) {
					CouponItem item = new CouponItem();
					item.setCouponId(o.optLong("couponId"));
					item.setCouponName(o.optString("couponName"));
					item.setCouponImg(o.optString("couponImg"));
					item.setPraise(o.optInt("praise"));
					// A missing use type reads as 6, and the same default is used in every coupon
					// parse here.
					item.setCouponUseType(o.optInt("couponUseType", 6));
					item.setVip(o.optInt("vip"));
					item.setIndate(o.optString("indate"));
					list.add(item);
				}
				return list;
			}

			@SuppressWarnings("unchecked")
			void done(int code, Object result) {
				mListener.onGetCouponList(aTaskFlag, code, (ArrayList<CouponItem>) result);
			}
		});
	}

	public static void doFavoriteMerchant(String aTaskFlag, long aCompanyId, int aInScan) {
		favorite("favoriteMerchant.jhtml", "companyId", aTaskFlag, aCompanyId, aInScan);
	}

	public static void doUnFavoriteMerchant(String aTaskFlag, long aCompanyId, int aInScan) {
		favorite("unFavoriteMerchant.jhtml", "companyId", aTaskFlag, aCompanyId, aInScan);
	}

	public static void doFavoriteCoupon(String aTaskFlag, long aCouponId, int aInScan) {
		favorite("favoriteCoupon.jhtml", "couponId", aTaskFlag, aCouponId, aInScan);
	}

	public static void doUnFavoriteCoupon(String aTaskFlag, long aCouponId, int aInScan) {
		favorite("unFavoriteCoupon.jhtml", "couponId", aTaskFlag, aCouponId, aInScan);
	}

	/**
	 * One helper serves the four favorite endpoints. aIdName picks the form key, companyId or
	 * couponId, and every reply goes to onFavoriteBack with the msg text.
	 */
	private static void favorite(String aEndpoint, String aIdName, final String aTaskFlag, long aId, int aInScan) {
		Map<String, String> p = params();
		p.put(aIdName, String.valueOf(aId));
		p.put("inScan", String.valueOf(aInScan));
		request(aEndpoint, p, new Task() {
			void done(int code, Object result) {
				mListener.onFavoriteBack(aTaskFlag, code, (String) result);
			}
		});
	}

	public static void doGetCouponDetail(final String aTaskFlag, long aCouponId) {
		Map<String, String> p = params();
		p.put("couponId", String.valueOf(aCouponId));
		request("couponDetail.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				JSONObject o = reply.optJSONObject("data");
				// A null data object gives RET_OK with a null result, and the screens receive that
				// null as the coupon detail.
				if (o == null) {
					return null;
				}
				CouponDetail item = new CouponDetail();
				item.setCouponId(o.optLong("couponId"));
				item.setCouponName(o.optString("couponName"));
				item.setCouponImg(o.optString("couponImg"));
				item.setPraise(o.optInt("praise"));
				item.setCouponUseType(o.optInt("couponUseType", 6));
				item.setVip(o.optInt("vip"));
				item.setRule(o.optString("rule"));
				item.setExplain(o.optString("explain"));
				item.setRemark(o.optString("remark"));
				item.setFavorite(o.optBoolean("favorite"));
				item.setOriginalprice(o.optString("originalprice"));
				item.setSaleprice(o.optString("saleprice"));
				return item;
			}

			void done(int code, Object result) {
				mListener.onGetCouponDetail(aTaskFlag, code, (CouponDetail) result);
			}
		});
	}

	public static void doGetDownloadSncode(final String aTaskFlag, long aCouponId, int aType) {
		Map<String, String> p = params();
		p.put("mobile", ApplicationTalvoRa.getInstance().getUserPhoneNum());
		p.put("couponId", String.valueOf(aCouponId));
		p.put("type", String.valueOf(aType));
		request("downloadSncode.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				JSONObject o = data(reply);
				SnCodeItem item = new SnCodeItem();
				// The reply's msg is kept as the item's result code for the screen to check. The
				// item is passed to the listener as a plain Object.
				item.setmResultCode(reply.optString("msg"));
				item.setmSnCode(o.optString("snCode"));
				// snExpired is kept as text, whatever JSON type it arrives in.
				item.setmSnExpired(o.optString("snExpired"));
				item.setmCouponName(o.optString("couponName"));
				item.setmSnCodeImage(o.optString("snCodeImage"));
				return item;
			}

			void done(int code, Object result) {
				mListener.onGetDownloadSncode(aTaskFlag, code, result);
			}
		});
	}

	public static void doSaveCouponUseInfo(String aTaskFlag, long aCouponId, long aCompanyId, long aTopicId, int aType) {
		Map<String, String> p = params();
		p.put("couponId", String.valueOf(aCouponId));
		p.put("companyId", String.valueOf(aCompanyId));
		p.put("topicId", String.valueOf(aTopicId));
		p.put("type", String.valueOf(aType));
		// No listener is called, so the outcome is not reported.
		request("saveCouponUseInfo.jhtml", p, new Task() {
			void done(int code, Object result) {
			}
		});
	}

	public static void doGetQuickmarkUrl(final String aTaskFlag, String aSnCode) {
		Map<String, String> p = params();
		p.put("snCode", aSnCode);
		request("quickmarkUrl.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				CouponQuickmark item = new CouponQuickmark();
				item.setMsg(reply.optString("msg"));
				// data falls back to an empty object, so a missing url reads as "" while msg is
				// still kept.
				item.setUrl(data(reply).optString("url"));
				return item;
			}

			void done(int code, Object result) {
				mListener.onGetQuickmarkUrl(aTaskFlag, code, (CouponQuickmark) result);
			}
		});
	}

	public static void doGetMerchantListByCouponId(final String aTaskFlag, long aCouponId) {
		Map<String, String> p = params();
		p.put("couponId", String.valueOf(aCouponId));
		request("merchantListByCoupon.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				// Shares toMerchantList with the merchant list and the followed-merchant list, so
				// all three build the same MerchantItem.
				return toMerchantList(reply);
			}

			@SuppressWarnings("unchecked")
			void done(int code, Object result) {
				mListener.onGetMerchantListByCouponId(aTaskFlag, code, (ArrayList<MerchantItem>) result);
			}
		});
	}

	public static void doGetUserMerchantList(final String aTaskFlag) {
		request("userMerchantList.jhtml", params(), new Task() {
			Object parse(JSONObject reply) throws JSONException {
				return toMerchantList(reply);
			}

			@SuppressWarnings("unchecked")
			void done(int code, Object result) {
				mListener.onGetUserMerchantList(aTaskFlag, code, (ArrayList<MerchantItem>) result);
			}
		});
	}

	public static void doGetUserCouponList(final String aTaskFlag) {
		request("userCouponList.jhtml", params(), new Task() {
			Object parse(JSONObject reply) throws JSONException {
				ArrayList<UserCouponItem> list = new ArrayList<UserCouponItem>();
				for (JSONObject o : items(reply)) {
					UserCouponItem item = new UserCouponItem();
					item.setCouponId(o.optLong("couponId"));
					item.setCouponName(o.optString("couponName"));
					item.setCouponImg(o.optString("couponImg"));
					item.setPraise(o.optInt("praise"));
					item.setCouponUseType(o.optInt("couponUseType", 6));
					item.setVip(o.optInt("vip"));
					item.setPrintyxdate(o.optString("printyxdate"));
					item.setExpired(o.optBoolean("expired"));
					item.setMerchantId(o.optLong("merchantId"));
					item.setMerchantName(o.optString("merchantName"));
					item.setSnCode(o.optString("snCode"));
					item.setSnExpire(o.optString("snExpire"));
					item.setRule(o.optString("rule"));
					item.setLongitude(o.optString("longitude"));
					item.setLatitude(o.optString("latitude"));
					// The favorite field is set to true for each item rather than read from the
					// reply.
					item.setFavorite(true);
					list.add(item);
				}
				return list;
			}

			@SuppressWarnings("unchecked")
			void done(int code, Object result) {
				mListener.onGetUserCouponList(aTaskFlag, code, (ArrayList<UserCouponItem>) result);
			}
		});
	}

	public static void doGetTerminalList(final String aTaskFlag, String aLongitude, String aLatitude, int aPageNo) {
		Map<String, String> p = params();
		// The area comes from the stored setting, not from an argument, and the page size is fixed
		// at 15.
		p.put("areaId", String.valueOf(ApplicationTalvoRa.getInstance().getSettingAreaId()));
		p.put("longitude", aLongitude);
		p.put("latitude", aLatitude);
		p.put("pageNo", String.valueOf(aPageNo));
		p.put("pageSize", "15");
		request("terminalList.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				ArrayList<TerminalItem> list = new ArrayList<TerminalItem>();
				for (JSONObject o : items(reply)) {
					TerminalItem item = new TerminalItem();
					item.setTerminalId(o.optLong("terminalId"));
					item.setTerminalName(o.optString("terminalName"));
					item.setAddress(o.optString("address"));
					item.setLongitude(o.optString("longitude"));
					item.setLatitude(o.optString("latitude"));
					// Distance is read as a long; a missing key gives 0.
					item.setDistance(o.optLong("distance"));
					list.add(item);
				}
				return list;
			}

			@SuppressWarnings("unchecked")
			void done(int code, Object result) {
				mListener.onGetTerminalList(aTaskFlag, code, (ArrayList<TerminalItem>) result);
			}
		});
	}

	public static void doGetReportError(ErrorReport aReport) {
		Map<String, String> p = params();
		// Each of the report's getters is sent as it is, as one form field.
		p.put("merchantId", aReport.getMerchantId());
		p.put("couponId", aReport.getCouponId());
		p.put("companyName", aReport.getCompanyName());
		p.put("companyAddress", aReport.getCompanyAddress());
		p.put("companyPhone", aReport.getCompanyPhone());
		p.put("companyCoord", aReport.getCompanyCoord());
		p.put("companyNoExecute", aReport.getCompanyNoExecute());
		p.put("mobile", aReport.getMobile());
		p.put("remake", aReport.getRemake());
		p.put("rests", aReport.getRests());
		p.put("source", aReport.getSource());
		request("reportError.jhtml", p, new Task() {
			void done(int code, Object result) {
			}
		});
	}

	// ------------------------------------------------------------------ 推荐/专题

	public static void doGetRecommentTags(final String aTaskFlag, int aPageNo, int aPageSize) {
		Map<String, String> p = params();
		// The area comes from the stored setting, while the page number and size come from the
		// caller.
		p.put("areaId", String.valueOf(ApplicationTalvoRa.getInstance().getSettingAreaId()));
		p.put("pageNo", String.valueOf(aPageNo));
		p.put("pageSize", String.valueOf(aPageSize));
		request("recommendTags.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				ArrayList<RecommendTagItem> list = new ArrayList<RecommendTagItem>();
				for (JSONObject o : items(reply)) {
					// Each record builds one item through the constructor, and missing keys give 0
					// or "".
					list.add(new RecommendTagItem(o.optInt("tagsId"), o.optString("tagsName"), o.optInt("schemesId"),
							o.optString("tagsLogo")));
				}
				return list;
			}

			@SuppressWarnings("unchecked")
			void done(int code, Object result) {
				mListener.onGetRecommendTags(aTaskFlag, code, (ArrayList<RecommendTagItem>) result);
			}
		});
	}

	public static void doGetRecommendList(final String aTaskFlag, int aTagId, int aPageNo, int aPageSize) {
		Map<String, String> p = params();
		p.put("areaId", String.valueOf(ApplicationTalvoRa.getInstance().getSettingAreaId()));
		p.put("tagId", String.valueOf(aTagId));
		p.put("pageNo", String.valueOf(aPageNo));
		p.put("pageSize", String.valueOf(aPageSize));
		request("recommendList.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				ArrayList<RecommendItem> list = new ArrayList<RecommendItem>();
				for (JSONObject o : items(reply)) {
					RecommendItem item = new RecommendItem();
					item.setTitle(o.optString("title"));
					item.setMsg(o.optString("msg"));
					item.setNote(o.optString("note"));
					item.setPigPicPath(o.optString("pigPicPath"));
					item.setNormalPicPath(o.optString("normalPicPath"));
					item.setJumpState(o.optInt("jumpState"));
					item.setJumpcontentid(o.optLong("jumpContentId"));
					item.setJumpContentName(o.optString("jumpContentName"));
					item.setState(o.optInt("state"));
					// A missing seq reads as 0.
					item.setSeq(o.optDouble("seq", 0));
					item.setOriginalprice(o.optString("originalprice"));
					item.setSaleprice(o.optString("saleprice"));
					list.add(item);
				}
				return list;
			}

			@SuppressWarnings("unchecked")
			void done(int code, Object result) {
				mListener.onGetRecommendList(aTaskFlag, code, (ArrayList<RecommendItem>) result);
			}
		});
	}

	public static void doGetRecommendTopList(final String aTaskFlag, long aTopicId) {
		Map<String, String> p = params();
		p.put("topicId", String.valueOf(aTopicId));
		request("recommendTopList.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				ArrayList<RecommendTopItem> list = new ArrayList<RecommendTopItem>();
				for (JSONObject o : items(reply)) {
					RecommendTopItem item = new RecommendTopItem();
					item.setMasterplateid(o.optLong("masterplateid"));
					item.setPhoto(o.optString("photo"));
					item.setPosition(o.optInt("position"));
					item.setTypes(o.optInt("types"));
					item.setContentid(o.optLong("contentid"));
					item.setContentname(o.optString("contentname"));
					list.add(item);
				}
				return list;
			}

			@SuppressWarnings("unchecked")
			void done(int code, Object result) {
				mListener.onGetRecommendTopList(aTaskFlag, code, (ArrayList<RecommendTopItem>) result);
			}
		});
	}

	public static void doGetRecommendTopTemplate(final String aTaskFlag, long aMasterplateId) {
		Map<String, String> p = params();
		p.put("masterplateid", String.valueOf(aMasterplateId));
		request("recommendTopTemplate.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				// The url text is returned as given. Resolving it against the server is left to a
				// later download through getUrl.
				return data(reply).optString("url");
			}

			void done(int code, Object result) {
				mListener.onGetRecommendTopTemplate(aTaskFlag, code, (String) result);
			}
		});
	}

	// ------------------------------------------------------------------ 使用记录/二维码/反馈

	public static void doLoadUserCou(final String aTaskFlag) {
		// Captured so that each item records the number the list was asked for.
		final String mobile = ApplicationTalvoRa.getInstance().getUserPhoneNum();
		Map<String, String> p = params();
		p.put("mobile", mobile);
		request("usedCouponList.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				ArrayList<UsageHistoryCouponItem> list = new ArrayList<UsageHistoryCouponItem>();
				for (JSONObject o : items(reply)) {
					UsageHistoryCouponItem item = new UsageHistoryCouponItem();
					item.setCouponId(o.optLong("couponId"));
					item.setCouponName(o.optString("couponName"));
					item.setCouponImg(o.optString("couponImg"));
					item.setCouponUseType(o.optInt("couponUseType", 6));
					item.setVip(o.optInt("vip"));
					item.setSnCode(o.optString("snCode"));
					item.setSnExpire(o.optString("snExpire"));
					item.setSnCodeImage(o.optString("snCodeImage"));
					item.setMerchantId(o.optLong("merchantId"));
					item.setMerchantName(o.optString("merchantName"));
					item.setRule(o.optString("rule"));
					item.setLongitude(o.optString("longitude"));
					item.setLatitude(o.optString("latitude"));
					item.setExpired(o.optBoolean("expired"));
					item.setFavorite(o.optBoolean("favorite"));
					// The mobile number, not the user id, is stored as the item's user.
					item.setUserId(mobile);
					list.add(item);
				}
				return list;
			}

			@SuppressWarnings("unchecked")
			void done(int code, Object result) {
				mListener.onLoadUserCou(aTaskFlag, code, (ArrayList<UsageHistoryCouponItem>) result);
			}
		});
	}

	public static void doGetWinList(final String aTaskFlag, int aPageNo, int aPageSize) {
		Map<String, String> p = params();
		p.put("pageNo", String.valueOf(aPageNo));
		p.put("pageSize", String.valueOf(aPageSize));
		request("winList.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				ArrayList<WinItem> list = new ArrayList<WinItem>();
				for (JSONObject o : items(reply)) {
					WinItem item = new WinItem();
					item.setId(o.optInt("id"));
					item.setSnCode(o.optString("snCode"));
					item.setGameName(o.optString("gameName"));
					// exchangeDate is kept as text, whatever JSON type it arrives in.
					item.setExchangeDate(o.optString("exchangeDate"));
					item.setLogoPic(o.optString("logoPic"));
					item.setTypes(o.optInt("types"));
					item.setTitle(o.optString("title"));
					item.setBrandName(o.optString("brandName"));
					list.add(item);
				}
				return list;
			}

			@SuppressWarnings("unchecked")
			void done(int code, Object result) {
				mListener.onGetWinList(aTaskFlag, code, (ArrayList<WinItem>) result);
			}
		});
	}

	public static void doGetExchangeList(final String aTaskFlag, int aPageNo, int aPageSize, String aNonce,
			String aTimeStamp, String aSignature) {
		Map<String, String> p = params();
		// The stored phone number is sent, and the nonce, timestamp and signature are passed
		// through as given.
		p.put("mobile", ApplicationTalvoRa.getInstance().getUserPhoneNum());
		p.put("pageNo", String.valueOf(aPageNo));
		p.put("pageSize", String.valueOf(aPageSize));
		p.put("nonce", aNonce);
		p.put("timestamp", aTimeStamp);
		p.put("signature", aSignature);
		request("exchangeList.jhtml", p, new Task() {
			Object parse(JSONObject reply) throws JSONException {
				ArrayList<ExchangeItem> list = new ArrayList<ExchangeItem>();
				for (JSONObject o : items(reply)) {
					ExchangeItem item = new ExchangeItem();
					item.setId(o.optInt("id"));
					item.setSnCode(o.optString("snCode"));
					item.setGiftName(o.optString("giftName"));
					item.setExchangeDate(o.optString("exchangeDate"));
					item.setGiftCode(o.optString("giftCode"));
					item.setLogoPic(o.optString("logoPic"));
					item.setTypes(o.optInt("types"));
					item.setPageCount(o.optInt("pageCount"));
					item.setMobile(o.optString("mobile"));
					item.setTitle(o.optString("title"));
					item.setBrandName(o.optString("brandName"));
					item.setCouponId(o.optString("couponId"));
					list.add(item);
				}
				return list;
			}

			@SuppressWarnings("unchecked")
			void done(int code, Object result) {
				mListener.onGetExchangeList(aTaskFlag, code, (ArrayList<ExchangeItem>) result);
			}
		});
	}

	public static void doQrCodeLoginVerify(final String aTaskFlag, String aTerminalName, String aTerminalTime) {
		Map<String, String> p = params();
		p.put("terminalName", aTerminalName);
		p.put("terminalTime", aTerminalTime);
		request("qrLogin.jhtml", p, new Task() {
			void done(int code, Object result) {
				mListener.onQrCodeLoginVerify(aTaskFlag, code, (String) result);
			}
		});
	}

	public static void doQrCodeVerify(final String aTaskFlag, String aTerminalName, int aMerchantId, int aCouponId,
			String aTerminalTime) {
		Map<String, String> p = params();
		p.put("terminalName", aTerminalName);
		p.put("merchantId", String.valueOf(aMerchantId));
		p.put("couponId", String.valueOf(aCouponId));
		p.put("terminalTime", aTerminalTime);
		request("qrVerify.jhtml", p, new Task() {
			void done(int code, Object result) {
				mListener.onQrCodeVerify(aTaskFlag, code, (String) result);
			}
		});
	}

	public static void doQrCodeVerifyNew(final String aTaskFlag, String aCode) {
		Map<String, String> p = params();
		p.put("code", aCode);
		request("qrVerifyNew.jhtml", p, new Task() {
			// The scanned text was sent as it is, and the reply's msg is passed on for the screen
			// to read.
			void done(int code, Object result) {
				mListener.onQrCodeVerifyNew(aTaskFlag, code, (String) result);
			}
		});
	}

	public static void doFeedBack(final String aTaskFlag, String aContact, String aContent) {
		Map<String, String> p = params();
		p.put("contact", aContact);
		p.put("content", aContent);
		request("feedback.jhtml", p, new Task() {
			void done(int code, Object result) {
				mListener.onFeedBack(aTaskFlag, code, (String) result);
			}
		});
	}

	// ------------------------------------------------------------------ 图片/文件下载

	/**
	 * 图片：本地已有时直接读取，否则下载到aSavePath；图片在aHandler上解码并缩成w×h(-1：原大小)后回调onEnd("", aSavePath, bitmap)
	 */
	public static void doGetTalvoRaImage(String aUrl, String aSavePath, Handler aHandler, int aWidth, int aHeight,
			INetManagerDownload aCallback) {
		// An existing file at aSavePath goes straight to ImageLoadTask without any network
		// request. Otherwise the file is fetched first and then handled by ImageDownloadTask with
		// the same size.
		if (!StringUtils.isEmpty(aSavePath) && new File(aSavePath).isFile()) {
			new ImageLoadTask(aHandler, aWidth, aHeight, aCallback, aSavePath).onEnd(aSavePath);
			return;
		}
		download(aUrl, aSavePath, new ImageDownloadTask(aHandler, aCallback, aWidth, aHeight, aSavePath));
	}

	public static void doGetTalvoRaImage(String aUrl, String aSavePath, Handler aHandler, INetManagerDownload aCallback) {
		// -1 for both sides keeps the picture's own size.
		doGetTalvoRaImage(aUrl, aSavePath, aHandler, -1, -1, aCallback);
	}

	/** 二维码图片：总是重新下载 */
	public static void doQuickmarkImage(String aTaskFlag, String aUrl, String aSavePath, Handler aHandler, int aWidth,
			int aHeight, INetManagerDownload aCallback) {
		// There is no local check, so an existing file is replaced by the new download.
		download(aUrl, aSavePath, new ImageDownloadTask(aHandler, aCallback, aWidth, aHeight, aSavePath));
	}

	/** 专题模板HTML：下载到aSavePath后在aHandler上回调onEnd */
	public static void doGetTalvoRaHtml(String aUrl, String aSavePath, Handler aHandler, INetManagerDownload aCallback) {
		// The HTML goes through ImageDownloadTask with -1 sizes, just like an image.
		download(aUrl, aSavePath, new ImageDownloadTask(aHandler, aCallback, -1, -1, aSavePath));
	}

	/**
	 * 后台下载到临时文件再改名为aSavePath，结束时aTask.onEnd(成功 ? aSavePath : "")
	 */
	private static void download(final String aUrl, final String aSavePath, final ImageDownloadTask aTask) {
		// Without both a url and a path, onEnd("") runs at once on the caller's thread. Otherwise
		// onEnd runs later on a download thread.
		if (StringUtils.isEmpty(aUrl) || StringUtils.isEmpty(aSavePath)) {
			aTask.onEnd("");
			return;
		}
		// Up to three downloads run at once, in parallel with the request thread.
		mDownloadExecutor.execute(new Runnable() {
			public void run() {
				boolean ok = false;
				try {
					// The thread id in the name keeps two threads that save the same path from
					// sharing a temporary file, for example "x.png.57.tmp" and "x.png.58.tmp".
					File temp = new File(aSavePath + "." + Thread.currentThread().getId() + ".tmp");
					// The && skips the rename when downLoadNew returns false, so a file appears at
					// aSavePath only through this rename, after the download finished.
					ok = HttpUtils.downLoadNew(getUrl(aUrl), temp.getPath()) && temp.renameTo(new File(aSavePath));
					if (!ok) {
						// A failed download or a failed rename removes the temporary file.
						temp.delete();
					}
				} catch (Exception e) {
					LogControl.e(TAG, "download " + aUrl + " : " + e);
				}
				// ok stays false when an exception was thrown, so the task receives "".
				aTask.onEnd(ok ? aSavePath : "");
			}
		});
	}

	// ------------------------------------------------------------------ 请求与解析

	/** 应答中的URL：绝对地址或相对于服务器地址 */
	static String getUrl(String aUrl) throws IOException {
		// Standard URL resolution applies. With a base ending in "/json/", "tags/3.png" becomes
		// the base plus "tags/3.png", "/path/x.jpg" replaces the base's whole path, and an
		// absolute URL is kept. A malformed base or URL throws MalformedURLException, which is an
		// IOException.
		return new URL(new URL(getServer()), aUrl).toString();
	}

	private static String getServer() {
		// The property is read on each call, so setting it changes the server for later requests.
		// request appends the endpoint directly, so the base needs its trailing "/".
		return System.getProperty("talvora.server", DEFAULT_SERVER);
	}

	/** 每个请求都带的参数：当前登录用户 */
	private static Map<String, String> params() {
		// Insertion order is kept, so userId and token are always the first two fields, even when
		// a method puts them again.
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("userId", String.valueOf(ApplicationTalvoRa.getInstance().getLoginUserId()));
		p.put("token", ApplicationTalvoRa.getInstance().getUserToken());
		return p;
	}

	/**
	 * 一个请求的应答处理：parse在code为"0"时解析应答(默认取msg)，抛出异常视为失败；done得到返回码和解析结果(失败时为null)
	 */
	private static abstract class Task {
		Object parse(JSONObject reply) throws JSONException {
			// optString gives "" when msg is missing, so register-style calls pass "" rather than
			// null on a handled reply without msg.
			return reply.optString("msg");
		}

		/**
		 * done runs for every request, success or not, so every screen waiting on a call gets an
		 * answer.
		 */
		abstract void done(int code, Object result);
	}

	private static void request(final String aEndpoint, final Map<String, String> aParams, final Task aTask) {
		// The runnable is queued and the caller returns at once. With one thread, a slow request
		// holds back every call queued after it.
		mRequestExecutor.execute(new Runnable() {
			public void run() {
				int code;
				Object result = null;
				try {
					// IOException failures from HttpUtils.post become RET_NET_ERROR. A body that
					// is not a JSON object throws JSONException and becomes RET_FAILED.
					String body = HttpUtils.post(getServer() + aEndpoint, aParams);
					LogControl.i(TAG, "回包(" + aEndpoint + ") = " + body);
					JSONObject reply = new JSONObject(body);
					// optString also turns a numeric 0 into "0", so either form counts as handled.
					// Any other code skips parse, and result stays null.
					if ("0".equals(reply.optString("code"))) {
						result = aTask.parse(reply);
						// The code is set only after parse returns, so a parse that throws ends in
						// the generic catch with RET_FAILED.
						code = RET_OK;
					} else {
						code = RET_FAILED;
					}
				} catch (IOException e) {
					LogControl.e(TAG, aEndpoint + " : " + e);
					code = RET_NET_ERROR;
				} catch (Exception e) {
					LogControl.e(TAG, aEndpoint + " : " + e);
					code = RET_FAILED;
					result = null;
				}
				try {
					// done runs exactly once per request, on the request thread, with a null
					// result whenever the code is not RET_OK. Exceptions it throws are logged, so
					// the next queued request still runs.
					aTask.done(code, result);
				} catch (Exception e) {
					LogControl.e(TAG, aEndpoint + " : " + e);
				}
			}
		});
	}

	/** data为对象时返回它，否则返回空对象(各字段取默认值) */
	private static JSONObject data(JSONObject aReply) {
		JSONObject o = aReply.optJSONObject("data");
		// Callers then read every field through opt calls, which return 0, "" or false on the
		// empty object.
		return o == null ? new JSONObject() : o;
	}

	/** data数组中的对象，没有data时为空 */
	private static ArrayList<JSONObject> items(JSONObject aReply) throws JSONException {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = aReply.optJSONArray("data");
		// A missing data value, or one that is not an array, yields an empty list. An element that
		// is not an object throws, which fails the whole reply.
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	/**
	 * Shared by login and user info; missing keys leave 0 or "".
	 */
	private static UserItem toUser(JSONObject o) {
		UserItem item = new UserItem();
		item.setId(o.optLong("id"));
		item.setAccountId(o.optLong("accountId"));
		item.setMobile(o.optString("mobile"));
		item.setToken(o.optString("token"));
		item.setUsergrade(o.optInt("usergrade"));
		item.setExpiredate(o.optLong("expiredate"));
		item.setUserName(o.optString("userName"));
		item.setSex(o.optInt("sex"));
		item.setBirthday(o.optString("birthday"));
		item.setEmail(o.optString("email"));
		item.setAddress(o.optString("address"));
		return item;
	}

	/**
	 * Fields common to list items and the detail, so both are filled the same way.
	 */
	private static void setMerchantBase(MerchantBase aItem, JSONObject o) {
		aItem.setCompanyId(o.optLong("companyId"));
		aItem.setCompanyName(o.optString("companyName"));
		aItem.setLogo(o.optString("logo"));
		aItem.setLongitude(o.optString("longitude"));
		aItem.setLatitude(o.optString("latitude"));
		aItem.setPraiseNum(o.optInt("praiseNum"));
		aItem.setCoufalg(o.optBoolean("coufalg"));
		aItem.setSmsfalg(o.optBoolean("smsfalg"));
	}

	private static ArrayList<MerchantItem> toMerchantList(JSONObject aReply) throws JSONException {
		ArrayList<MerchantItem> list = new ArrayList<MerchantItem>();
		for (JSONObject o : items(aReply)) {
			MerchantItem item = new MerchantItem();
			setMerchantBase(item, o);
			item.setSummary(o.optString("summary"));
			item.setAddress(o.optString("address"));
			// A missing key gives null, while a key present with an empty value gives "", so
			// screens can tell no number from an empty one.
			item.setServiceTel(o.has("serviceTel") ? o.optString("serviceTel") : null);
			item.setDistance(o.optLong("distance"));
			list.add(item);
		}
		return list;
	}

	private static class DaemonThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
			// All threads of both pools get the same name. As daemon threads they do not keep the
			// runtime alive.
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	}
}
