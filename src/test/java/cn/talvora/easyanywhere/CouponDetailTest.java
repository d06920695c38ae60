/*
 * Drives ActivityCouponDetail and ActivityMerchantCouponSub under Robolectric against
 * testserver.StubServer, which setUp starts and resets before each test. A coupon screen is opened
 * either by openFromMerchant, which clicks the coupon's row in a merchant detail and reuses the
 * Intent that screen starts, or by hand-built intents shaped like the other starters' intents.
 * login writes the user prefs the checks read. The tests then assert on views, toasts, dialogs,
 * the DBUseHistoryCoupon table and the requests StubServer recorded.
 */
package cn.talvora.easyanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.talvora.easyanywhere.db.DBUseHistoryCoupon;
import cn.talvora.easyanywhere.model.MerchantBase;
import cn.talvora.easyanywhere.model.SingleMapItem;
import cn.talvora.easyanywhere.model.UsageHistoryCouponItem;
import cn.talvora.easyanywhere.model.UserCouponItem;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.UmengShare;
import cn.talvora.easyanywhere.module.discount.ActivityCouponDetail;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantCouponSub;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetailReportError;
import cn.talvora.easyanywhere.module.more.ActivityMoreSingleMap;
import cn.talvora.easyanywhere.module.more.ActivityMoreTerminals;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.module.usercenter.ActivityUsercenterUpgrade;

import com.umeng.socialize.controller.UMSocialService;

/**
 * The Coupon detail issue: ActivityCouponDetail opened as its starters open it, its coupon code (get, refresh, QR
 * image) under the login and membership checks, its "more" pop-up and the branches (ActivityMerchantCouponSub).
 */
@RunWith(RobolectricTestRunner.class)
public class CouponDetailTest {
	/**
	 * Prefix of the extra keys; for example, P + "model_item_id" gives
	 * cn.talvora.easyanywhere.model_item_id.
	 */
	private static final String P = "cn.talvora.easyanywhere.";
	/**
	 * Set by every open call; tests run pause, stop and destroy on it before reopening a coupon,
	 * so only one coupon screen is live.
	 */
	private ActivityController<ActivityCouponDetail> mCoupon;

	@Before
	public void setUp() {
		testserver.StubServer.start();
		// Clears what earlier tests left recorded; the size checks on getCouponUses and getReports
		// assume a fresh start.
		testserver.StubServer.reset();
		ApplicationTalvoRa.getInstance().setSettingAreaId(101);
		// Off by default, so only the recommend-topic test sends a topic with its use.
		ApplicationTalvoRa.getInstance().getData().setRecommend(false);
	}

	@After
	public void tearDown() {
		// Undoes the down state the cache test sets, so later tests reach the server again.
		testserver.StubServer.setDown(false);
		ApplicationTalvoRa.getInstance().getData().setRecommend(false);
	}

	@Test
	public void couponFromTheServerThenFromTheCache() {
		// This title is coupon 2001, the id reopened below with the server down.
		ActivityCouponDetail lCoupon = openFromMerchant(1001, "蜀香火锅锅底半价券");
		assertEquals(View.VISIBLE, lCoupon.findViewById(R.id.act_coupon_price_container).getVisibility());
		assertEquals("34", text(lCoupon, R.id.act_coupon_saleprice));
		assertEquals("原价：68元", text(lCoupon, R.id.act_coupon_originalprice));
		assertEquals("锅底半价，每桌限用一张", text(lCoupon, R.id.act_coupon_info));
		assertTrue(text(lCoupon, R.id.use_rule).startsWith("使用规则"));
		// the picture from the server
		ImageView lLogo = (ImageView) lCoupon.findViewById(R.id.act_coupon_logo);
		Screens.waitFor(() -> hasBitmap(lLogo));
		// the rule dialog
		lCoupon.findViewById(R.id.use_rule_detail).performClick();
		Dialog lRule = ShadowDialog.getLatestDialog();
		assertTrue(lRule.isShowing() && lRule.findViewById(R.id.coupon_detail_dlg) != null);
		// opened again (from a recommend list) with the server away: the stored copy is shown
		mCoupon.pause().stop().destroy();
		testserver.StubServer.setDown(true);
		// With the server down, the title can only come from the copy the first opening stored,
		// and the screen must also stay open.
		ActivityCouponDetail lAgain = open(recommendIntent(2001));
		assertEquals("蜀香火锅锅底半价券", text(lAgain, R.id.act_coupon_title));
		assertFalse(lAgain.isFinishing());
	}

	@Test
	public void expiredOrUnknownCouponClosesWithItsToast() {
		// Two ids, both expected to end the same way: the screen finishes with the same toast.
		for (long lId : new long[] { 2004L, 9999L }) {
			ActivityCouponDetail lCoupon = open(recommendIntent(lId));
			Screens.waitFor(() -> lCoupon.isFinishing());
			assertEquals("该优惠券已过期或不存在.", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void useGetsTheCodeStoresItAndRefreshesIt() {
		// a member (grade 2) and a VIP coupon
		login(4, "13600136000", "tk-chenjing-0004", 2, "");
		ActivityCouponDetail lCoupon = openFromMerchant(1002, "京味烤鸭会员专享立减50元");
		lCoupon.findViewById(R.id.coupon_use_tv).performClick();
		// The reply arrives asynchronously, so the test waits until the use layout shows before
		// reading the code.
		Screens.waitFor(() -> lCoupon.findViewById(R.id.act_coupon_use_layout).getVisibility() == View.VISIBLE);
		assertEquals("获取优惠码成功，到店出示即可使用", ShadowToast.getTextOfLatestToast());
		String lCode = text(lCoupon, R.id.act_coupon_use_code);
		// The expected form is the prefix 优惠码 and a space (four characters) followed by ten
		// digits; substring(4) below keeps only the digits.
		assertTrue(lCode, lCode.matches("优惠码 \\d{10}"));
		assertEquals("用户手机13600136000", text(lCoupon, R.id.act_coupon_use_phone));
		// The expected expiry is seven days from now: 7 * 24 * 3600 * 1000L = 604800000 ms added
		// to the current time, formatted as yyyy-MM-dd.
		String lDay = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(new java.util.Date().getTime() + 7 * 24 * 3600 * 1000L));
		assertEquals("有效期至" + lDay, text(lCoupon, R.id.act_coupon_use_date));
		assertEquals(View.GONE, lCoupon.findViewById(R.id.coupon_use_tv).getVisibility());
		// The VIP coupon of merchant 1002 is stored under coupon id 2003 for this phone, holding
		// the code's bare digits.
		assertEquals(lCode.substring(4), new DBUseHistoryCoupon(lCoupon).getOne(2003, "13600136000").getSnCode());
		// its QR image
		ImageView lQr = (ImageView) lCoupon.findViewById(R.id.act_coupon_quickmark);
		Screens.waitFor(() -> hasBitmap(lQr));
		// refresh: a new code, stored
		lCoupon.findViewById(R.id.coupon_refresh_iv).performClick();
		Screens.waitFor(() -> "优惠码已刷新".equals(ShadowToast.getTextOfLatestToast()));
		String lNew = text(lCoupon, R.id.act_coupon_use_code).substring(4);
		// Refreshing must produce different digits, and the stored row must then hold the new
		// ones.
		assertFalse(lCode.substring(4).equals(lNew));
		assertEquals(lNew, new DBUseHistoryCoupon(lCoupon).getOne(2003, "13600136000").getSnCode());
	}

	@Test
	public void aHeldCodeShowsWithItsQrImage() {
		login(1, "13800138000", "tk-zhangwei-0001", 3, "2035-12-31");
		openFromMerchant(1001, "蜀香火锅锅底半价券").findViewById(R.id.coupon_use_tv).performClick();
		Screens.waitFor(() -> "获取优惠码成功，到店出示即可使用".equals(ShadowToast.getTextOfLatestToast()));
		// The screen that fetched the code is destroyed before the same coupon is opened again.
		mCoupon.pause().stop().destroy();
		// opened again (from the usage records): the held code and its QR image, no "use"
		ActivityCouponDetail lAgain = open(recommendIntent(2001));
		// The held code shows without pressing use, and the use button stays hidden.
		assertEquals("优惠码 8801234567", text(lAgain, R.id.act_coupon_use_code));
		assertEquals(View.GONE, lAgain.findViewById(R.id.coupon_use_tv).getVisibility());
		ImageView lQr = (ImageView) lAgain.findViewById(R.id.act_coupon_quickmark);
		Screens.waitFor(() -> hasBitmap(lQr));
	}

	@Test
	public void useWhileLoggedOutOpensTheLogin() {
		// No login call precedes this, so pressing use must give the not-logged-in toast and start
		// the login screen instead of fetching a code.
		ActivityCouponDetail lCoupon = openFromMerchant(1001, "蜀香火锅锅底半价券");
		lCoupon.findViewById(R.id.coupon_use_tv).performClick();
		Screens.waitFor(() -> true);
		assertEquals("您尚未登录，请先登录", ShadowToast.getTextOfLatestToast());
		next(lCoupon, ActivityUserCenterLogin.class);
		assertEquals(View.GONE, lCoupon.findViewById(R.id.act_coupon_use_layout).getVisibility());
	}

	@Test
	public void vipCouponForAPlainUserOffersTheUpgrade() {
		// Grade 1 with no expiry: the VIP coupon of merchant 1002 shows its VIP mark and answers
		// use with the upgrade dialog.
		login(2, "13900139000", "tk-lina-0002", 1, "");
		ActivityCouponDetail lCoupon = openFromMerchant(1002, "京味烤鸭会员专享立减50元");
		assertEquals(View.VISIBLE, lCoupon.findViewById(R.id.act_coupon_vip).getVisibility());
		lCoupon.findViewById(R.id.coupon_use_tv).performClick();
		Screens.waitFor(() -> true);
		Dialog lUpgrade = ShadowDialog.getLatestDialog();
		assertTrue(lUpgrade.isShowing());
		lUpgrade.findViewById(R.id.act_usercenter_upgrade_pop_shareuse_btn).performClick();
		next(lCoupon, ActivityUsercenterUpgrade.class);
		assertEquals(View.GONE, lCoupon.findViewById(R.id.act_coupon_use_layout).getVisibility());
	}

	@Test
	public void expiredMemberIsOfferedTheRenewal() {
		// Grade 3 with an expiry already past gets the renewal text in the same dialog, whose
		// button also starts the upgrade screen.
		login(3, "13700137000", "tk-wangqiang-0003", 3, "2020-12-31");
		ActivityCouponDetail lCoupon = openFromMerchant(1002, "京味烤鸭会员专享立减50元");
		lCoupon.findViewById(R.id.coupon_use_tv).performClick();
		Screens.waitFor(() -> true);
		Dialog lRenew = ShadowDialog.getLatestDialog();
		assertEquals("亲，您的会员已经过期", ((TextView) lRenew.findViewById(R.id.act_usercenter_upgrade_pop_content_tv)).getText().toString());
		lRenew.findViewById(R.id.act_usercenter_upgrade_pop_shareuse_btn).performClick();
		next(lCoupon, ActivityUsercenterUpgrade.class);
	}

	@Test
	public void useFromARecommendTopicIsRecorded() {
		login(1, "13800138000", "tk-zhangwei-0001", 3, "2035-12-31");
		// With the recommend flag set and topic_id 8001 in the intent, the server must record
		// exactly one use of coupon 2002 carrying both ids.
		ApplicationTalvoRa.getInstance().getData().setRecommend(true); // as the recommend pages set it
		ActivityCouponDetail lCoupon = open(recommendIntent(2002).putExtra(P + "topic_id", 8001L));
		lCoupon.findViewById(R.id.coupon_use_tv).performClick();
		Screens.waitFor(() -> lCoupon.findViewById(R.id.act_coupon_use_layout).getVisibility() == View.VISIBLE);
		List<Map<String, String>> lUses = testserver.StubServer.getCouponUses();
		assertEquals(1, lUses.size());
		assertEquals("2002", lUses.get(0).get("couponId"));
		assertEquals("8001", lUses.get(0).get("topicId"));
	}

	@Test
	public void refusedCodeGetsItsToast() {
		login(1, "13800138000", "tk-zhangwei-0001", 3, "2035-12-31");
		// For merchant 1003's coupon the use ends with only the toast: the use layout stays hidden
		// and no row is stored for coupon 2005.
		ActivityCouponDetail lCoupon = openFromMerchant(1003, "云朵咖啡买一赠一");
		lCoupon.findViewById(R.id.coupon_use_tv).performClick();
		Screens.waitFor(() -> "这张券抢光了，换张试试吧".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, lCoupon.findViewById(R.id.act_coupon_use_layout).getVisibility());
		assertNull(new DBUseHistoryCoupon(lCoupon).getOne(2005, "13800138000"));
	}

	@Test
	public void moreOffersTerminalsCollectShareAndReport() {
		login(2, "13900139000", "tk-lina-0002", 1, "");
		// Runs the pop-up's entries in turn on one screen: terminals, collect and uncollect,
		// share, and report error.
		ActivityCouponDetail lCoupon = openFromMerchant(1001, "蜀香火锅菜品8折券");
		// terminals
		more(lCoupon).findViewById(R.id.popup_up).performClick();
		next(lCoupon, ActivityMoreTerminals.class);
		// collect, then uncollect
		View lMore = more(lCoupon);
		// The middle entry's label follows the collect state, so a fresh pop-up is read after each
		// toggle.
		assertEquals("收藏", ((TextView) lMore.findViewById(R.id.popup_middle)).getText().toString());
		lMore.findViewById(R.id.popup_middle).performClick();
		Screens.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, lCoupon.findViewById(R.id.act_coupon_collect).getVisibility());
		lMore = more(lCoupon);
		assertEquals("取消收藏", ((TextView) lMore.findViewById(R.id.popup_middle)).getText().toString());
		lMore.findViewById(R.id.popup_middle).performClick();
		Screens.waitFor(() -> "取消收藏成功.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, lCoupon.findViewById(R.id.act_coupon_collect).getVisibility());
		// share through the share board
		UMSocialService.sSent.clear();
		more(lCoupon).findViewById(R.id.popup_bottom).performClick();
		AlertDialog lBoard = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the board's first target; the sent content joins the merchant name and the coupon
		// title.
		shadowOf(lBoard).clickOnItem(0);
		assertEquals(1, UMSocialService.sSent.size());
		assertEquals("我在移折通发现了蜀香火锅(王府井店)的优惠券“蜀香火锅菜品8折券”，快来一起用吧！",
				UMSocialService.sSent.get(0).getShareContent());
		// report error: the merchant detail's dialog, with the coupon id
		more(lCoupon).findViewById(R.id.report_error).performClick();
		// The report dialog is the merchant detail's one, and its info_error entry starts the
		// report screen for this coupon.
		ShadowDialog.getLatestDialog().findViewById(R.id.info_error).performClick();
		Activity lReport = Screens.open(next(lCoupon, ActivityMerchantDetailReportError.class));
		lReport.findViewById(R.id.submit).performClick();
		Screens.waitFor(() -> testserver.StubServer.getReports().size() == 1);
		Map<String, String> lSent = testserver.StubServer.getReports().get(0);
		// The report carries coupon id 2002 and the mobile that login wrote.
		assertEquals("2002", lSent.get("couponId"));
		assertEquals("13900139000", lSent.get("mobile"));
	}

	@Test
	public void theShareStartedAsAThreadOpensItsBoard() throws Exception {
		UmengShare lShare = new UmengShare(openFromMerchant(1001, "蜀香火锅菜品8折券"));
		lShare.setShareContent("券");
		// UmengShare is a Thread; join only waits for the thread to end, so the board's title is
		// still waited for afterwards.
		lShare.start();
		lShare.join();
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "分享到".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
	}

	@Test
	public void uncollectedFromTheCollectedListStaysUncollected() {
		login(1, "13800138000", "tk-zhangwei-0001", 3, "2035-12-31");
		// Type 1 with a favorite UserCouponItem: the collect mark shows once loaded, and
		// uncollecting from here finishes the screen.
		ActivityCouponDetail lCoupon = open(collectedIntent(2003, 1002, "京味烤鸭(前门店)"));
		Screens.waitFor(() -> lCoupon.findViewById(R.id.act_coupon_collect).getVisibility() == View.VISIBLE);
		more(lCoupon).findViewById(R.id.popup_middle).performClick();
		Screens.waitFor(() -> lCoupon.isFinishing());
		assertEquals("取消收藏成功.", ShadowToast.getTextOfLatestToast());
		mCoupon.pause().stop().destroy();
		// the same coupon opened again, from the stored copy
		ActivityCouponDetail lAgain = open(recommendIntent(2003));
		assertEquals(View.GONE, lAgain.findViewById(R.id.act_coupon_collect).getVisibility());
		assertEquals("收藏", ((TextView) more(lAgain).findViewById(R.id.popup_middle)).getText().toString());
	}

	@Test
	public void branchesWithMapAndPhone() {
		ActivityCouponDetail lCoupon = openFromMerchant(1001, "蜀香火锅锅底半价券");
		lCoupon.findViewById(R.id.act_coupon_subbranch).performClick();
		Intent lIntent = next(lCoupon, ActivityMerchantCouponSub.class);
		// This coupon is 2001, passed to the branches screen as a plain long extra.
		assertEquals(2001L, lIntent.getLongExtra("couponId", 0));
		Activity lSub = Screens.open(lIntent);
		ListView lList = (ListView) lSub.findViewById(R.id.act_merchant_coupon_submerchant_list);
		Screens.waitFor(() -> lList.getAdapter() != null);
		// Three rows are expected, and the texts must include a branch name and an address from
		// the list.
		assertEquals(3, lList.getAdapter().getCount());
		String lTexts = Screens.texts(lList);
		assertTrue(lTexts, lTexts.contains("蜀香火锅(望京店)") && lTexts.contains("西城区西单北大街120号"));
		// a branch: its map and its phone
		lList.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, lSub.findViewById(R.id.act_merchant_coupon_submerchant_list_bottomPopView).getVisibility());
		lSub.findViewById(R.id.act_merchant_coupon_submerchant_map).performClick();
		assertEquals("蜀香火锅(望京店)", ((SingleMapItem) next(lSub, ActivityMoreSingleMap.class)
				.getSerializableExtra(P + "model_item_data")).getTitle());
		View lPop = lSub.findViewById(R.id.act_merchant_coupon_submerchant_list_bottomPopView);
		lPop.findViewById(R.id.act_merchant_coupon_submerchant_tel).performClick();
		assertEquals("tel:01064701234", shadowOf(lSub).getNextStartedActivity().getData().toString());
		// the main shop's several numbers: a chooser
		lList.performItemClick(null, 0, 0);
		lPop.findViewById(R.id.act_merchant_coupon_submerchant_tel).performClick();
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	@Test
	public void noBranchesGetItsToast() {
		// Coupon 9999 has no branches: the screen is still created and only shows its toast.
		Activity lSub = Screens.open(new Intent(ApplicationTalvoRa.getInstance(), ActivityMerchantCouponSub.class)
				.putExtra("couponId", 9999L));
		Screens.waitFor(() -> "对不起，没有找到相应商家.".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(lSub);
	}

	@Test
	public void backFromAPushReturnsToTheMainScreen() {
		// Type 4 with isNeedBackToMain, as a push gives it: the header's back button starts
		// ActivityMain and finishes the coupon screen.
		Intent lPush = recommendIntent(2001).putExtra(P + "model_item_type", 4).putExtra("isNeedBackToMain", true);
		ActivityCouponDetail lCoupon = open(lPush);
		lCoupon.findViewById(R.id.sys_header_left_btn).performClick();
		next(lCoupon, ActivityMain.class);
		assertTrue(lCoupon.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	/** The coupon detail opened from a coupon row of its merchant's detail (as recommend or push open it). */
	private ActivityCouponDetail openFromMerchant(long aMerchantId, String aCoupon) {
		// Type 3 and the merchant id open the merchant detail, whose coupon list is waited for
		// below.
		ActivityController<ActivityMerchantDetail> lMerchant = Robolectric.buildActivity(ActivityMerchantDetail.class,
				new Intent(ApplicationTalvoRa.getInstance(), ActivityMerchantDetail.class)
						.putExtra(P + "model_item_type", 3).putExtra(P + "model_item_id", aMerchantId)).setup();
		ListView lCoupons = (ListView) lMerchant.get().findViewById(R.id.act_merchantdetail_coupon_listview);
		Screens.waitFor(() -> lCoupons.getAdapter() != null && lCoupons.getAdapter().getCount() > 0);
		for (int i = 0; i < lCoupons.getAdapter().getCount(); i++) {
			// Rows are built through the adapter rather than read from the list, so every row is
			// checked even if it would not be laid out.
			View lRow = lCoupons.getAdapter().getView(i, null, lCoupons);
			if (aCoupon.equals(((TextView) lRow.findViewById(R.id.coupon_info)).getText().toString())) {
				// If no row matches, nothing starts and next below fails, naming
				// ActivityCouponDetail.
				lRow.findViewById(R.id.foucs).performClick();
			}
		}
		Intent lIntent = next(lMerchant.get(), ActivityCouponDetail.class);
		// the user stays on the coupon; the merchant screen's replies are done
		lMerchant.pause().stop().destroy();
		ActivityCouponDetail lCoupon = open(lIntent);
		// The title matching the row's text shows the coupon's own data has arrived.
		Screens.waitFor(() -> aCoupon.equals(text(lCoupon, R.id.act_coupon_title)));
		return lCoupon;
	}

	private ActivityCouponDetail open(Intent aIntent) {
		Screens.advance(1000); // a moment passes between the user's steps
		// Robolectric's setup runs the lifecycle through resume, so the screen is visible when
		// returned.
		mCoupon = Robolectric.buildActivity(ActivityCouponDetail.class, aIntent).setup();
		Screens.waitFor(() -> true);
		return mCoupon.get();
	}

	/** What the recommend lists and usage records give: type 3 and the coupon id. */
	private static Intent recommendIntent(long aCouponId) {
		return new Intent(ApplicationTalvoRa.getInstance(), ActivityCouponDetail.class)
				.putExtra(P + "model_item_type", 3).putExtra(P + "model_item_id", aCouponId);
	}

	/** What the collected coupons list gives: type 1, its merchant and the coupon. */
	private static Intent collectedIntent(long aCouponId, long aMerchantId, String aMerchantName) {
		MerchantBase lMerchant = new MerchantBase();
		lMerchant.setCompanyId(aMerchantId);
		lMerchant.setCompanyName(aMerchantName);
		UserCouponItem lItem = new UserCouponItem();
		lItem.setCouponId(aCouponId);
		lItem.setFavorite(true);
		return new Intent(ApplicationTalvoRa.getInstance(), ActivityCouponDetail.class)
				.putExtra(P + "model_item_type", 1).putExtra(P + "model_item_data", lMerchant).putExtra("COUPON_BASE", lItem);
	}

	/** The header's "more" button: its pop-up. */
	private static View more(ActivityCouponDetail aCoupon) {
		Screens.waitFor(() -> true);
		try {
			// A real sleep is needed because the check uses the wall clock; 150 ms clears the 100
			// ms window with margin.
			Thread.sleep(150); // the button ignores a press within 100 ms (wall clock) of the last pop-up closing
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		View lButton = aCoupon.findViewById(R.id.sys_header_right_btn);
		long t = android.os.SystemClock.uptimeMillis();
		// The press is sent as a touch DOWN and UP at the same instant and at the same point, (5,
		// 5) inside the button.
		lButton.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		lButton.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		// The pop-up is read from the screen's private field mPopup, since a PopupWindow is not a
		// dialog that ShadowDialog tracks.
		PopupWindow lPopup = org.robolectric.util.ReflectionHelpers.getField(aCoupon, "mPopup");
		assertTrue(lPopup.isShowing());
		return lPopup.getContentView();
	}

	private static boolean hasBitmap(ImageView aView) {
		// Only a BitmapDrawable holding a bitmap counts, so a placeholder of another drawable type
		// reads as not yet loaded.
		return aView.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) aView.getDrawable()).getBitmap() != null;
	}

	private static Intent next(Activity aFrom, Class<?> aClass) {
		// The assertions make a missing start fail naming the expected class, and a wrong start
		// fail on the class name.
		Intent lIntent = Screens.nextStarted(aFrom);
		assertNotNull("nothing started, expected " + aClass.getSimpleName(), lIntent);
		assertEquals(aClass.getName(), lIntent.getComponent().getClassName());
		return lIntent;
	}

	private static String text(Activity aActivity, int aId) {
		return ((TextView) aActivity.findViewById(aId)).getText().toString();
	}

	/** The prefs the login screen writes, with the user's data from the stand-in's data. */
	private static void login(long aId, String aMobile, String aToken, int aGrade, String aExpire) {
		ApplicationTalvoRa lApp = ApplicationTalvoRa.getInstance();
		lApp.setUserPhoneNum(aMobile);
		lApp.setUserToken(aToken);
		lApp.setUserGrade(aGrade);
		try {
			// An empty aExpire stores 0; otherwise the yyyy-MM-dd date is parsed at local midnight
			// into milliseconds, as the expired-member test uses with a past date.
			lApp.setUserExpiredate(aExpire.isEmpty() ? 0 : new java.text.SimpleDateFormat("yyyy-MM-dd").parse(aExpire).getTime());
		} catch (java.text.ParseException e) {
			throw new AssertionError(e);
		}
		lApp.setUserId(aId);
	}
}
