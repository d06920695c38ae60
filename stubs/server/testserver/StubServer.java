/*
 * Test stand-in for the app's JSON server. It answers the protocol in the class comment of
 * cn.talvora.easyanywhere.service.NetManager. Its data comes from stubs/server/data.json, read relative to the
 * project root (the working directory of the tests). Per-user state is kept in memory. The server uses the
 * wall clock (new Date()), not Robolectric's System.currentTimeMillis.
 */
package testserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * start() starts it once on 127.0.0.1 and sets "talvora.server". setDown(true) makes every request fail with
 * HTTP 500. reset() reloads the data and drops all state. The getters return the last SMS code and what was
 * posted to feedback, reportError, saveCouponUseInfo, qrLogin and setUserInfo.
 */
public class StubServer implements HttpHandler {

	private static final String DATA_FILE = "stubs/server/data.json";
	private static final String[] REGISTER_KEYS = { "register.example", "DES_KEY_PLACEHOLDER" };
	private static final String FORGOT_KEY = "appvendor.example";
	private static final String QR_KEY = "YOUR_DES_KEY";
	private static final String SCORE_SIGN_KEY = "CLIENT_SHA_KEY_PLACEHOLDER";
	private static final String EXCHANGE_SIGN_KEY = "YOUR_SIGNATURE_KEY";
	private static final long DAY = 24L * 3600 * 1000;

	private static StubServer sInstance;
	private static String sBase;
	private static volatile boolean sDown;

	private JSONObject mData;
	private JSONObject mLimits;
	private Map<Long, JSONObject> mAreas, mNodes, mMerchants, mCoupons, mTerminals, mGames, mTopics;
	private List<User> mUsers;
	private Set<String> mImages;
	private Map<String, String[]> mSms;
	private Map<String, Chain> mChains;
	private Map<String, List<Map<String, String>>> mStored;
	private String mLastSmsCode;
	private final Random mRandom = new Random();

	private static class User {
		JSONObject o;
		Set<Long> follows = new LinkedHashSet<Long>(), coupons = new LinkedHashSet<Long>();
		List<JSONObject> sns = new ArrayList<JSONObject>(), wins = new ArrayList<JSONObject>(),
				exchanges = new ArrayList<JSONObject>();
		Map<Long, Integer> gamePlays = new HashMap<Long, Integer>();
		String scoreDay = "", playDay = "";
		int playsToday;

		long id() {
			return o.optLong("id");
		}
	}

	/** A register / forgot-password token: which number, which flow, which step made it, when. */
	private static class Chain {
		String phone, flow;
		int step;
		long time;
	}

	// ------------------------------------------------------------------ public API

	public static synchronized String start() {
		if (sInstance == null) {
			try {
				System.setProperty("java.awt.headless", "true");
				StubServer lInstance = new StubServer();
				lInstance.load();
				InetAddress lHost = InetAddress.getLoopbackAddress();
				final HttpServer lServer = HttpServer.create(new InetSocketAddress(lHost, 0), 0);
				lServer.createContext("/", lInstance);
				lServer.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "StubServer");
						t.setDaemon(true);
						return t;
					}
				}));
				// started from a daemon thread so that its dispatcher thread is a daemon too
				Thread lStarter = new Thread(new Runnable() {
					public void run() {
						lServer.start();
					}
				});
				lStarter.setDaemon(true);
				lStarter.start();
				lStarter.join();
				sBase = "http://" + lHost.getHostAddress() + ":" + lServer.getAddress().getPort() + "/json/";
				sInstance = lInstance;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("talvora.server", sBase);
		// the welcome picture's fixed host (WelcomeImageTask) points here too
		System.setProperty("talvora.hosts", "http://i.coupons.example/=" + sBase);
		return sBase;
	}

	public static void setDown(boolean aDown) {
		sDown = aDown;
	}

	public static void reset() {
		synchronized (sInstance) {
			try {
				sInstance.load();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static String getLastSmsCode() {
		synchronized (sInstance) {
			return sInstance.mLastSmsCode;
		}
	}

	/** Adds a message (keys as in data.json "messages") that later userMessageList replies include, until reset(). */
	public static void addMessage(JSONObject aMessage) throws Exception {
		synchronized (sInstance) {
			sInstance.mData.getJSONArray("messages").put(aMessage);
		}
	}

	public static List<Map<String, String>> getFeedback() {
		return getStored("feedback.jhtml");
	}

	public static List<Map<String, String>> getReports() {
		return getStored("reportError.jhtml");
	}

	public static List<Map<String, String>> getCouponUses() {
		return getStored("saveCouponUseInfo.jhtml");
	}

	public static List<Map<String, String>> getTerminalLogins() {
		return getStored("qrLogin.jhtml");
	}

	public static List<Map<String, String>> getUserInfoPosts() {
		return getStored("setUserInfo.jhtml");
	}

	private static List<Map<String, String>> getStored(String aEndpoint) {
		synchronized (sInstance) {
			List<Map<String, String>> l = sInstance.mStored.get(aEndpoint);
			return l == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(l);
		}
	}

	// ------------------------------------------------------------------ data

	private void load() throws Exception {
		mData = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), "UTF-8"));
		mLimits = mData.getJSONObject("limits");
		mAreas = index(mData.getJSONArray("areas"), "areaId");
		mNodes = index(mData.getJSONArray("nodes"), "nodeId");
		mMerchants = index(mData.getJSONArray("merchants"), "id");
		mCoupons = index(mData.getJSONArray("coupons"), "id");
		mTerminals = index(mData.getJSONArray("terminals"), "id");
		mGames = index(mData.getJSONArray("games"), "id");
		mTopics = index(mData.getJSONArray("topics"), "id");
		mImages = new HashSet<String>();
		collectImages(mData);
		mUsers = new ArrayList<User>();
		for (JSONObject o : list(mData.getJSONArray("users"))) {
			User u = new User();
			u.o = o;
			o.put("expiredate", time(o.optString("expiredate")));
			for (JSONObject a : list(o.getJSONArray("accounts"))) {
				for (String k : new String[] { "registerTime", "expireDate", "memberRegisterTime" }) {
					a.put(k, time(a.optString(k)));
				}
			}
			for (int i = 0; i < o.getJSONArray("follows").length(); i++) {
				u.follows.add(o.getJSONArray("follows").getLong(i));
			}
			for (int i = 0; i < o.getJSONArray("coupons").length(); i++) {
				u.coupons.add(o.getJSONArray("coupons").getLong(i));
			}
			for (JSONObject s : list(o.getJSONArray("sncodes"))) {
				s.put("expire", time(s.getString("expire")));
				u.sns.add(s);
			}
			for (String k : new String[] { "wins", "exchanges" }) {
				for (JSONObject w : list(o.getJSONArray(k))) {
					w.put("exchangeDate", time(w.getString("exchangeDate")));
					("wins".equals(k) ? u.wins : u.exchanges).add(w);
				}
			}
			mUsers.add(u);
		}
		mSms = new HashMap<String, String[]>();
		mChains = new HashMap<String, Chain>();
		mStored = new HashMap<String, List<Map<String, String>>>();
		mLastSmsCode = null;
	}

	private static Map<Long, JSONObject> index(JSONArray a, String aKey) throws Exception {
		Map<Long, JSONObject> m = new LinkedHashMap<Long, JSONObject>();
		for (JSONObject o : list(a)) {
			m.put(o.getLong(aKey), o);
		}
		return m;
	}

	private void collectImages(Object aValue) throws Exception {
		if (aValue instanceof JSONObject) {
			Iterator<?> it = ((JSONObject) aValue).keys();
			while (it.hasNext()) {
				collectImages(((JSONObject) aValue).get((String) it.next()));
			}
		} else if (aValue instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) aValue).length(); i++) {
				collectImages(((JSONArray) aValue).get(i));
			}
		} else if (aValue instanceof String && ((String) aValue).endsWith(".png")) {
			mImages.add(((String) aValue).replaceFirst("^/", ""));
		}
	}

	// ------------------------------------------------------------------ HTTP

	public void handle(HttpExchange aExchange) throws IOException {
		try {
			if (sDown) {
				send(aExchange, 500, "text/plain", "down".getBytes("UTF-8"));
				return;
			}
			String lPath = aExchange.getRequestURI().getPath();
			String lName = lPath.startsWith("/json/") ? lPath.substring(6) : lPath.substring(1);
			if ("POST".equals(aExchange.getRequestMethod())) {
				Map<String, String> p = form(new String(readAll(aExchange.getRequestBody()), "UTF-8"));
				String lReply;
				synchronized (this) {
					lReply = call(lName, p).toString();
				}
				send(aExchange, 200, "application/json; charset=UTF-8", lReply.getBytes("UTF-8"));
			} else {
				byte[] lBody;
				synchronized (this) {
					lBody = file(lName);
				}
				if (lBody == null) {
					send(aExchange, 404, "text/plain", "not found".getBytes("UTF-8"));
				} else {
					send(aExchange, 200, lName.endsWith(".png") ? "image/png"
							: lName.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream", lBody);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(aExchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			aExchange.close();
		}
	}

	private static void send(HttpExchange aExchange, int aStatus, String aType, byte[] aBody) throws IOException {
		aExchange.getResponseHeaders().set("Content-Type", aType);
		aExchange.sendResponseHeaders(aStatus, aBody.length);
		OutputStream os = aExchange.getResponseBody();
		os.write(aBody);
		os.close();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = is.read(b)) != -1) {
			bos.write(b, 0, n);
		}
		return bos.toByteArray();
	}

	private static Map<String, String> form(String aBody) throws Exception {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String pair : aBody.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return p;
	}

	/** GET: images named in the data, QR images of issued sn codes, templates, the update package. */
	private byte[] file(String aName) throws Exception {
		if (aName.startsWith("qr/") && aName.endsWith(".png")) {
			String sn = aName.substring(3, aName.length() - 4);
			return findSn(sn) == null ? null : qrPng(sn);
		}
		if (mImages.contains(aName)) {
			return solidPng(aName);
		}
		if (aName.startsWith("template/") && aName.endsWith(".html")) {
			String t = mData.getJSONObject("templates").optString(aName.substring(9, aName.length() - 5), null);
			return t == null ? null : t.getBytes("UTF-8");
		}
		JSONObject v = mData.getJSONObject("version");
		if (aName.equals(v.getString("appDownUrl"))) {
			return ("EASYANYWHERE-UPDATE " + v.getString("versionName") + "\n").getBytes("UTF-8");
		}
		return null;
	}

	private static byte[] solidPng(String aName) throws Exception {
		int rgb = Color.HSBtoRGB((aName.hashCode() & 0xff) / 255f, 0.45f, 0.9f);
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		return png(img);
	}

	private static byte[] qrPng(String aText) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(aText, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++) {
			for (int y = 0; y < m.getHeight(); y++) {
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		return png(img);
	}

	private static byte[] png(BufferedImage aImage) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(aImage, "png", bos);
		return bos.toByteArray();
	}

	// ------------------------------------------------------------------ endpoints

	private JSONObject call(String aName, Map<String, String> p) throws Exception {
		User u = auth(p);
		switch (aName) {
		case "loginScore.jhtml": return loginScore(u, p);
		case "appUserCount.jhtml": return ok("", new JSONObject().put("count", mData.getLong("userCountBase") + mUsers.size()));
		case "areaList.jhtml": return areaList(p);
		case "hotTags.jhtml": return ok("", mData.getJSONArray("hotTags"));
		case "checkVersion.jhtml": return checkVersion(p);
		case "nodeList.jhtml": return ok("", mData.getJSONArray("nodes"));
		case "loadMaterialPicture.jhtml":
			return ok("", new JSONObject().put("material", new JSONObject().put("pictureurl", mData.getString("welcome"))));
		case "userMessageList.jhtml": return messages(u, p);
		case "login.jhtml": return login(p);
		case "register.jhtml": return register(p);
		case "forgotPassword.jhtml": return forgotPassword(p);
		case "changePassword.jhtml": return changePassword(u, p);
		case "checkInviteCode.jhtml": return checkInviteCode(p);
		case "userScore.jhtml": return u == null ? noUser() : ok("", new JSONObject().put("score", String.valueOf(u.o.getInt("points"))));
		case "userInfo.jhtml": return u == null ? noUser() : ok("", userRecord(u));
		case "setUserInfo.jhtml": return setUserInfo(u, p);
		case "accountList.jhtml": return accountList(u);
		case "setMainAccount.jhtml": return setMainAccount(u, p);
		case "merchantList.jhtml": return merchantList(p);
		case "merchantDetail.jhtml": return merchantDetail(u, p);
		case "couponList.jhtml": return couponList(p);
		case "favoriteMerchant.jhtml": return favorite(u, mMerchants, u == null ? null : u.follows, num(p, "companyId"), true, -1);
		case "unFavoriteMerchant.jhtml": return favorite(u, mMerchants, u == null ? null : u.follows, num(p, "companyId"), false, -1);
		case "favoriteCoupon.jhtml":
			return favorite(u, mCoupons, u == null ? null : u.coupons, num(p, "couponId"), true, mLimits.getInt("collectCoupons"));
		case "unFavoriteCoupon.jhtml": return favorite(u, mCoupons, u == null ? null : u.coupons, num(p, "couponId"), false, -1);
		case "couponDetail.jhtml": return couponDetail(u, p);
		case "downloadSncode.jhtml": return downloadSncode(u, p);
		case "saveCouponUseInfo.jhtml": return store(aName, p);
		case "quickmarkUrl.jhtml": return quickmarkUrl(p);
		case "merchantListByCoupon.jhtml": return merchantListByCoupon(p);
		case "userMerchantList.jhtml": return userMerchantList(u);
		case "userCouponList.jhtml": return userCouponList(u);
		case "terminalList.jhtml": return terminalList(p);
		case "reportError.jhtml": return store(aName, p);
		case "recommendTags.jhtml": return recommendTags(p);
		case "recommendList.jhtml": return recommendList(p);
		case "recommendTopList.jhtml": return recommendTopList(p);
		case "recommendTopTemplate.jhtml": return recommendTopTemplate(p);
		case "usedCouponList.jhtml": return usedCouponList(u);
		case "winList.jhtml": return winList(u, p);
		case "exchangeList.jhtml": return exchangeList(u, p);
		case "qrLogin.jhtml": return qrLogin(u, p);
		case "qrVerify.jhtml": return qrVerify(u, p);
		case "qrVerifyNew.jhtml": return qrVerifyNew(u, p);
		case "feedback.jhtml": return s(p, "content").trim().length() == 0 ? ok("1000", null) : store(aName, p);
		default: return reply("404", "unknown endpoint " + aName, null);
		}
	}

	private JSONObject loginScore(User u, Map<String, String> p) throws Exception {
		if (!signed(SCORE_SIGN_KEY, p)) {
			return reply("1", "signature error", null);
		}
		if (u == null) {
			return noUser();
		}
		String lToday = day(now());
		if (!lToday.equals(u.scoreDay)) {
			u.scoreDay = lToday;
			u.o.put("loginCount", u.o.getInt("loginCount") + 1);
			u.o.put("points", u.o.getInt("points") + score(u.o.getInt("loginCount")));
		}
		int lCount = u.o.getInt("loginCount");
		JSONArray lList = new JSONArray();
		for (int i = 1; i <= num(p, "days"); i++) {
			lList.put(String.valueOf(score(i)));
		}
		return ok("2000", new JSONObject().put("msg", "连续登录" + lCount + "天，今日获得" + score(lCount) + "积分")
				.put("logincount", lCount).put("list", lList));
	}

	private int score(int aDay) throws Exception {
		JSONArray s = mData.getJSONArray("loginScores");
		return s.getInt(Math.min(aDay, s.length()) - 1);
	}

	private JSONObject areaList(Map<String, String> p) throws Exception {
		long lParent = num(p, "parentId");
		JSONArray a = new JSONArray();
		for (JSONObject o : mAreas.values()) {
			if (lParent == -1 || o.getLong("parentId") == lParent) {
				a.put(o);
			}
		}
		return ok("", a);
	}

	private JSONObject checkVersion(Map<String, String> p) throws Exception {
		// always the newest version (the app compares the codes itself); forced below "forceBelow"
		JSONObject v = new JSONObject(mData.getJSONObject("version").toString());
		return ok("", v.put("force", v.getBoolean("force") || num(p, "versionCode") < v.optInt("forceBelow")));
	}

	private JSONObject messages(User u, Map<String, String> p) throws Exception {
		long lUserId = u == null ? 0 : u.id();
		List<JSONObject> a = new ArrayList<JSONObject>();
		for (JSONObject m : list(mData.getJSONArray("messages"))) {
			if ((m.getLong("user") == 0 || m.getLong("user") == lUserId) && m.getLong("msg_id") > num(p, "maxId")) {
				a.add(copy(m, "msg_id", "title", "contents", "couponid", "types", "remarks")
						.put("creatdate", String.valueOf(time(m.getString("creatdate")))));
			}
		}
		// newest first
		Collections.sort(a, new Comparator<JSONObject>() {
			public int compare(JSONObject o1, JSONObject o2) {
				return Long.valueOf(o2.optString("creatdate")).compareTo(Long.valueOf(o1.optString("creatdate")));
			}
		});
		return ok("", new JSONArray(a));
	}

	// ------------------------------------------------------------------ user account

	private JSONObject login(Map<String, String> p) throws Exception {
		User u = userByMobile(s(p, "mobile"));
		if (u == null) {
			return ok("0002", null);
		}
		if (!u.o.getString("password").equalsIgnoreCase(s(p, "password"))) {
			return ok("0001", null);
		}
		u.o.put("token", newToken());
		return ok("2000", userRecord(u));
	}

	private JSONObject register(Map<String, String> p) throws Exception {
		String lPhone = s(p, "accounts"), lToken = s(p, "token");
		int lStep = (int) num(p, "step");
		if (lStep == 1) {
			if (lToken.length() == 0) {
				return ok("0", null);
			}
			if (!lToken.equalsIgnoreCase(des(REGISTER_KEYS[0], lPhone)) && !lToken.equalsIgnoreCase(des(REGISTER_KEYS[1], lPhone))) {
				return ok("3", null);
			}
			if (userByMobile(lPhone) != null) {
				return ok("1053", null);
			}
			return sendSms(lPhone) ? ok("2000_" + chain(lPhone, "register", 1), null) : ok("6", null);
		}
		Chain c = mChains.get(lToken);
		if (c == null || !c.phone.equals(lPhone) || !"register".equals(c.flow) || c.step != lStep - 1) {
			return ok("3", null);
		}
		if (now() - c.time > mLimits.getInt("smsValidMinutes") * 60000L) {
			return ok("4", null);
		}
		if (lStep == 2) {
			if (!s(p, "sncode").equals(mSms.get(lPhone)[0])) {
				return ok("7", null);
			}
			mChains.remove(lToken);
			return ok("2000_" + chain(lPhone, "register", 2), null);
		}
		if (userByMobile(lPhone) != null) {
			return ok("1053", null);
		}
		if (s(p, "password").length() == 0) {
			return ok("0", null);
		}
		mChains.remove(lToken);
		long lId = 0;
		for (User o : mUsers) {
			lId = Math.max(lId, o.id());
		}
		User u = new User();
		u.o = new JSONObject().put("id", lId + 1).put("accountId", 0).put("mobile", lPhone).put("password", s(p, "password"))
				.put("token", newToken()).put("usergrade", 1).put("expiredate", 0).put("points", 0).put("loginCount", 0)
				.put("userName", "").put("sex", 0).put("birthday", "").put("email", "").put("address", "")
				.put("inviteCodes", new JSONArray()).put("accounts", new JSONArray()).put("versions", s(p, "versions"))
				.put("mobilesystem", s(p, "mobilesystem")).put("ditch", s(p, "ditch"));
		mUsers.add(u);
		JSONObject lInvite = invite(s(p, "invitecode"));
		if (lInvite != null && !lInvite.getBoolean("used")) {
			lInvite.put("used", true);
		}
		return ok("2000_" + u.o.getString("token"), null);
	}

	private JSONObject forgotPassword(Map<String, String> p) throws Exception {
		String lPhone = s(p, "accounts"), lToken = s(p, "token");
		int lStep = (int) num(p, "step");
		User u = userByMobile(lPhone);
		if (u == null) {
			return ok("0000", null);
		}
		if (lStep == 1) {
			if (!lToken.equalsIgnoreCase(des(FORGOT_KEY, lPhone))) {
				return ok("0003", null);
			}
			return sendSms(lPhone) ? ok("2000_" + chain(lPhone, "forgot", 1), null) : ok("0005", null);
		}
		Chain c = mChains.get(lToken);
		if (c == null || !c.phone.equals(lPhone) || !"forgot".equals(c.flow) || c.step != lStep - 1) {
			return ok("0003", null);
		}
		if (now() - c.time > mLimits.getInt("smsValidMinutes") * 60000L) {
			return ok("0004", null);
		}
		if (lStep == 2) {
			if (!s(p, "sncode").equals(mSms.get(lPhone)[0])) {
				return ok("0007", null);
			}
			mChains.remove(lToken);
			return ok("2000_" + chain(lPhone, "forgot", 2), null);
		}
		if (s(p, "password").length() == 0) {
			return ok("0003", null);
		}
		mChains.remove(lToken);
		u.o.put("password", s(p, "password"));
		return ok("2000_" + chain(lPhone, "forgot", 3), null);
	}

	/** Sends (prints) a new 6-digit code unless the number had its daily number of codes; mSms: code, day, count. */
	private boolean sendSms(String aPhone) throws Exception {
		String[] s = mSms.get(aPhone);
		String lToday = day(now());
		int lCount = s != null && lToday.equals(s[1]) ? Integer.parseInt(s[2]) : 0;
		if (lCount >= mLimits.getInt("smsPerDay")) {
			return false;
		}
		String lCode = String.format("%06d", mRandom.nextInt(1000000));
		mSms.put(aPhone, new String[] { lCode, lToday, String.valueOf(lCount + 1) });
		mLastSmsCode = lCode;
		System.out.println("[StubServer] SMS to " + aPhone + ": 您的验证码是" + lCode);
		return true;
	}

	private String chain(String aPhone, String aFlow, int aStep) {
		Chain c = new Chain();
		c.phone = aPhone;
		c.flow = aFlow;
		c.step = aStep;
		c.time = now();
		String t = newToken();
		mChains.put(t, c);
		return t;
	}

	private JSONObject changePassword(User u, Map<String, String> p) throws Exception {
		User m = userByMobile(s(p, "mobile"));
		if (m == null) {
			return ok("0002", null);
		}
		if (u != m || s(p, "password").length() == 0) {
			return ok("0003", null);
		}
		u.o.put("password", s(p, "password"));
		return ok("2000", null);
	}

	private JSONObject checkInviteCode(Map<String, String> p) throws Exception {
		JSONObject i = invite(s(p, "invitecode"));
		return i == null ? ok("1000", null) : ok("2000", new JSONObject().put("state", i.getBoolean("used") ? 1 : 0));
	}

	private JSONObject invite(String aCode) throws Exception {
		for (User u : mUsers) {
			for (JSONObject i : list(u.o.getJSONArray("inviteCodes"))) {
				if (aCode.length() > 0 && i.getString("code").equalsIgnoreCase(aCode)) {
					return i;
				}
			}
		}
		return null;
	}

	private JSONObject setUserInfo(User u, Map<String, String> p) throws Exception {
		store("setUserInfo.jhtml", p);
		if (u == null) {
			return ok("0002", null);
		}
		for (User o : mUsers) {
			if (o != u && s(p, "userName").length() > 0 && s(p, "userName").equals(o.o.getString("userName"))) {
				return ok("0009", null);
			}
			if (o != u && s(p, "email").length() > 0 && s(p, "email").equalsIgnoreCase(o.o.getString("email"))) {
				return ok("0010", null);
			}
		}
		for (String k : new String[] { "userName", "birthday", "email", "address" }) {
			if (s(p, k).length() > 0) {
				u.o.put(k, s(p, k));
			}
		}
		if (num(p, "sex") != 0) {
			u.o.put("sex", num(p, "sex"));
		}
		return ok("2000", null);
	}

	private JSONObject accountList(User u) throws Exception {
		if (u == null) {
			return noUser();
		}
		JSONArray a = new JSONArray();
		for (JSONObject o : list(u.o.getJSONArray("accounts"))) {
			long lExpire = o.getLong("expireDate");
			a.put(copy(o, "accountId", "accountType", "registerTime", "accountNumber", "expireDate", "loginName", "memberId",
					"memberRegisterTime").put("moblie", u.o.getString("mobile")).put("state", lExpire > 0 && lExpire < now() ? 0 : 1));
		}
		return ok("", a);
	}

	private JSONObject setMainAccount(User u, Map<String, String> p) throws Exception {
		if (u == null) {
			return noUser();
		}
		for (JSONObject o : list(u.o.getJSONArray("accounts"))) {
			if (o.getLong("accountId") == num(p, "accountId")) {
				u.o.put("accountId", num(p, "accountId"));
				return ok("2000", null);
			}
		}
		return ok("1000", null);
	}

	private JSONObject userRecord(User u) throws Exception {
		return copy(u.o, "id", "accountId", "mobile", "token", "usergrade", "expiredate", "userName", "sex", "birthday", "email",
				"address");
	}

	// ------------------------------------------------------------------ merchants / coupons

	private JSONObject merchantList(Map<String, String> p) throws Exception {
		String lKeyword = s(p, "keyword").trim();
		if (lKeyword.matches("\\d+-.+-\\d+")) {
			lKeyword = lKeyword.substring(lKeyword.indexOf('-') + 1, lKeyword.lastIndexOf('-'));
		}
		long lArea = num(p, "areaId"), lNode = num(p, "nodeId"), lUsage = num(p, "usage");
		final double[] lAt = location(p);
		List<JSONObject> lFound = new ArrayList<JSONObject>();
		for (JSONObject m : mMerchants.values()) {
			String lText = m.getString("name") + m.getString("summary") + m.getString("address")
					+ mNodes.get(m.getLong("node")).getString("nodeName");
			if ((lArea == 0 || under(mAreas, "parentId", m.getLong("area"), lArea))
					&& (lNode == 0 || under(mNodes, "parentId", m.getLong("node"), lNode)) && lText.contains(lKeyword)
					&& (lUsage == 0 || hasCoupon(m, lUsage == 1 ? 4 : 6))) {
				lFound.add(merchantRecord(m, lAt));
			}
		}
		if (lAt != null) {
			sortByDistance(lFound);
		}
		return ok("", page(lFound, p));
	}

	private JSONObject merchantDetail(User u, Map<String, String> p) throws Exception {
		JSONObject m = mMerchants.get(num(p, "companyId"));
		if (m == null) {
			return reply("1", "1000", null);
		}
		JSONObject d = merchantRecord(m, null).put("nodeId", m.getLong("node")).put("areaId", m.getLong("area"))
				.put("telephone", join(m.getJSONArray("tel"), ",")).put("content", m.getString("content"))
				.put("bus", m.getString("bus")).put("favorite", u != null && u.follows.contains(m.getLong("id")));
		for (String k : new String[] { "wifi", "room", "rebate", "park", "card" }) {
			d.put(k, join(m.getJSONArray("facilities"), ",").contains(k));
		}
		d.remove("summary");
		d.remove("serviceTel");
		return ok("", d);
	}

	private JSONObject couponList(Map<String, String> p) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : couponsOf(num(p, "companyId"))) {
			l.add(couponRecord(c).put("indate", c.getString("expire")));
		}
		return ok("", page(l, p));
	}

	private JSONObject favorite(User u, Map<Long, JSONObject> aAll, Set<Long> aSet, long aId, boolean aAdd, int aLimit)
			throws Exception {
		if (u == null) {
			return ok("0003", null);
		}
		if (!aAll.containsKey(aId)) {
			return ok("1000", null);
		}
		if (aAdd) {
			if (aSet.contains(aId)) {
				return ok("1051", null);
			}
			if (aLimit >= 0 && aSet.size() >= aLimit) {
				return ok("1052", null);
			}
			aSet.add(aId);
			return ok("2000", null);
		}
		return aSet.remove(aId) ? ok("2000", null) : ok("1050", null);
	}

	private JSONObject couponDetail(User u, Map<String, String> p) throws Exception {
		JSONObject c = mCoupons.get(num(p, "couponId"));
		if (c == null || expired(c)) {
			return ok("", null);
		}
		return ok("", couponRecord(c).put("rule", c.getString("rule")).put("explain", c.getString("explain"))
				.put("remark", c.getString("remark")).put("favorite", u != null && u.coupons.contains(c.getLong("id")))
				.put("originalprice", c.getString("originalprice")).put("saleprice", c.getString("saleprice")));
	}

	private JSONObject downloadSncode(User u, Map<String, String> p) throws Exception {
		if (u == null) {
			return ok("4", null);
		}
		JSONObject c = mCoupons.get(num(p, "couponId"));
		if (c == null) {
			return ok("1015", null);
		}
		if (expired(c)) {
			return ok("1020", null);
		}
		String lDenied = c.getInt("vip") != 0 ? memberDenied(u, "1024") : null;
		if (lDenied != null) {
			return ok(lDenied, null);
		}
		JSONObject sn = currentSn(u, c.getLong("id"));
		if (sn == null || num(p, "type") == 2) {
			if (sn == null && c.getInt("stock") <= 0) {
				return ok("1002", null);
			}
			if (sn == null) {
				c.put("stock", c.getInt("stock") - 1);
			}
			u.sns.remove(sn);
			sn = issueSn(u, c);
		}
		return ok("", new JSONObject().put("snCode", sn.getString("sn")).put("snExpired", String.valueOf(sn.getLong("expire")))
				.put("couponName", c.getString("name")).put("snCodeImage", "qr/" + sn.getString("sn") + ".png"));
	}

	private JSONObject quickmarkUrl(Map<String, String> p) throws Exception {
		String sn = s(p, "snCode");
		return findSn(sn) == null ? ok("1000", null) : ok("OK", new JSONObject().put("url", "qr/" + sn + ".png"));
	}

	private JSONObject merchantListByCoupon(Map<String, String> p) throws Exception {
		JSONArray a = new JSONArray();
		JSONObject c = mCoupons.get(num(p, "couponId"));
		if (c != null) {
			JSONObject m = mMerchants.get(c.getLong("merchant"));
			a.put(merchantRecord(m, null));
			for (JSONObject b : list(m.optJSONArray("branches"))) {
				JSONObject r = merchantRecord(m, null);
				for (String k : new String[] { "address", "longitude", "latitude" }) {
					r.put(k, b.get(k));
				}
				a.put(r.put("companyName", b.getString("name")).put("serviceTel", join(b.getJSONArray("tel"), "、")));
			}
		}
		return ok("", a);
	}

	private JSONObject userMerchantList(User u) throws Exception {
		if (u == null) {
			return noUser();
		}
		JSONArray a = new JSONArray();
		for (long id : u.follows) {
			a.put(merchantRecord(mMerchants.get(id), null));
		}
		return ok("", a);
	}

	private JSONObject userCouponList(User u) throws Exception {
		if (u == null) {
			return noUser();
		}
		JSONArray a = new JSONArray();
		for (long id : u.coupons) {
			JSONObject c = mCoupons.get(id), m = mMerchants.get(c.getLong("merchant")), sn = currentSn(u, id);
			JSONObject r = couponRecord(c).put("printyxdate", c.getString("expire")).put("expired", expired(c))
					.put("merchantId", m.getLong("id")).put("merchantName", m.getString("name")).put("rule", c.getString("rule"))
					.put("longitude", m.getDouble("longitude")).put("latitude", m.getDouble("latitude"));
			if (sn != null) {
				r.put("snCode", sn.getString("sn")).put("snExpire", String.valueOf(sn.getLong("expire")));
			}
			a.put(r);
		}
		return ok("", a);
	}

	private JSONObject terminalList(Map<String, String> p) throws Exception {
		double[] lAt = location(p);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject t : mTerminals.values()) {
			if (num(p, "areaId") == 0 || under(mAreas, "parentId", t.getLong("area"), num(p, "areaId"))) {
				JSONObject r = new JSONObject().put("terminalId", t.getLong("id")).put("terminalName", t.getString("name"))
						.put("address", t.getString("address")).put("longitude", t.getDouble("longitude"))
						.put("latitude", t.getDouble("latitude"));
				if (lAt != null) {
					r.put("distance", distance(lAt, t));
				}
				l.add(r);
			}
		}
		if (lAt != null) {
			sortByDistance(l);
		}
		return ok("", page(l, p));
	}

	// ------------------------------------------------------------------ recommend

	private JSONObject recommendTags(Map<String, String> p) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject t : list(mData.getJSONArray("recommendTags"))) {
			if (t.getLong("area") == num(p, "areaId")) {
				l.add(copy(t, "tagsId", "tagsName", "schemesId", "tagsLogo"));
			}
		}
		return ok("", page(l, p));
	}

	private JSONObject recommendList(Map<String, String> p) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject r : list(mData.getJSONArray("recommends"))) {
			if (r.getLong("tag") == num(p, "tagId")) {
				l.add(copy(r, "title", "msg", "note", "jumpState", "jumpContentId", "jumpContentName", "seq", "originalprice",
						"saleprice").put("pigPicPath", r.getString("pic")).put("normalPicPath", r.getString("pic")).put("state", 1));
			}
		}
		Collections.sort(l, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(a.optDouble("seq"), b.optDouble("seq"));
			}
		});
		return ok("", page(l, p));
	}

	private JSONObject recommendTopList(Map<String, String> p) throws Exception {
		JSONArray a = new JSONArray();
		JSONObject t = mTopics.get(num(p, "topicId"));
		if (t != null) {
			for (JSONObject i : list(t.getJSONArray("items"))) {
				a.put(copy(i, "photo", "position", "types", "contentid", "contentname").put("masterplateid", t.getLong("masterplateid")));
			}
		}
		return ok("", a);
	}

	private JSONObject recommendTopTemplate(Map<String, String> p) throws Exception {
		String lId = String.valueOf(num(p, "masterplateid"));
		return ok("", mData.getJSONObject("templates").has(lId) ? new JSONObject().put("url", "template/" + lId + ".html") : null);
	}

	// ------------------------------------------------------------------ usage records, QR, feedback

	private JSONObject usedCouponList(User u) throws Exception {
		if (u == null) {
			return noUser();
		}
		JSONArray a = new JSONArray();
		for (int i = u.sns.size() - 1; i >= 0; i--) {
			JSONObject sn = u.sns.get(i), c = mCoupons.get(sn.getLong("coupon")), m = mMerchants.get(c.getLong("merchant"));
			a.put(copy(c, "vip").put("couponId", c.getLong("id")).put("couponName", c.getString("name") + "(" + m.getString("name").replace('(', '（').replace(')', '）') + ")")
					.put("couponImg", c.getString("img")).put("couponUseType", c.getInt("type")).put("snCode", sn.getString("sn"))
					.put("snExpire", String.valueOf(sn.getLong("expire"))).put("snCodeImage", "qr/" + sn.getString("sn") + ".png")
					.put("merchantId", m.getLong("id")).put("merchantName", m.getString("name")).put("rule", c.getString("rule"))
					.put("longitude", m.getDouble("longitude")).put("latitude", m.getDouble("latitude"))
					.put("expired", sn.getLong("expire") < now()).put("favorite", u.coupons.contains(c.getLong("id"))));
		}
		return ok("", a);
	}

	private JSONObject winList(User u, Map<String, String> p) throws Exception {
		if (u == null) {
			return noUser();
		}
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject w : u.wins) {
			JSONObject r = copy(w, "id", "snCode", "gameName", "exchangeDate", "types");
			if (w.getInt("types") == 0) {
				JSONObject c = mCoupons.get(Long.parseLong(w.getString("gameName")));
				r.put("logoPic", c.getString("img")).put("title", c.getString("name"))
						.put("brandName", mMerchants.get(c.getLong("merchant")).getString("name"));
			} else {
				r.put("title", mGames.get(w.getLong("game")).getString("name"));
			}
			l.add(r);
		}
		return ok("", page(byDateDesc(l), p));
	}

	private JSONObject exchangeList(User u, Map<String, String> p) throws Exception {
		if (!signed(EXCHANGE_SIGN_KEY, p)) {
			return reply("1", "signature error", null);
		}
		if (u == null) {
			return noUser();
		}
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject e : u.exchanges) {
			JSONObject r = copy(e, "id", "snCode", "giftName", "exchangeDate", "giftCode", "logoPic", "types")
					.put("pageCount", u.exchanges.size()).put("mobile", u.o.getString("mobile")).put("title", e.getString("giftName"));
			if (e.getInt("types") == 1) {
				JSONObject c = mCoupons.get(e.getLong("coupon"));
				r.put("couponId", String.valueOf(c.getLong("id"))).put("title", c.getString("name")).put("logoPic", c.getString("img"))
						.put("brandName", mMerchants.get(c.getLong("merchant")).getString("name"));
			}
			l.add(r);
		}
		return ok("", page(byDateDesc(l), p));
	}

	private JSONObject qrLogin(User u, Map<String, String> p) throws Exception {
		if (u == null) {
			return ok("0003", null);
		}
		if (terminal(s(p, "terminalName")) == null) {
			return ok("1001", null);
		}
		return store("qrLogin.jhtml", p);
	}

	private JSONObject qrVerify(User u, Map<String, String> p) throws Exception {
		JSONObject t = terminal(s(p, "terminalName")), c = mCoupons.get(num(p, "couponId"));
		if (t == null) {
			return ok("1001", null);
		}
		if (u == null) {
			return ok("0003", null);
		}
		if (c == null || c.getLong("merchant") != num(p, "merchantId") || c.getInt("type") != 4) {
			return ok("1015", null);
		}
		if (expired(c)) {
			return ok("1020", null);
		}
		String lDenied = c.getInt("vip") != 0 ? memberDenied(u, "1005") : null;
		if (lDenied != null) {
			return ok(lDenied, null);
		}
		if (c.getInt("stock") <= 0) {
			return ok("1002", null);
		}
		if (!t.getBoolean("paper")) {
			return ok("4000", null);
		}
		c.put("stock", c.getInt("stock") - 1);
		issueSn(u, c).put("printedAt", t.getString("name"));
		return ok("2000", null);
	}

	/** The scanned text: DES of "4,gameId,terminalName". */
	private JSONObject qrVerifyNew(User u, Map<String, String> p) throws Exception {
		String lText = undes(QR_KEY, s(p, "code"));
		String[] f = lText == null ? new String[0] : lText.split(",");
		if (f.length < 3 || !"4".equals(f[0].trim()) || !f[1].trim().matches("\\d+")) {
			return ok("0", null);
		}
		JSONObject g = mGames.get(Long.parseLong(f[1].trim()));
		if (terminal(f[2].trim()) == null) {
			return ok("1001", null);
		}
		if (g == null) {
			return ok("3001", null);
		}
		if (u == null) {
			return ok("1002", null);
		}
		if (g.getInt("vip") != 0 && memberDenied(u, "1005") != null) {
			return ok("1005", null);
		}
		if (!day(now()).equals(u.playDay)) {
			u.playDay = day(now());
			u.playsToday = 0;
		}
		if (u.playsToday >= mLimits.getInt("playsPerDay")) {
			return ok("3004", null);
		}
		if (u.o.getInt("points") < g.getInt("cost")) {
			return ok("3005", null);
		}
		JSONObject c = mCoupons.get(g.getLong("coupon"));
		if (c.getInt("stock") <= 0) {
			return ok("1000", null);
		}
		u.playsToday++;
		u.o.put("points", u.o.getInt("points") - g.getInt("cost"));
		Integer lPlays = u.gamePlays.get(g.getLong("id"));
		u.gamePlays.put(g.getLong("id"), lPlays = lPlays == null ? 1 : lPlays + 1);
		if (lPlays % g.getInt("winEvery") != 0) {
			return ok("3003", null);
		}
		c.put("stock", c.getInt("stock") - 1);
		long lId = 0;
		for (JSONObject w : u.wins) {
			lId = Math.max(lId, w.getLong("id"));
		}
		String sn = newSn();
		u.wins.add(new JSONObject().put("id", lId + 1).put("snCode", sn).put("game", g.getLong("id")).put("types", 0)
				.put("gameName", String.valueOf(c.getLong("id"))).put("exchangeDate", now()));
		return ok("2000_" + sn, null);
	}

	private JSONObject store(String aName, Map<String, String> p) {
		if (!mStored.containsKey(aName)) {
			mStored.put(aName, new ArrayList<Map<String, String>>());
		}
		mStored.get(aName).add(p);
		return ok("2000", null);
	}

	// ------------------------------------------------------------------ helpers

	private static JSONObject reply(String aCode, String aMsg, Object aData) {
		try {
			JSONObject o = new JSONObject().put("code", aCode).put("msg", aMsg);
			return aData == null ? o : o.put("data", aData);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject ok(String aMsg, Object aData) {
		return reply("0", aMsg, aData);
	}

	private static JSONObject noUser() {
		return reply("3", "0003", null);
	}

	private User auth(Map<String, String> p) {
		for (User u : mUsers) {
			if (u.id() == num(p, "userId") && s(p, "token").length() > 0 && s(p, "token").equals(u.o.optString("token"))) {
				return u;
			}
		}
		return null;
	}

	private User userByMobile(String aMobile) {
		for (User u : mUsers) {
			if (u.o.optString("mobile").equals(aMobile.trim())) {
				return u;
			}
		}
		return null;
	}

	/** null when the user may take VIP coupons: grade 2, or above 2 with a running membership. */
	private static String memberDenied(User u, String aExpiredCode) {
		int lGrade = u.o.optInt("usergrade");
		return lGrade < 2 ? "1005" : lGrade > 2 && u.o.optLong("expiredate") < now() ? aExpiredCode : null;
	}

	private JSONObject terminal(String aName) throws Exception {
		for (JSONObject t : mTerminals.values()) {
			if (t.getString("name").equals(aName)) {
				return t;
			}
		}
		return null;
	}

	private List<JSONObject> couponsOf(long aMerchantId) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : mCoupons.values()) {
			if (c.getLong("merchant") == aMerchantId && !expired(c)) {
				l.add(c);
			}
		}
		return l;
	}

	private boolean hasCoupon(JSONObject m, int aType) throws Exception {
		for (JSONObject c : couponsOf(m.getLong("id"))) {
			if (c.getInt("type") == aType) {
				return true;
			}
		}
		return false;
	}

	private JSONObject merchantRecord(JSONObject m, double[] aAt) throws Exception {
		long lId = m.getLong("id");
		int lFollowers = 0;
		for (User u : mUsers) {
			lFollowers += u.follows.contains(lId) ? 1 : 0;
		}
		JSONObject r = new JSONObject().put("companyId", lId).put("companyName", m.getString("name")).put("logo", m.getString("logo"))
				.put("summary", m.getString("summary")).put("address", m.getString("address"))
				.put("longitude", m.getDouble("longitude")).put("latitude", m.getDouble("latitude"))
				.put("praiseNum", m.getInt("praise") + lFollowers).put("coufalg", hasCoupon(m, 4)).put("smsfalg", hasCoupon(m, 6));
		if (m.getJSONArray("tel").length() > 0) {
			r.put("serviceTel", join(m.getJSONArray("tel"), "、"));
		}
		if (aAt != null) {
			r.put("distance", distance(aAt, m));
		}
		return r;
	}

	private JSONObject couponRecord(JSONObject c) throws Exception {
		int lCollectors = 0;
		for (User u : mUsers) {
			lCollectors += u.coupons.contains(c.getLong("id")) ? 1 : 0;
		}
		return new JSONObject().put("couponId", c.getLong("id")).put("couponName", c.getString("name"))
				.put("couponImg", c.getString("img")).put("praise", c.getInt("praise") + lCollectors)
				.put("couponUseType", c.getInt("type")).put("vip", c.getInt("vip"));
	}

	private static boolean expired(JSONObject c) throws Exception {
		return time(c.getString("expire")) + DAY <= now();
	}

	private JSONObject currentSn(User u, long aCouponId) throws Exception {
		JSONObject lFound = null;
		for (JSONObject sn : u.sns) {
			if (sn.getLong("coupon") == aCouponId && sn.getLong("expire") >= now()) {
				lFound = sn;
			}
		}
		return lFound;
	}

	private JSONObject issueSn(User u, JSONObject c) throws Exception {
		long lExpire = Math.min(now() + mLimits.getInt("snDays") * DAY, time(c.getString("expire")) + DAY - 1);
		JSONObject sn = new JSONObject().put("coupon", c.getLong("id")).put("sn", newSn()).put("expire", lExpire);
		u.sns.add(sn);
		return sn;
	}

	/** An sn code known to the server: issued for a coupon, won in a game or got in an exchange. */
	private JSONObject findSn(String aSn) throws Exception {
		for (User u : mUsers) {
			for (List<JSONObject> l : Arrays.asList(u.sns, u.wins, u.exchanges)) {
				for (JSONObject o : l) {
					if (aSn.length() > 0 && aSn.equals(o.has("sn") ? o.getString("sn") : o.optString("snCode"))) {
						return o;
					}
				}
			}
		}
		return null;
	}

	private String newSn() throws Exception {
		String sn;
		do {
			sn = String.valueOf(1000000000L + (long) (mRandom.nextDouble() * 8999999999L));
		} while (findSn(sn) != null);
		return sn;
	}

	private String newToken() {
		return Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE) + Long.toHexString(now());
	}

	/** Whether aId is aRoot or lies below it, following aParentKey upwards. */
	private static boolean under(Map<Long, JSONObject> aAll, String aParentKey, long aId, long aRoot) {
		for (int i = 0; i < 10 && aId != 0; i++) {
			if (aId == aRoot) {
				return true;
			}
			JSONObject o = aAll.get(aId);
			aId = o == null ? 0 : o.optLong(aParentKey);
		}
		return false;
	}

	/** {latitude, longitude} of the request, or null when unknown. */
	private static double[] location(Map<String, String> p) {
		try {
			double lLon = Double.parseDouble(s(p, "longitude")), lLat = Double.parseDouble(s(p, "latitude"));
			return lLon == 0 && lLat == 0 ? null : new double[] { lLat, lLon };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Haversine distance in metres. */
	private static long distance(double[] aAt, JSONObject o) throws Exception {
		double lLat = Math.toRadians(o.getDouble("latitude")), lLat0 = Math.toRadians(aAt[0]);
		double dLat = lLat - lLat0, dLon = Math.toRadians(o.getDouble("longitude") - aAt[1]);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lLat0) * Math.cos(lLat) * Math.pow(Math.sin(dLon / 2), 2);
		return Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
	}

	private static void sortByDistance(List<JSONObject> l) {
		Collections.sort(l, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(a.optLong("distance"), b.optLong("distance"));
			}
		});
	}

	private static List<JSONObject> byDateDesc(List<JSONObject> l) {
		Collections.sort(l, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(b.optLong("exchangeDate"), a.optLong("exchangeDate"));
			}
		});
		return l;
	}

	private static JSONArray page(List<JSONObject> l, Map<String, String> p) {
		long lSize = num(p, "pageSize") <= 0 ? l.size() : num(p, "pageSize");
		long lFrom = (Math.max(1, num(p, "pageNo")) - 1) * lSize;
		JSONArray a = new JSONArray();
		for (long i = lFrom; i < l.size() && i < lFrom + lSize; i++) {
			a.put(l.get((int) i));
		}
		return a;
	}

	private static boolean signed(String aKey, Map<String, String> p) throws Exception {
		String[] lParts = { aKey, s(p, "timestamp"), s(p, "nonce") };
		Arrays.sort(lParts);
		byte[] d = MessageDigest.getInstance("SHA-1").digest((lParts[0] + lParts[1] + lParts[2]).getBytes("UTF-8"));
		return hex(d).equalsIgnoreCase(s(p, "signature"));
	}

	private static String des(String aKey, String aText) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(aKey.getBytes("UTF-8"))));
		return hex(c.doFinal(aText.getBytes("UTF-8")));
	}

	private static String undes(String aKey, String aHex) {
		try {
			byte[] b = new byte[aHex.length() / 2];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) Integer.parseInt(aHex.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(aKey.getBytes("UTF-8"))));
			return new String(c.doFinal(b), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static String hex(byte[] aBytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : aBytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static JSONObject copy(JSONObject o, String... aKeys) throws Exception {
		JSONObject r = new JSONObject();
		for (String k : aKeys) {
			if (o.has(k)) {
				r.put(k, o.get(k));
			}
		}
		return r;
	}

	private static List<JSONObject> list(JSONArray a) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++) {
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	private static String join(JSONArray a, String aSep) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length(); i++) {
			sb.append(i > 0 ? aSep : "").append(a.getString(i));
		}
		return sb.toString();
	}

	private static String s(Map<String, String> p, String aKey) {
		String v = p.get(aKey);
		return v == null ? "" : v;
	}

	private static long num(Map<String, String> p, String aKey) {
		try {
			return Long.parseLong(s(p, aKey).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The wall clock: Robolectric replaces System.currentTimeMillis in the classes it loads. */
	private static long now() {
		return new Date().getTime();
	}

	private static String day(long aTime) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(aTime));
	}

	/** "yyyy-MM-dd" or "yyyy-MM-dd HH:mm" to ms; "" is 0. */
	private static long time(String aText) throws Exception {
		if (aText.length() == 0) {
			return 0;
		}
		return new SimpleDateFormat(aText.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(aText).getTime();
	}
}
