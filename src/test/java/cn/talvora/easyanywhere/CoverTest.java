package cn.talvora.easyanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshListView;
import cn.talvora.easyanywhere.db.DBArea;
import cn.talvora.easyanywhere.db.DBNode;
import cn.talvora.easyanywhere.model.MerchantBase;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.cover.ActivityMerchantListForCover;
import cn.talvora.easyanywhere.module.cover.ActivityMerchantSearchForCover;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.module.more.ActivityMoreCity;
import cn.talvora.easyanywhere.module.quickmark.CaptureActivity;
import cn.talvora.easyanywhere.module.recommend.ContentRecommend;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.module.web.ActivityOrderFood;
import cn.talvora.easyanywhere.module.web.ActivityWebPage;
import cn.talvora.easyanywhere.service.NetManager;
import testserver.StubServer;

/** The Cover issue: the home screen's buttons, the nearby merchant list with its map, and its search. */
@RunWith(RobolectricTestRunner.class)
public class CoverTest {

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		StubServer.setDown(false);
	}

	@After
	public void tearDown() {
		StubServer.setDown(false);
	}

	// ------------------------------------------------------------------ ContentCover

	@Test
	public void qrButtonAsksForLoginThenScans() {
		ActivityMain lMain = main();
		lMain.findViewById(R.id.sys_header_right_btn).performClick();
		assertEquals("你还未登录，请先登录！", ShadowToast.getTextOfLatestToast());
		assertStarted(lMain, ActivityUserCenterLogin.class);

		logIn();
		lMain.findViewById(R.id.sys_header_right_btn).performClick();
		assertStarted(lMain, CaptureActivity.class);
	}

	@Test
	public void nearbyLocatesFirstThenOpensTheList() {
		System.setProperty("talvora.location", "39.915,116.404");
		ActivityMain lMain = main();
		lMain.findViewById(R.id.cover_discount).performClick();
		assertEquals("正在定位中...", ShadowToast.getTextOfLatestToast());
		assertNull(Screens.nextStarted(lMain));

		Screens.waitFor(() -> !ApplicationTalvoRa.getInstance().getLatitude().isEmpty());
		lMain.findViewById(R.id.cover_discount).performClick();
		assertStarted(lMain, ActivityMerchantListForCover.class);
	}

	@Test
	public void recommendSwitchesTheContent() {
		ActivityMain lMain = main();
		lMain.findViewById(R.id.cover_recommend).performClick();
		Screens.waitFor(() -> lMain.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContentRecommend);
		// sliding is off: a swipe to the right leaves the menu closed
		drag(ActivityMain.mSlidingMenu, 10, 200, 300, 200);
		assertFalse(ActivityMain.mSlidingMenu.isMenuShowing());
	}

	@Test
	public void orderFoodAsksForACityFirst() {
		ActivityMain lMain = main();
		lMain.findViewById(R.id.cover_order_food).performClick();
		assertStarted(lMain, ActivityMoreCity.class);

		setCity();
		lMain.findViewById(R.id.cover_order_food).performClick();
		assertStarted(lMain, ActivityOrderFood.class);
	}

	@Test
	public void pullingPastTheLogoOpensTheGame() {
		logIn();
		ActivityMain lMain = main();
		Screens.advance(300);
		ScrollView lSv = (ScrollView) lMain.findViewById(R.id.sv);
		int lLogo = lMain.findViewById(R.id.cover_game_logo).getMeasuredHeight();
		assertTrue(lSv.getScrollY() > lLogo);
		drag(lSv, 100, 20, 100, 20 + lLogo + lLogo / 8);
		Intent lGame = assertStarted(lMain, ActivityWebPage.class);
		assertTrue(lGame.getStringExtra("start_page").endsWith("/member/secured/game/scratchNWin.jhtml"));
	}

	// ------------------------------------------------------------------ helpers

	private static ActivityMain main() {
		ActivityMain lMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Screens.waitFor(() -> true);
		while (Screens.nextStarted(lMain) != null) {
			// the welcome screen ActivityMain starts on its own
		}
		return lMain;
	}

	private static Intent assertStarted(Activity aFrom, Class<?> aClass) {
		Intent lNext = Screens.nextStarted(aFrom);
		assertNotNull(lNext);
		assertEquals(aClass.getName(), lNext.getComponent().getClassName());
		return lNext;
	}

	/** The prefs the login screen writes, for the first user of data.json. */
	private static void logIn() {
		ApplicationTalvoRa lApp = ApplicationTalvoRa.getInstance();
		lApp.setUserPhoneNum("13800138000");
		lApp.setUserToken("tk-zhangwei-0001");
		lApp.setUserGrade(3);
		lApp.setUserId(1L);
		lApp.setUserAccountId(11L);
	}

	/** The settings the city screen writes for 北京市. */
	private static void setCity() {
		ApplicationTalvoRa.getInstance().setSettingAreaId(101L);
		ApplicationTalvoRa.getInstance().setSettingAreaName("北京市");
	}

	/** A finger dragged from one point to another in small steps, then lifted. */
	private static void drag(View aView, float aFromX, float aFromY, float aToX, float aToY) {
		long lTime = SystemClock.uptimeMillis();
		aView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, aFromX, aFromY, 0));
		for (int i = 1; i <= 20; i++) {
			float lX = aFromX + (aToX - aFromX) * i / 20, lY = aFromY + (aToY - aFromY) * i / 20;
			aView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + i * 10, MotionEvent.ACTION_MOVE, lX, lY, 0));
		}
		aView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 300, MotionEvent.ACTION_UP, aToX, aToY, 0));
		Screens.waitFor(() -> true);
	}
}
