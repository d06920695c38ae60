/*
 * Tests the launch path and the main frame against StubServer. route() opens ActivityInit, waits
 * until its start-time requests have filled the area and node tables and the welcome image path,
 * then moves the clock 3 s so that the delayed routing fires. Where it routes depends on the guide
 * flag and the saved area id set on the shared ApplicationTalvoRa beforehand. Other tests cover
 * the guide's exit and cleanup, the sliding menu's content switching across recreation, the
 * loading dialog's owner, and the city list with the server down.
 */
package cn.talvora.easyanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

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

import com.baidu.android.pushservice.PushManager;

import cn.talvora.easyanywhere.db.DBArea;
import cn.talvora.easyanywhere.db.DBNode;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.LoadingDialog;
import cn.talvora.easyanywhere.module.cover.ContentCover;
import cn.talvora.easyanywhere.module.discount.ContentDiscount;
import cn.talvora.easyanywhere.module.more.ActivityMoreCity;
import cn.talvora.easyanywhere.module.usercenter.ContentUserCenter;
import testserver.StubServer;

/** The Start issue: the start-time requests, the three routes, the city choice and the main frame. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The application singleton whose settings each test arranges before opening a screen.
	 */
	private ApplicationTalvoRa mApp;

	@Before
	public void setUp() {
		StubServer.start();
		// reset follows start so each test begins from the stub's starting state.
		StubServer.reset();
		mApp = ApplicationTalvoRa.getInstance();
	}

	@After
	public void tearDown() {
		// This runs even after a failure, so the next test never starts with the server down.
		StubServer.setDown(false);
	}

	/** ActivityInit, its start-time requests answered, and the screen it routes to after 3 s. */
	private Intent route() {
		Activity lInit = Robolectric.buildActivity(ActivityInit.class).setup().get();
		// Routing is checked only after all three start-time results are stored, so the decision
		// cannot run ahead of the data.
		Screens.waitFor(() -> new DBArea(lInit).getCount() > 0 && new DBNode(lInit).getCount() > 0
				&& mApp.getWelcomeImagePath().length() > 0);
		Screens.advance(3000);
		// ActivityInit must finish itself when it routes.
		assertTrue(lInit.isFinishing());
		return Screens.nextStarted(lInit);
	}

	@Test
	public void firstRunGoesThroughTheGuideAndTheCityToTheMainScreen() {
		Intent lNext = route();
		assertEquals(ActivityGuide.class.getName(), lNext.getComponent().getClassName());
		Activity lGuide = Screens.open(lNext);
		// The guide's text is read from the screen's visible views.
		assertTrue(Screens.texts(lGuide.getWindow().getDecorView()).contains("85230"));

		lGuide.findViewById(R.id.act_guide_button).performClick();
		Activity lCity = Screens.open(Screens.nextStarted(lGuide));
		assertTrue(lCity instanceof ActivityMoreCity);
		ListView lCities = (ListView) lCity.findViewById(R.id.act_more_area_city_lv);
		// populateItems lays out the list's rows so that performItemClick has a child view at
		// position 0.
		shadowOf(lCities).populateItems();
		lCities.performItemClick(null, 0, 0);

		// City 0 in the stub's list saves name 北京市 and id 101.
		assertEquals("北京市", mApp.getSettingAreaName());
		assertEquals(101, mApp.getSettingAreaId());
		// Choosing a city also registers its name as a push tag.
		assertTrue(PushManager.sTags.contains("北京市"));
		assertEquals(ActivityMain.class.getName(), Screens.nextStarted(lCity).getComponent().getClassName());
	}

	@Test
	public void theGuidesExitDialogEndsTheProgram() {
		Activity lGuide = Robolectric.buildActivity(ActivityGuide.class).setup().get();
		lGuide.onBackPressed();
		// The guide's back press shows the exit dialog; its neutral button ends the program, which
		// the test application records in its terminated flag.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Screens.waitFor(() -> lGuide.isFinishing());
		assertTrue(TestApplicationTalvoRa.terminated);
	}

	@Test
	public void aDestroyedGuideStopsSyncingItsScrollViews() throws Exception {
		ActivityController<ActivityGuide> lGuide = Robolectric.buildActivity(ActivityGuide.class).setup();
		// Sleep, idle and sleep again: if the guide kept reposting its scroll-sync work after
		// destroy, the looper would not be idle at the end.
		lGuide.pause().stop().destroy();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void withTheGuideSeenAndNoCityTheCityChoiceOpens() {
		mApp.setShowGuideView(false);
		Intent lNext = route();
		assertEquals(ActivityMoreCity.class.getName(), lNext.getComponent().getClassName());
		// The class_name extra tells the city list that it was opened by ActivityInit.
		assertEquals("ActivityInit", lNext.getStringExtra("class_name"));
	}

	@Test
	public void withACityTheMainScreenOpensAndOffersTheUpdate() {
		mApp.setShowGuideView(false);
		mApp.setSettingAreaId(101);
		mApp.setSettingAreaName("北京市");
		Intent lNext = route();
		ActivityMain lMain = Screens.open(lNext);
		// Opening the main screen marks the app as having run before.
		assertTrue(mApp.isRunningBefore());
		// the start's update check (the server has version 48, the app 47)
		AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(lDialog.isShowing());
		// the welcome picture fetched at start
		Activity lWelcome = Screens.open(Screens.nextStarted(lMain));
		assertTrue(lWelcome instanceof ActivityWelcome);
		assertFalse(lWelcome.isFinishing());
		Screens.advance(3000);
		assertTrue(lWelcome.isFinishing());
	}

	@Test
	public void backDuringTheWaitStopsTheRoute() {
		Activity lInit = Robolectric.buildActivity(ActivityInit.class).setup().get();
		// Back during the 3 s wait cancels the route, so after the delay nothing has been started.
		lInit.onBackPressed();
		Screens.advance(3000);
		assertNull(Screens.nextStarted(lInit));
	}

	@Test
	public void theMenuSlidesTheContentAsideAndSwitchesIt() {
		mApp.setSettingAreaId(101);
		mApp.setSettingAreaName("北京市");
		ActivityMain lMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Moving the clock 300 ms fires the main screen's delayed setup before the menu is
		// toggled.
		Screens.advance(300);
		ActivityMain.mSlidingMenu.toggle(false);
		assertTrue(ActivityMain.mSlidingMenu.isMenuShowing());
		lMain.findViewById(R.id.leftview_discount_button).performClick();
		Screens.waitFor(() -> true);
		Fragment lContent = lMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(lContent instanceof ContentDiscount);
		// Choosing content swaps the fragment in R.id.content_frame and closes the menu.
		assertFalse(ActivityMain.mSlidingMenu.isMenuShowing());
		// logged in, "more" shows the user centre
		mApp.setUserId(1);
		lMain.findViewById(R.id.leftview_more_button).performClick();
		Screens.waitFor(() -> true);
		assertTrue(lMain.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContentUserCenter);
	}

	@Test
	public void afterARotationTheMenuStillKnowsTheContentShowing() {
		mApp.setSettingAreaId(101);
		mApp.setSettingAreaName("北京市");
		ActivityController<ActivityMain> lController = Robolectric.buildActivity(ActivityMain.class).setup();
		Screens.advance(300);
		lController.get().findViewById(R.id.leftview_discount_button).performClick();
		Screens.waitFor(() -> true);
		// recreate stands for a rotation; the new instance must still know that discount content
		// is showing, so that choosing cover really swaps it.
		ActivityMain lMain = lController.recreate().get();
		lMain.findViewById(R.id.leftview_cover_button).performClick();
		Screens.waitFor(() -> true);
		assertTrue(lMain.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContentCover);
	}

	@Test
	public void afterARotationTheLoadingDialogShowsOnTheNewMainScreen() {
		mApp.setSettingAreaId(101);
		mApp.setSettingAreaName("北京市");
		ActivityMain lMain = Robolectric.buildActivity(ActivityMain.class).setup().recreate().get();
		LoadingDialog.getInstance(lMain).show("请稍等...");
		// The dialog's base context must be the recreated activity, not the destroyed first
		// instance.
		assertSame(lMain, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}

	@Test
	public void withoutTheServerTheCityChoiceSaysSoAndGoesOn() {
		StubServer.setDown(true);
		Intent lIntent = new Intent(mApp, ActivityMoreCity.class).putExtra("class_name", "ActivityInit");
		Activity lCity = Robolectric.buildActivity(ActivityMoreCity.class, lIntent).setup().get();
		// With the server down, the city list shows the area failure toast at once.
		assertEquals("地区数据获取失败...", ShadowToast.getTextOfLatestToast());
		// 1500 ms later it closes itself and goes on to the main screen with no areas stored.
		Screens.advance(1500);
		assertTrue(lCity.isFinishing());
		assertEquals(ActivityMain.class.getName(), Screens.nextStarted(lCity).getComponent().getClassName());
		assertEquals(0, new DBArea(lCity).getCount());
	}
}
