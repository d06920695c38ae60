/*
 * Robolectric tests that drive the More section against StubServer, which is started and reset
 * before each test, after the area list has been fetched and stored. Each test sets the chosen
 * city or the login on the ApplicationTalvoRa singleton, opens a screen and clicks views. It then
 * checks the intent that was started, the visible texts, the map markers, the toasts or what the
 * server recorded. Asynchronous work is awaited through Screens.waitFor and Screens.advance. The
 * helpers at the end share state only through mApp and the server, and tearDown restores the
 * server and the location property for the next test.
 */
package cn.talvora.easyanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;


import cn.talvora.easyanywhere.db.DBArea;
import cn.talvora.easyanywhere.model.AreaItem;
import cn.talvora.easyanywhere.model.SingleMapItem;
import cn.talvora.easyanywhere.module.ActivityMain;

import cn.talvora.easyanywhere.module.more.ActivityMoreAbout;
import cn.talvora.easyanywhere.module.more.ActivityMoreCity;
import cn.talvora.easyanywhere.module.more.ActivityMoreFeedback;
import cn.talvora.easyanywhere.module.more.ActivityMoreSingleMap;
import cn.talvora.easyanywhere.module.more.ActivityMoreTerminals;
import cn.talvora.easyanywhere.module.more.ContentMore;
import cn.talvora.easyanywhere.module.usercenter.ContentUserCenter;
import cn.talvora.easyanywhere.service.NetManager;
import testserver.StubServer;

/** The More issue: ContentMore and its city, terminals, about, feedback and update jobs. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	/**
	 * The application singleton that both the tests and the screens under test use, so values set
	 * on it here are what the screens read.
	 */
	private ApplicationTalvoRa mApp;

	@Before
	public void setUp() {
		StubServer.start();
		// The feedback tests count recorded entries from zero, so the reset has to run before
		// every test.
		StubServer.reset();
		mApp = ApplicationTalvoRa.getInstance();
		// the areas as the start stores them
		NetManager.doGetAreaList(-1);
		// Blocks until the fetched areas are in the database, because the city list and the
		// terminal lookups read them from there.
		Screens.waitFor(() -> new DBArea(mApp).getCount() > 0);
	}

	@After
	public void tearDown() {
		// A test that takes the server down may fail before it brings it back up, so the server is
		// restored here for the next test.
		StubServer.setDown(false);
		// locate() sets this property, and clearing it keeps a location from reaching tests that
		// expect none.
		System.clearProperty("talvora.location");
	}

	@Test
	public void moreShowsVersionAndCityAndOpensItsScreens() {
		city(101, "北京市");
		// The user centre is reached with a logged-in user, so the phone number, token and id are
		// all set.
		mApp.setUserPhoneNum("13800138000");
		mApp.setUserToken("tk-zhangwei-0001");
		mApp.setUserId(1);
		// the user centre, as the menu's "more" switches it in; its upgrade tile opens ContentMore
		ActivityMain lMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Screens.advance(300); // the cover's delayed start runs while it is shown
		ActivityMain.switchRightFragment(new ContentUserCenter(), true);
		Screens.waitFor(() -> lMain.findViewById(R.id.vip_upgrade_imgs) != null);
		// Drains every intent started so far, so that the next nextStarted call returns the one
		// the upgrade tile starts.
		while (Screens.nextStarted(lMain) != null) {
			// its welcome screen
		}
		ContentMore lMore = Screens.open(click(lMain, R.id.vip_upgrade_imgs));
		String lTexts = Screens.texts(lMore.getWindow().getDecorView());
		// The joined texts are passed as the failure message, so a failing run shows what the
		// screen actually displayed.
		assertTrue(lTexts, lTexts.contains("更多") && lTexts.contains("3.1.7") && lTexts.contains("北京市"));
		// click returns the intent the screen started, so the targets are checked by class name
		// without launching them.
		assertEquals(ActivityMoreTerminals.class.getName(), click(lMore, R.id.act_more_terminal_layout).getComponent().getClassName());
		assertEquals(ActivityMoreAbout.class.getName(), click(lMore, R.id.act_more_about_layout).getComponent().getClassName());
		assertEquals(ActivityMoreFeedback.class.getName(), click(lMore, R.id.act_more_feedback_layout).getComponent().getClassName());
	}

	@Test
	public void cityPickedFromMoreIsSetAndShownOnReturn() {
		city(101, "北京市");
		ActivityController<ContentMore> lMore = Robolectric.buildActivity(ContentMore.class).setup();
		Intent lIntent = click(lMore.get(), R.id.act_more_change_area_layout);
		// Opening the city screen from More passes no "class_name" extra.
		assertNull(lIntent.getStringExtra("class_name"));
		ActivityMoreCity lCity = Screens.open(lIntent);
		assertTrue(Screens.texts(lCity.getWindow().getDecorView()).contains("切换城市"));
		ListView lList = (ListView) lCity.findViewById(R.id.act_more_area_city_lv);
		int lAt = -1;
		for (int i = 0; i < lList.getAdapter().getCount(); i++) {
			// The loop keeps the last index whose area name matches, and lAt stays -1 if no area
			// matches.
			if ("上海市".equals(((AreaItem) lList.getAdapter().getItem(i)).getAreaName())) {
				lAt = i;
			}
		}
		// The position is also passed as the row id. The city screen is expected to store area id
		// 201 and finish.
		lList.performItemClick(null, lAt, lAt);
		assertTrue(lCity.isFinishing());
		assertEquals(201, mApp.getSettingAreaId());
		// Pausing and resuming stands in for the return from the city screen, and the label must
		// show the new city after it.
		lMore.pause().resume();
		assertEquals("上海市", ((TextView) lMore.get().findViewById(R.id.act_more_change_area)).getText().toString());
	}

	@Test
	public void terminalsShowOnTheMapAndListWithDistancesAndOpenTheirMap() {
		city(101, "北京市");
		// A fixed location lets distances be computed and adds the my-location marker to the map.
		locate("39.915,116.404");
		ActivityMoreTerminals lScreen = open(ActivityMoreTerminals.class);
		MapView lMap = (MapView) lScreen.findViewById(R.id.act_more_terminal_mapview);
		// map first: the city's four terminals and "我的位置"
		Screens.waitFor(() -> markers(lMap) == 5);
		assertTrue(lMap.isShown());
		// Both paging buttons are disabled because the city's four terminals fit on one page.
		assertFalse(lScreen.findViewById(R.id.sys_page_btn_next).isEnabled());
		assertFalse(lScreen.findViewById(R.id.sys_page_btn_prev).isEnabled());
		// the list: addresses nearest first, with distances
		lScreen.findViewById(R.id.sys_header_right_btn).performClick();
		Screens.advance(100);
		String lTexts = Screens.texts(lScreen.getWindow().getDecorView());
		assertTrue(lTexts, lTexts.contains("东城区王府井大街88号1层大堂") && lTexts.contains("距离")
				&& lTexts.contains(mApp.getString(R.string.sys_common_lv_footer_over)));
		assertFalse(lMap.isShown());
		ListView lList = (ListView) lScreen.findViewById(R.id.act_more_terminal_lv);
		// Row 0 is the nearest terminal, so its detail map has to show that same address.
		lList.performItemClick(null, 0, 0);
		ActivityMoreSingleMap lSingle = Screens.open(Screens.nextStarted(lScreen));
		assertTrue(Screens.texts(lSingle.getWindow().getDecorView()).contains("东城区王府井大街88号1层大堂"));
		// Two markers: the terminal and my location, against one marker in the test that sets no
		// location.
		assertEquals(2, markers((MapView) lSingle.findViewById(R.id.act_more_single_mapview)));
	}

	@Test
	public void terminalListLoadsTheNextPageAndStopsAtTheLast() throws Exception {
		ListView lList = terminalListScrolledToTheFooter();
		// 16 terminals over two pages, with 15 on the first and 1 on the second, plus the footer
		// row gives 17 adapter items.
		Screens.waitFor(() -> lList.getAdapter().getCount() == 16 + 1);
		// Selecting row 16 brings the last terminal row into view, so its address is rendered and
		// found by Screens.texts.
		lList.setSelection(16);
		Screens.advance(100);
		String lTexts = Screens.texts(lList);
		assertTrue(lTexts, lTexts.contains("黄浦区金陵东路380号1层") && lTexts.contains(mApp.getString(R.string.sys_common_lv_footer_over)));
		// past the last page nothing more is asked for
		scrollToFooter(lList);
		// After a scroll past the last page, the most recent dialog is expected not to be showing,
		// so no further request is in flight.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void terminalPageOnItsWayIsNotAskedPast() throws Exception {
		ListView lList = terminalListScrolledToTheFooter();
		// the list comes to rest at the footer once more before page 2 has come
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		// ReflectionHelpers reads the same private listener that scrollToFooter reaches with plain
		// reflection.
		AbsListView.OnScrollListener lListener = ReflectionHelpers.getField(lList, "mOnScrollListener");
		lListener.onScrollStateChanged(lList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The count must settle at exactly 17, so the second idle event did not add page 2 a
		// second time.
		Screens.waitFor(() -> lList.getAdapter().getCount() == 16 + 1);
	}

	@Test
	public void failedTerminalPageIsAskedForAgain() {
		city(201, "上海市");
		ActivityMoreTerminals lScreen = open(ActivityMoreTerminals.class);
		MapView lMap = (MapView) lScreen.findViewById(R.id.act_more_terminal_mapview);
		// 15 markers: Shanghai's first page, with no my-location marker because locate was not
		// called.
		Screens.waitFor(() -> markers(lMap) == 15);
		// With the server down, the request for the next page fails and the network-failure toast
		// appears.
		StubServer.setDown(true);
		lScreen.findViewById(R.id.sys_page_btn_next).performClick();
		Screens.waitFor(() -> "网络太差，操作失败".equals(ShadowToast.getTextOfLatestToast()));
		StubServer.setDown(false);
		// Once the server is back, the same button asks for the same page again, which holds the
		// 16th and last terminal.
		lScreen.findViewById(R.id.sys_page_btn_next).performClick();
		Screens.waitFor(() -> markers(lMap) == 1);
		assertTrue(lScreen.findViewById(R.id.sys_page_btn_prev).isEnabled());
		assertFalse(lScreen.findViewById(R.id.sys_page_btn_next).isEnabled());
	}

	@Test
	public void cityWithoutTerminalsSaysSo() {
		city(301, "广州市");
		open(ActivityMoreTerminals.class);
		// The server has no terminals for area 301, so only the toast is checked.
		Screens.waitFor(() -> "您选择城市无终端机数据.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void terminalMapWithoutLocationHasNoMyLocationMarker() {
		SingleMapItem lItem = new SingleMapItem();
		lItem.setTitle("东城区王府井大街88号1层大堂");
		lItem.setLongitude("116.411");
		lItem.setLatitude("39.9142");
		// The item is passed under the extra key the single-map screen reads. No location is set,
		// so only the terminal's marker is expected.
		Intent lIntent = new Intent(mApp, ActivityMoreSingleMap.class).putExtra("cn.talvora.easyanywhere.model_item_data", lItem);
		ActivityMoreSingleMap lSingle = Screens.open(lIntent);
		assertEquals(1, markers((MapView) lSingle.findViewById(R.id.act_more_single_mapview)));
	}

	@Test
	public void aboutShowsVersionCallsTheHotlineAndOpensTheSite() {
		ActivityMoreAbout lAbout = open(ActivityMoreAbout.class);
		assertTrue(Screens.texts(lAbout.getWindow().getDecorView()).contains("当前版本: 3.1.7"));
		// The hotline is opened with ACTION_DIAL and a "tel:" URI built from the number in the
		// resources, so nothing is called directly.
		Intent lCall = click(lAbout, R.id.more_img_phone_img);
		assertEquals(Intent.ACTION_DIAL, lCall.getAction());
		assertEquals("tel:" + mApp.getString(R.string.sys_common_telephone), lCall.getData().toString());
		Intent lWeb = click(lAbout, R.id.more_img_web_img);
		assertEquals(Intent.ACTION_VIEW, lWeb.getAction());
		assertEquals("http://www.vendor.example", lWeb.getData().toString());
	}

	@Test
	public void feedbackIsSentWithTheContactAndThanks() {
		mApp.setUserId(1);
		mApp.setUserToken("tk-zhangwei-0001");
		mApp.setUserPhoneNum("13800138000");
		ActivityMoreFeedback lScreen = open(ActivityMoreFeedback.class);
		String lTexts = Screens.texts(lScreen.getWindow().getDecorView());
		// A logged-in user's phone number is shown as the contact, together with the device model.
		assertTrue(lTexts, lTexts.contains("13800138000") && lTexts.contains(Build.MODEL));
		((TextView) lScreen.findViewById(R.id.act_more_feedback_hint_feedback)).setText("希望增加更多终端");
		lScreen.findViewById(R.id.act_more_feedback_btn_feedback).performClick();
		// The screen finishes only after the feedback has been sent. The toast and the server's
		// single record are checked after that.
		Screens.waitFor(() -> lScreen.isFinishing());
		assertEquals("感谢您的意见反馈", ShadowToast.getTextOfLatestToast());
		List<Map<String, String>> lSent = StubServer.getFeedback();
		assertEquals(1, lSent.size());
		assertEquals("13800138000", lSent.get(0).get("contact"));
		assertEquals("希望增加更多终端", lSent.get(0).get("content"));
	}

	@Test
	public void emptyFeedbackIsNotSent() {
		ActivityMoreFeedback lScreen = open(ActivityMoreFeedback.class);
		((TextView) lScreen.findViewById(R.id.act_more_feedback_hint_feedback)).setText("  ");
		lScreen.findViewById(R.id.act_more_feedback_btn_feedback).performClick();
		// The advance gives any request time to reach the server, so the empty record list shows
		// that none was sent.
		Screens.advance(500);
		assertEquals(mApp.getString(R.string.act_prompt_more_feedback_nodata), ShadowToast.getTextOfLatestToast());
		assertFalse(lScreen.isFinishing());
		assertTrue(StubServer.getFeedback().isEmpty());
	}

	@Test
	public void updateWhenUpToDateSaysSo() {
		// With versionCode 48 installed, the check finds no newer version: there is a toast and no
		// dialog.
		installedVersion(48);
		ContentMore lMore = Robolectric.buildActivity(ContentMore.class).setup().get();
		lMore.findViewById(R.id.act_more_update_layout).performClick();
		Screens.waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionIsOfferedAndItsPackageDownloadedAndInstalled() throws Exception {
		// The default installed version is offered 3.2.0 in a dialog the user may cancel.
		ContentMore lMore = Robolectric.buildActivity(ContentMore.class).setup().get();
		lMore.findViewById(R.id.act_more_update_layout).performClick();
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
		String lMessage = shadowOf(lDialog).getMessage().toString();
		assertTrue(lMessage, lMessage.contains("3.1.7") && lMessage.contains("3.2.0"));
		assertTrue(shadowOf(lDialog).isCancelable());
		assertEquals("以后再说", lDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Accepting downloads the package. An install intent with the APK MIME type is then
		// started on the downloaded file.
		lDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> shadowOf(lMore).peekNextStartedActivity() != null);
		Intent lInstall = Screens.nextStarted(lMore);
		assertEquals(Intent.ACTION_VIEW, lInstall.getAction());
		assertEquals("application/vnd.android.package-archive", lInstall.getType());
		// The downloaded file, read through the intent's path, must equal the body the server
		// sent, byte for byte as UTF-8.
		assertEquals("EASYANYWHERE-UPDATE 3.2.0\n", new String(Files.readAllBytes(new File(lInstall.getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void tooOldVersionMustUpdate() {
		// versionCode 30 forces the update. The dialog cannot be cancelled and its negative button
		// exits.
		installedVersion(30);
		ContentMore lMore = Robolectric.buildActivity(ContentMore.class).setup().get();
		lMore.findViewById(R.id.act_more_update_layout).performClick();
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(lDialog).getMessage().toString().contains("当前版本已不能使用，请更新"));
		assertFalse(shadowOf(lDialog).isCancelable());
		assertEquals("退出", lDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	// ------------------------------------------------------------------ helpers

	private void city(long aId, String aName) {
		// The screens query by the id and display the name, so the two are set together to keep
		// them in step.
		mApp.setSettingAreaId(aId);
		mApp.setSettingAreaName(aName);
	}

	/** The device's location comes from the location stand-in's setting. */
	private void locate(String aLatLng) {
		System.setProperty("talvora.location", aLatLng);
		mApp.getLocationClient().start();
		// Waits until the location client has reported, which shows as a non-empty latitude.
		Screens.waitFor(() -> mApp.getLatitude().length() > 0);
	}



	private void installedVersion(int aCode) {
		// Robolectric's mutable PackageInfo changes the versionCode that the update check
		// compares.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = aCode;
	}

	private static <T extends Activity> T open(Class<T> aClass) {
		return Screens.open(new Intent(ApplicationTalvoRa.getInstance(), aClass));
	}

	private static Intent click(Activity aScreen, int aId) {
		// Returns the intent the click started, or whatever Screens.nextStarted gives if nothing
		// was started.
		aScreen.findViewById(aId).performClick();
		return Screens.nextStarted(aScreen);
	}

	/** The markers the map shows. */
	private static int markers(MapView aMap) {
		int lCount = 0;
		for (Overlay lOverlay : aMap.getOverlays()) {
			if (lOverlay instanceof ItemizedOverlay) {
				lCount += ((ItemizedOverlay<?>) lOverlay).size();
			}
		}
		return lCount;
	}

	/** The user scrolls the list to its end and lets go. */
	/** Opens Shanghai's terminals, switches to the list and scrolls it to the footer, which asks for page 2. */
	private ListView terminalListScrolledToTheFooter() throws Exception {
		city(201, "上海市");
		ActivityMoreTerminals lScreen = open(ActivityMoreTerminals.class);
		ListView lList = (ListView) lScreen.findViewById(R.id.act_more_terminal_lv);
		Screens.waitFor(() -> lList.getAdapter().getCount() == 15 + 1);
		lScreen.findViewById(R.id.sys_header_right_btn).performClick();
		Screens.advance(100);
		scrollToFooter(lList);
		return lList;
	}

	private static void scrollToFooter(ListView aList) throws Exception {
		// The last adapter position is the footer row, and the advance lets the list lay out
		// there.
		aList.setSelection(aList.getAdapter().getCount() - 1);
		Screens.advance(100);
		// setSelection reports no scroll-state change, so the idle event that lifting a finger
		// would cause is sent to AbsListView's private listener by hand.
		Field lField = AbsListView.class.getDeclaredField("mOnScrollListener");
		lField.setAccessible(true);
		((AbsListView.OnScrollListener) lField.get(aList)).onScrollStateChanged(aList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
