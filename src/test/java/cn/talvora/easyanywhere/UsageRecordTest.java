/*
 * Robolectric tests of the usage record screen, run against StubServer. Each test stores a login
 * directly in the application, opens the records from the main screen's side menu, and then polls
 * with Screens.waitFor until the server's replies reach the fragment's views. Assertions match the
 * joined view texts from Screens.texts, so row order and exact line breaks matter. The helpers
 * share mMain and mView: openRecords or waitForRecords must run before waitForText, row or pull,
 * which all read mView. A test that takes the server down must do so before the request it means
 * to fail.
 */
package cn.talvora.easyanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.talvora.easyanywhere.db.DBUseHistoryCoupon;
import cn.talvora.easyanywhere.model.UsageHistoryCouponItem;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.discount.ActivityCouponDetail;
import cn.talvora.easyanywhere.module.usagerecord.ContentUsageRecord;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.module.web.ActivityRecord;
import testserver.StubServer;

/** Issue 10: the usage records (used coupons, game wins, points exchanges) reached from the menu. */
@RunWith(RobolectricTestRunner.class)
public class UsageRecordTest {
	/**
	 * Expected text of the not_data view when the used-coupon tab has nothing to show.
	 */
	private static final String EMPTY_USAGE = "您暂时还没有使用记录哦\n可以试试下拉刷新数据";
	/**
	 * The same view's text on the game-win tab, checked after that tab's request fails.
	 */
	private static final String EMPTY_WINS = "您暂时还没有中奖记录哦\n可以试试下拉刷新数据";

	/**
	 * Main activity built by openRecords, or directly by the logged-out test; screens started from
	 * it are read with Screens.nextStarted.
	 */
	private ActivityMain mMain;
	/**
	 * Root view of the record fragment, or the decor view of ActivityRecord in the direct-start
	 * test; reassigned by every waitForRecords call.
	 */
	private View mView;

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		// This class has no tear-down, so each test brings the server up here in case an earlier
		// test left it down.
		StubServer.setDown(false);
	}

	@Test
	public void usedCouponsAreGroupedByDateAndARowOpensTheCouponWithItsCode() {
		logIn(1, "tk-zhangwei-0001", "13800138000");
		openRecords();
		waitForText("优惠码：8801234567");
		String lTexts = Screens.texts(mView);
		// issued 7 days before the code expires (2035-06-30), under the merchant and the coupon's name
		assertTrue(lTexts, lTexts.contains("2035-06-23\n蜀香火锅（王府井店）\n蜀香火锅锅底半价券\n优惠码：8801234567"));
		assertTrue(lTexts, lTexts.contains("2021-01-24\n意味披萨（西单店）\n意味披萨午市套餐立减15元\n优惠码：8807654321"));
		// Once rows arrived, the empty-state view must be hidden again.
		assertEquals(View.GONE, mView.findViewById(R.id.not_data).getVisibility());
		// Clicking only after the row's picture has loaded also proves the image path ran for used
		// coupons.
		waitForImage(row("优惠码：8801234567"));

		// row() returns the list's direct child, which is the view the click is performed on.
		row("优惠码：8801234567").performClick();
		Intent lIntent = Screens.nextStarted(mMain);
		assertEquals(ActivityCouponDetail.class.getName(), lIntent.getComponent().getClassName());
		// The detail screen is opened by a type and an id extra; type 3 here, while the
		// collected-coupon list uses type 1.
		assertEquals(3, lIntent.getIntExtra("cn.talvora.easyanywhere.model_item_type", 0));
		assertEquals(2001L, lIntent.getLongExtra("cn.talvora.easyanywhere.model_item_id", 0));
		Activity lDetail = Screens.open(lIntent);
		// The detail screen requests its own data, so its text is polled rather than read at once.
		Screens.waitFor(() -> Screens.texts(lDetail.getWindow().getDecorView()).contains("优惠码 8801234567"));
	}

	@Test
	public void gameWinsShowCouponsAndPointsAndAWonCouponShowsItsValidity() {
		logIn(1, "tk-zhangwei-0001", "13800138000");
		openRecords();
		waitForText("优惠码：8801234567");
		// Switching tabs sends a new request; waiting for the win code shows the reply has been
		// applied.
		mView.findViewById(R.id.win_record).performClick();
		waitForText("优惠码：9901112222");
		String lTexts = Screens.texts(mView);
		// Points rows and coupon rows come in one list, the newer entry first.
		assertTrue(lTexts, lTexts.contains("2024-02-25\n获取积分\n获得50积分\n2024-02-20\n云朵咖啡(国贸店)\n云朵咖啡中杯升大杯\n优惠码：9901112222"));
		// The used-coupon rows of the first tab must be replaced, not kept.
		assertFalse(lTexts, lTexts.contains("8801234567"));
		waitForImage(row("优惠码：9901112222"));

		// A points row opens a dialog with the amount won instead of a detail screen.
		row("获得50积分").performClick();
		assertEquals("中奖积分：50", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		row("优惠码：9901112222").performClick();
		Intent lIntent = Screens.nextStarted(mMain);
		assertEquals(ActivityCouponDetail.class.getName(), lIntent.getComponent().getClassName());
		assertEquals(2006L, lIntent.getLongExtra("cn.talvora.easyanywhere.model_item_id", 0));
		Activity lDetail = Screens.open(lIntent);
		// won on 2024-02-20, valid for 7 days
		Screens.waitFor(() -> Screens.texts(lDetail.getWindow().getDecorView()).contains("优惠码 9901112222\n用户手机13800138000\n有效期至2024-02-27"));
	}

	@Test
	public void signedExchangesShowCouponsAndGifts() {
		logIn(1, "tk-zhangwei-0001", "13800138000");
		openRecords();
		waitForText("优惠码：8801234567");
		mView.findViewById(R.id.exchange_record).performClick();
		waitForText("定制帆布袋");
		String lTexts = Screens.texts(mView);
		// An exchanged coupon shows its code; an exchanged gift shows only its name, with no code
		// line.
		assertTrue(lTexts, lTexts.contains("2024-02-18\n观影立减券\n银河影城观影立减10元\n优惠码：7701234567\n2024-01-12\n兑换礼品\n定制帆布袋"));
		waitForImage(row("定制帆布袋"));

		row("定制帆布袋").performClick();
		// The gift row's dialog shows only the gift's name.
		assertEquals("定制帆布袋", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		row("优惠码：7701234567").performClick();
		Intent lIntent = Screens.nextStarted(mMain);
		assertEquals(2009L, lIntent.getLongExtra("cn.talvora.easyanywhere.model_item_id", 0));
		// Exchanged coupons also hand their code to the detail as the snCode extra.
		assertEquals("7701234567", lIntent.getStringExtra("snCode"));
	}

	@Test
	public void aFailedTabShowsTheEmptyTextAndPullToRefreshReloadsIt() {
		logIn(1, "tk-zhangwei-0001", "13800138000");
		openRecords();
		waitForText("优惠码：8801234567");
		// Taken down only after the first tab has loaded, so only the win tab's request fails.
		StubServer.setDown(true);
		// Cleared so the toast awaited next can only come from this failure.
		ShadowToast.reset();
		mView.findViewById(R.id.win_record).performClick();
		Screens.waitFor(() -> "网络太差，操作失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, mView.findViewById(R.id.not_data).getVisibility());
		assertEquals(EMPTY_WINS, ((TextView) mView.findViewById(R.id.not_data)).getText().toString());
		// A failed tab must not go on showing the previous tab's rows.
		assertFalse(Screens.texts(mView).contains("优惠码："));

		StubServer.setDown(false);
		// The list is at its top after the failed load, which the pull gesture needs.
		pull(mView.findViewById(R.id.usage_record_listview));
		waitForText("优惠码：9901112222");
		assertEquals(View.GONE, mView.findViewById(R.id.not_data).getVisibility());
	}

	@Test
	public void anEmptyHistoryShowsTheEmptyText() {
		logIn(2, "tk-lina-0002", "13900139000");
		openRecords();
		// An empty reply gives both a toast and the empty text, and hides the line view.
		Screens.waitFor(() -> "你目前还没有使用记录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, mView.findViewById(R.id.not_data).getVisibility());
		assertEquals(EMPTY_USAGE, ((TextView) mView.findViewById(R.id.not_data)).getText().toString());
		assertEquals(View.GONE, mView.findViewById(R.id.line).getVisibility());
	}

	@Test
	public void aFailedRequestShowsTheCachedCodesOfTheLastWeek() {
		logIn(1, "tk-zhangwei-0001", "13800138000");
		openRecords();
		waitForText("优惠码：8801234567");
		// The cover button is tapped and the clock advanced before the menu entry is used again,
		// as openRecords does after start-up.
		mMain.findViewById(R.id.leftview_cover_button).performClick();
		Screens.advance(300);
		// a code stored more than a week ago is dropped when the screen opens
		UsageHistoryCouponItem lOld = new UsageHistoryCouponItem();
		// An entry for the same user as the logged-in phone, so only its age can keep it off the
		// screen.
		lOld.setCouponId(2005);
		lOld.setCouponName("云朵咖啡买一赠一(云朵咖啡)");
		lOld.setSnCode("5550001111");
		lOld.setSnExpire(String.valueOf(System.currentTimeMillis()));
		lOld.setUserId("13800138000");
		// insertDt is in seconds: now minus 8 × 24 × 3600 = 691200 s, one day past the week the
		// screen keeps.
		lOld.setInsertDt(System.currentTimeMillis() / 1000 - 8 * 24 * 3600);
		new DBUseHistoryCoupon(mMain).insert(lOld);

		// With the server down, only rows cached by the earlier successful load can fill the list.
		StubServer.setDown(true);
		ShadowToast.reset();
		mMain.findViewById(R.id.leftview_usage_record_button).performClick();
		waitForRecords();
		waitForText("优惠码：8807654321");
		String lTexts = Screens.texts(mView);
		assertTrue(lTexts, lTexts.contains("2035-06-23\n蜀香火锅（王府井店）\n蜀香火锅锅底半价券\n优惠码：8801234567"));
		assertFalse(lTexts, lTexts.contains("5550001111"));
		// A failed request that still has cached rows to show reports nothing.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void loggedOutTheMenuOpensTheLoginScreen() {
		// No logIn call, so the fresh application holds no user.
		mMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Screens.advance(300);
		mMain.findViewById(R.id.leftview_usage_record_button).performClick();
		assertEquals("你还未登录，请先登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityUserCenterLogin.class.getName(), Screens.nextStarted(mMain).getComponent().getClassName());
		// A condition already true, used only to give queued work a turn before the fragment is
		// checked.
		Screens.waitFor(() -> true);
		// The content frame must not have switched to the records.
		assertFalse(mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContentUsageRecord);
	}

	@Test
	public void theRecordScreenStartedDirectlyShowsExchangesAndUsedCoupons() {
		logIn(1, "tk-zhangwei-0001", "13800138000");
		ActivityRecord lRecord = Robolectric.buildActivity(ActivityRecord.class,
				new Intent(ApplicationTalvoRa.getInstance(), ActivityRecord.class).putExtra("comeFromType", 2)).setup().get();
		mView = lRecord.getWindow().getDecorView();
		waitForText("定制帆布袋");
		assertTrue(Screens.texts(mView).contains("我的记录"));
		assertTrue(Screens.texts(mView).contains("优惠码：7701234567"));
		// The usage_record button switches to used coupons, whose rows replace the exchange rows.
		mView.findViewById(R.id.usage_record).performClick();
		waitForText("优惠码：8801234567");
		assertFalse(Screens.texts(mView).contains("定制帆布袋"));
	}

	// ------------------------------------------------------------------ helpers

	/** What the login screen stores. */
	private static void logIn(long aId, String aToken, String aMobile) {
		// Only phone, token and id are stored; no password or grade is needed for the record
		// requests.
		ApplicationTalvoRa lApp = ApplicationTalvoRa.getInstance();
		lApp.setUserPhoneNum(aMobile);
		lApp.setUserToken(aToken);
		lApp.setUserId(aId);
	}

	/** Starts the main screen and taps the menu's usage record entry. */
	private void openRecords() {
		mMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// the cover settles its scroll position 200 ms after it shows
		Screens.advance(300);
		mMain.findViewById(R.id.leftview_usage_record_button).performClick();
		waitForRecords();
	}

	private void waitForRecords() {
		// Both checks are needed: the fragment is in the frame before its view has been created.
		Screens.waitFor(() -> mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContentUsageRecord
				&& mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView() != null);
		// mView is reassigned here on every call, so it follows the newest fragment after the
		// records are reopened.
		mView = mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	private void waitForText(String aText) {
		Screens.waitFor(() -> Screens.texts(mView).contains(aText));
	}

	/** The list row that shows the text. */
	private View row(String aText) {
		// Screens.find gives the view showing the text, usually a TextView inside the row.
		View lRow = Screens.find(mView, aText);
		// Climbs until the parent is an AdapterView; for text outside a list it ends at the root
		// view.
		while (lRow.getParent() != null && !(lRow.getParent() instanceof android.widget.AdapterView)) {
			lRow = (View) lRow.getParent();
		}
		return lRow;
	}

	/** The row's picture is the downloaded one, not the placeholder. */
	private static void waitForImage(View aRow) {
		final ImageView lImage = (ImageView) aRow.findViewById(R.id.usagerecord_imageview);
		// A null drawable means nothing is set yet; coupon_detail_default is the placeholder shown
		// while loading.
		Screens.waitFor(() -> lImage.getDrawable() != null
				&& shadowOf(lImage.getDrawable()).getCreatedFromResId() != R.drawable.coupon_detail_default);
		// sys_default_score must not be the picture shown either.
		assertNotEquals(R.drawable.sys_default_score, shadowOf(lImage.getDrawable()).getCreatedFromResId());
	}

	/** A finger pulling the list down from its top. */
	private static void pull(View aList) {
		// Every event uses t as both down time and event time, with meta state 0.
		long t = SystemClock.uptimeMillis();
		aList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Moves from y 120 to 880 in 40-pixel steps (20 events), then lifts at y 900, 800 pixels
		// below the touch-down point.
		for (int y = 120; y <= 900; y += 40) {
			aList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		aList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
	}
}
