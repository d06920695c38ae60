/*
 * Robolectric tests drive the home screen, the nearby merchant list with its map, and the merchant
 * search screens against a stub server that is started and reset before each test. Each test
 * builds ActivityMain through main(), clicks its views, and checks the next screen with
 * assertStarted, which takes the started intents one at a time in the order they were started.
 * Later screens are built from those captured intents into the controllers mList and mSearch,
 * which the tests pause and resume by hand to mimic moving between screens. Login, city and
 * location state live on the ApplicationTalvoRa singleton, and the stub server's down flag stands
 * in for a failing network.
 */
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
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshListView;
import cn.talvora.easyanywhere.db.DBArea;
import cn.talvora.easyanywhere.db.DBNode;
import cn.talvora.easyanywhere.db.DB_User_History_Keyword;
import cn.talvora.easyanywhere.model.AreaItem;
import cn.talvora.easyanywhere.model.MerchantBase;
import cn.talvora.easyanywhere.model.NodeItem;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.cover.ActivityMerchantListForCover;
import cn.talvora.easyanywhere.module.cover.ActivityMerchantSearchForCover;
import cn.talvora.easyanywhere.module.cover.ActivitySearchAreaForCover;
import cn.talvora.easyanywhere.module.cover.ActivitySearchClassForCover;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.module.more.ActivityMoreCity;
import cn.talvora.easyanywhere.module.quickmark.CaptureActivity;
import cn.talvora.easyanywhere.module.recommend.ContentRecommend;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.module.web.ActivityOrderFood;
import cn.talvora.easyanywhere.module.web.ActivityWebPage;
import cn.talvora.easyanywhere.service.NetManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;

import java.util.ArrayList;
import java.util.List;

import testserver.StubServer;

/** The Cover issue: the home screen's buttons, the nearby merchant list with its map, and its search. */
@RunWith(RobolectricTestRunner.class)
public class CoverTest {

	@Before
	public void setUp() {
		// Every test begins with the server running, reset and reachable, so data or a down flag
		// from an earlier test cannot carry over.
		StubServer.start();
		StubServer.reset();
		StubServer.setDown(false);
	}

	@After
	public void tearDown() {
		// Cleared again after each test, including one that failed midway while the server was
		// down.
		StubServer.setDown(false);
	}

	// ------------------------------------------------------------------ ContentCover

	@Test
	public void qrButtonAsksForLoginThenScans() {
		ActivityMain lMain = main();
		lMain.findViewById(R.id.sys_header_right_btn).performClick();
		// The first click, with no user set, shows this toast and starts the login screen instead
		// of the scanner.
		assertEquals("你还未登录，请先登录！", ShadowToast.getTextOfLatestToast());
		assertStarted(lMain, ActivityUserCenterLogin.class);

		// logIn writes the login settings directly, and the same ActivityMain then starts the
		// scanner, so the check is made at click time rather than when the screen is built.
		logIn();
		lMain.findViewById(R.id.sys_header_right_btn).performClick();
		assertStarted(lMain, CaptureActivity.class);
	}

	@Test
	public void nearbyLocatesFirstThenOpensTheList() {
		// Set before the main screen is built, so a location can be found.
		System.setProperty("talvora.location", "39.915,116.404");
		ActivityMain lMain = main();
		lMain.findViewById(R.id.cover_discount).performClick();
		// Before a latitude is known, the click only reports that locating is in progress and
		// starts nothing.
		assertEquals("正在定位中...", ShadowToast.getTextOfLatestToast());
		assertNull(Screens.nextStarted(lMain));

		// Once the latitude is filled in, the same button opens the list.
		Screens.waitFor(() -> !ApplicationTalvoRa.getInstance().getLatitude().isEmpty());
		lMain.findViewById(R.id.cover_discount).performClick();
		assertStarted(lMain, ActivityMerchantListForCover.class);
	}

	@Test
	public void recommendSwitchesTheContent() {
		ActivityMain lMain = main();
		lMain.findViewById(R.id.cover_recommend).performClick();
		// The switch replaces the fragment in content_frame, so the test waits until that fragment
		// is a ContentRecommend.
		Screens.waitFor(() -> lMain.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContentRecommend);
		// sliding is off: a swipe to the right leaves the menu closed
		drag(ActivityMain.mSlidingMenu, 10, 200, 300, 200);
		assertFalse(ActivityMain.mSlidingMenu.isMenuShowing());
	}

	@Test
	public void orderFoodAsksForACityFirst() {
		ActivityMain lMain = main();
		lMain.findViewById(R.id.cover_order_food).performClick();
		// With no city set, order food first sends the user to the city screen.
		assertStarted(lMain, ActivityMoreCity.class);

		setCity();
		lMain.findViewById(R.id.cover_order_food).performClick();
		assertStarted(lMain, ActivityOrderFood.class);
	}

	@Test
	public void pullingPastTheLogoOpensTheGame() {
		logIn();
		ActivityMain lMain = main();
		// Lets the scroll view settle at its starting position, which the next assert expects to
		// be scrolled past the logo.
		Screens.advance(300);
		ScrollView lSv = (ScrollView) lMain.findViewById(R.id.sv);
		int lLogo = lMain.findViewById(R.id.cover_game_logo).getMeasuredHeight();
		assertTrue(lSv.getScrollY() > lLogo);
		// The pull covers the logo's height plus an eighth of it, so with an 80px logo the finger
		// moves 90px down, just past the logo.
		drag(lSv, 100, 20, 100, 20 + lLogo + lLogo / 8);
		Intent lGame = assertStarted(lMain, ActivityWebPage.class);
		// The game page reaches ActivityWebPage as its start_page extra.
		assertTrue(lGame.getStringExtra("start_page").endsWith("/member/secured/game/scratchNWin.jhtml"));
	}

	// ------------------------------------------------------------------ ActivityMerchantListForCover

	@Test
	public void nearbyListPagesRefreshesAndOpensADetail() {
		ListView lRows = openList();
		// page 1: the ten nearest merchants, nearest first, with their distances
		assertEquals(1 + 10, lRows.getCount());
		// Each row reads as its texts one per line; the nearest row gives a distance in whole tens
		// of metres, for example 350米, while the tenth gives kilometres with one decimal, for
		// example 1.2Km, and (?s) lets .* span the earlier lines.
		assertTrue(row(lRows, 1).matches("蜀香火锅\\(王府井店\\)\n打印\n出示\n正宗川味火锅，服务周到\n[1-9]\\d0米\n"));
		assertTrue(row(lRows, 10).matches("(?s).*\n\\d\\.\\dKm\n"));
		// the logo comes from the server's image endpoint in place of the default picture
		final ImageView lLogo = (ImageView) lRows.getChildAt(1).findViewById(R.id.act_merchant_merchantlist_lv_logo);
		// The logo loads in the background, so the test waits until the image no longer comes from
		// the default drawable.
		Screens.waitFor(() -> Shadows.shadowOf(lLogo.getDrawable()).getCreatedFromResId() != R.drawable.sys_default_image);

		// a row opens that merchant
		lRows.performItemClick(null, 1, 0);
		Intent lDetail = assertStarted(list(), ActivityMerchantDetail.class);
		// The detail screen gets a type of 1 and the merchant itself as a serializable extra.
		assertEquals(1, lDetail.getIntExtra("cn.talvora.easyanywhere.model_item_type", 0));
		assertEquals(1001L, ((MerchantBase) lDetail.getSerializableExtra("cn.talvora.easyanywhere.model_item_data"))
				.getCompanyId());
		// Pausing and resuming the list mimics coming back from the detail screen.
		mList.pause().resume();

		// back from it, scrolling to the end loads page 2 of the same search (the last five of all areas)
		scroll(lRows, true);
		// Page 2 appends its five rows below the first ten, giving the header plus 15.
		Screens.waitFor(() -> lRows.getCount() == 1 + 15);
		// a short page: nothing more is asked for
		scroll(lRows, true);
		// The count is checked only after any request the second scroll might have sent could have
		// come back.
		settle();
		assertEquals(1 + 15, lRows.getCount());

		// pulling down at the top reloads page 1 only
		scroll(lRows, false);
		pull(list());
		// The count drops back to 11, so a refresh replaces the loaded pages instead of adding to
		// them.
		Screens.waitFor(() -> lRows.getCount() == 1 + 10);
	}

	@Test
	public void mapShowsTheMerchantsTenToAPage() {
		ListView lRows = openList();
		ActivityMerchantListForCover lList = list();
		lList.findViewById(R.id.sys_header_right_btn).performClick();
		assertEquals(View.VISIBLE, lList.findViewById(R.id.act_merchantlist_map_box).getVisibility());
		MapView lMap = (MapView) lList.findViewById(R.id.act_merchantlist_mapview);
		// The first overlay holds one marker for each merchant on the map's current page.
		ItemizedOverlay<?> lSites = (ItemizedOverlay<?>) lMap.getOverlays().get(0);
		TextView lPop = (TextView) lMap.findViewById(R.id.sys_map_popview_text);
		assertEquals(10, lSites.size());
		// Before any marker is tapped, the pop-up shows the user's own position.
		assertEquals("我的位置", lPop.getText().toString());

		// next fetches page 2, whose five merchants end the list
		View lPrev = lList.findViewById(R.id.act_merchant_mapview_btn_prev);
		View lNext = lList.findViewById(R.id.act_merchant_mapview_btn_next);
		// On page 1 there is nothing before, so prev starts disabled.
		assertFalse(lPrev.isEnabled());
		lNext.performClick();
		Screens.waitFor(() -> lSites.size() == 5);
		// A page of five, fewer than ten, is the last one, so next turns off.
		assertFalse(lNext.isEnabled());
		lPrev.performClick();
		// Checked at once with no wait, so going back to page 1 must not depend on a new request.
		assertEquals(10, lSites.size());

		// back in the list with merchant 10 at the top, the map opens on page 1
		View lToggle = lList.findViewById(R.id.sys_header_right_btn);
		lToggle.performClick();
		lRows.setSelection(10);
		// Gives the list time to lay out the selection before its first visible row is read.
		Screens.advance(100);
		assertEquals(10, lRows.getFirstVisiblePosition());
		lToggle.performClick();
		assertEquals(10, lSites.size());

		// a tap on a marker shows its merchant; a tap on that pop-up opens it
		lSites.onTap(new GeoPoint(39914500 + 2000, 116410600), lMap);
		assertEquals("蜀香火锅(王府井店)", lPop.getText().toString());
		((View) lPop.getParent()).performClick();
		Intent lDetail = assertStarted(lList, ActivityMerchantDetail.class);
		assertEquals(1001L, ((MerchantBase) lDetail.getSerializableExtra("cn.talvora.easyanywhere.model_item_data"))
				.getCompanyId());
	}

	@Test
	public void failedMapPageLeavesNextUsable() {
		openList();
		ActivityMerchantListForCover lList = list();
		lList.findViewById(R.id.sys_header_right_btn).performClick();
		View lNext = lList.findViewById(R.id.act_merchant_mapview_btn_next);
		StubServer.setDown(true);
		lNext.performClick();
		Screens.waitFor(() -> "网络太差，操作失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the failed request, next stays enabled, so the user can try again.
		assertTrue(lNext.isEnabled());
	}

	// ------------------------------------------------------------------ ActivityMerchantSearchForCover

	@Test
	public void keywordSearchKeepsAHistory() {
		ListView lRows = openList();
		ActivityMerchantSearchForCover lSearch = openSearch();
		((TextView) lSearch.findViewById(R.id.discount_search_edittext)).setText("火锅");
		// A search ends the search screen and leaves the list to run it when it comes back.
		lSearch.findViewById(R.id.discount_search_button).performClick();
		assertTrue(lSearch.isFinishing());
		// openSearch paused the list, so it is resumed here, as when the search screen closes.
		mList.resume();
		Screens.waitFor(() -> lRows.getCount() == 1 + 2);
		assertTrue(row(lRows, 1).startsWith("蜀香火锅(王府井店)\n"));
		assertTrue(row(lRows, 2).startsWith("小锅涮涮(五道口店)\n"));

		// the next visit offers the keyword; "清除历史" empties the history
		lSearch = openSearch();
		AutoCompleteTextView lKeyword = (AutoCompleteTextView) lSearch.findViewById(R.id.discount_search_edittext);
		// The stored keyword is offered first, with the clear-history entry always last.
		assertEquals("[火锅, 清除历史]", choices(lKeyword));
		lKeyword.setText("清除历史");
		// Position 1 is the clear-history entry; the listener is called directly, as a tap on that
		// choice would.
		lKeyword.getOnItemClickListener().onItemClick(null, null, 1, 1);
		assertEquals("", lKeyword.getText().toString());
		assertEquals("[清除历史]", choices(lKeyword));
		// The stored history itself is emptied, not just the list of choices.
		assertEquals(0, new DB_User_History_Keyword(lSearch).getCount());
	}

	@Test
	public void classAreaAndUsageNarrowTheList() {
		ListView lRows = openList();
		ActivityMerchantSearchForCover lSearch = openSearch();

		lSearch.findViewById(R.id.discount_class_layout).performClick();
		// The class picker is built from the intent the search screen started, so it gets the same
		// extras.
		Activity lClass = Screens.open(assertStarted(lSearch, ActivitySearchClassForCover.class));
		ExpandableListView lClasses = (ExpandableListView) lClass.findViewById(R.id.act_discount_class_expandablelistview);
		assertEquals("美食", ((NodeItem) lClasses.getExpandableListAdapter().getGroup(1)).getNodeName());
		pick(lClasses, 1, 0);
		assertTrue(lClass.isFinishing());

		lSearch.findViewById(R.id.discount_area_layout).performClick();
		Activity lArea = Screens.open(assertStarted(lSearch, ActivitySearchAreaForCover.class));
		ExpandableListView lAreas = (ExpandableListView) lArea.findViewById(R.id.act_discount_class_expandablelistview);
		assertEquals("东城区", ((AreaItem) lAreas.getExpandableListAdapter().getChild(0, 1)).getAreaName());
		pick(lAreas, 0, 1);
		assertTrue(lArea.isFinishing());

		// Pausing and resuming the search screen lets it show the class and area picked on the
		// screens that just closed.
		mSearch.pause().resume();
		assertEquals("美食", ((TextView) lSearch.findViewById(R.id.discount_class)).getText().toString());
		assertEquals("东城区", ((TextView) lSearch.findViewById(R.id.discount_area)).getText().toString());
		((RadioButton) lSearch.findViewById(R.id.usage_print)).setChecked(true);
		lSearch.findViewById(R.id.discount_start_search_button).performClick();

		// 美食 in 东城区 with a coupon to print: only the hot pot
		mList.resume();
		Screens.waitFor(() -> lRows.getCount() == 1 + 1);
		assertTrue(row(lRows, 1).startsWith("蜀香火锅(王府井店)\n"));
	}

	@Test
	public void hotTagSearchesItsClass() {
		NetManager.doGetHotTagInfo();
		// The hot tags must already be held by the application before the search screen opens, or
		// its hot-key panel has nothing to show.
		Screens.waitFor(() -> !ApplicationTalvoRa.getInstance().getData().getmHotTags().isEmpty());
		ListView lRows = openList();
		ActivityMerchantSearchForCover lSearch = openSearch();
		lSearch.findViewById(R.id.discount_hot_key).performClick();
		assertEquals(View.VISIBLE, lSearch.findViewById(R.id.discount_hot_key_layout).getVisibility());
		// The tag is found by its text inside the panel and clicked.
		Screens.find(lSearch.findViewById(R.id.discount_hot_key_layout), "超市").performClick();
		assertTrue(lSearch.isFinishing());
		mList.resume();
		Screens.waitFor(() -> lRows.getCount() == 1 + 1);
		assertTrue(row(lRows, 1).startsWith("惠民超市(西四店)\n"));
	}

	@Test
	public void emptyKeywordIsRefused() {
		openList();
		ActivityMerchantSearchForCover lSearch = openSearch();
		((TextView) lSearch.findViewById(R.id.discount_search_edittext)).setText("  ");
		lSearch.findViewById(R.id.discount_search_button).performClick();
		// A keyword of only spaces counts as empty: a toast, and the search screen stays open.
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		assertFalse(lSearch.isFinishing());
	}

	@Test
	public void emptyResultPageSaysSo() {
		ListView lRows = openList();
		ActivityMerchantSearchForCover lSearch = openSearch();
		((TextView) lSearch.findViewById(R.id.discount_search_edittext)).setText("没有这家店");
		lSearch.findViewById(R.id.discount_search_button).performClick();
		mList.resume();
		Screens.waitFor(() -> "无数据...".equals(ShadowToast.getTextOfLatestToast()));
		// No match leaves only the header row, with a toast saying there is no data.
		assertEquals(1, lRows.getCount());
	}

	@Test
	public void failedRefreshKeepsTheList() {
		ListView lRows = openList();
		StubServer.setDown(true);
		pull(list());
		Screens.waitFor(() -> "网络太差，操作失败".equals(ShadowToast.getTextOfLatestToast()));
		// A failed refresh leaves the ten rows already shown in place.
		assertEquals(1 + 10, lRows.getCount());
	}

	@Test
	public void failedRefreshKeepsThePagesLoaded() {
		ListView lRows = openList();
		scroll(lRows, true);
		Screens.waitFor(() -> lRows.getCount() == 1 + 15);
		scroll(lRows, false);
		// The server goes down only after page 2 has loaded, so the failed refresh comes after
		// both pages are held.
		StubServer.setDown(true);
		pull(list());
		Screens.waitFor(() -> "网络太差，操作失败".equals(ShadowToast.getTextOfLatestToast()));
		// the map's second page is the one held, not fetched and stored a second time
		list().findViewById(R.id.sys_header_right_btn).performClick();
		list().findViewById(R.id.act_merchant_mapview_btn_next).performClick();
		MapView lMap = (MapView) list().findViewById(R.id.act_merchantlist_mapview);
		assertEquals(5, ((ItemizedOverlay<?>) lMap.getOverlays().get(0)).size());
	}

	// ------------------------------------------------------------------ helpers


	private ActivityController<ActivityMerchantListForCover> mList;
	/**
	 * Set by openSearch; like mList, it belongs to the current test only.
	 */
	private ActivityController<ActivityMerchantSearchForCover> mSearch;

	/**
	 * Valid only after openList has set mList.
	 */
	private ActivityMerchantListForCover list() {
		return mList.get();
	}

	/** The city set, the location found and the stored areas and classes (as the start leaves them), then 附近. */
	private ListView openList() {
		setCity();
		// The area list (asked for with -1), the class list and the location are all fetched here,
		// as they are at start-up.
		NetManager.doGetAreaList(-1L);
		NetManager.doGetNodeList();
		ApplicationTalvoRa.getInstance().getLocationClient().start();
		// Waits until a latitude is known and both the area and class tables have rows, because
		// the list and the pickers read them.
		Screens.waitFor(() -> !ApplicationTalvoRa.getInstance().getLatitude().isEmpty()
				&& new DBArea(RuntimeEnvironment.getApplication()).getCount() > 0
				&& new DBNode(RuntimeEnvironment.getApplication()).getCount() > 0);
		ActivityMain lMain = main();
		lMain.findViewById(R.id.cover_discount).performClick();
		// Built from the intent the real click started, so the list gets the same extras.
		mList = Robolectric.buildActivity(ActivityMerchantListForCover.class,
				assertStarted(lMain, ActivityMerchantListForCover.class)).setup();
		final ListView lRows = ((PullToRefreshListView) list().findViewById(R.id.act_merchantlist_listview))
				.getRefreshableView();
		// More than the header row means page 1 has loaded.
		Screens.waitFor(() -> lRows.getCount() > 1);
		return lRows;
	}

	/** The list's header title opens the search; the list waits behind it. */
	private ActivityMerchantSearchForCover openSearch() {
		list().findViewById(R.id.sys_header_middle_title).performClick();
		Intent lIntent = assertStarted(list(), ActivityMerchantSearchForCover.class);
		// The list is paused because the search screen now stands in front of it; tests resume it
		// after the search closes.
		mList.pause();
		mSearch = Robolectric.buildActivity(ActivityMerchantSearchForCover.class, lIntent).setup();
		return mSearch.get();
	}

	/** Gives a request that might have been sent the time to come back. */
	private static void settle() {
		try {
			// Real time for a background request to finish.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			// An interrupted wait fails the test rather than passing silently.
			throw new AssertionError(e);
		}
		// Then one pass through Screens.waitFor, with a condition that is already met, for the
		// work that the finished request left.
		Screens.waitFor(() -> true);
	}

	/** The texts one row of the list shows. */
	private static String row(ListView aRows, int aPosition) {
		// A fresh view from the adapter, not the on-screen child, so rows that are out of sight
		// can be read as well.
		View lRow = aRows.getAdapter().getView(aPosition, null, aRows);
		// Measured at an exact 480px width and an open height before its texts are read.
		lRow.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		return Screens.texts(lRow);
	}

	/**
	 * Swipes up until the last row shows (to the end) or down until the top shows. It stops there, as a user
	 * does while the loading dialog covers the list.
	 */
	private static void scroll(ListView aRows, boolean aToEnd) {
		// Swipes run between 10px from the top and 10px above the bottom of the list.
		float lLow = aRows.getHeight() - 10;
		// At most six swipes, stopping once the last row shows or once the first row is fully
		// shown with its top at 0 or below.
		for (int i = 0; i < 6 && (aToEnd ? aRows.getLastVisiblePosition() < aRows.getCount() - 1
				: aRows.getFirstVisiblePosition() > 0 || aRows.getChildAt(0).getTop() < 0); i++) {
			drag(aRows, 100, aToEnd ? lLow : 10, 100, aToEnd ? 10 : lLow);
			// lets a fling run out, so that the list reports it stands still
			Screens.advance(2000);
		}
	}

	/** A pull down from the top of the pull-to-refresh list. */
	private static void pull(ActivityMerchantListForCover aList) {
		View lPull = aList.findViewById(R.id.act_merchantlist_listview);
		// The drag goes to the pull-to-refresh wrapper, not the inner ListView, going from 20px to
		// 400px down.
		drag(lPull, 100, 20, 100, 400);
	}

	private static String choices(AutoCompleteTextView aField) {
		List<Object> lItems = new ArrayList<Object>();
		for (int i = 0; i < aField.getAdapter().getCount(); i++) {
			lItems.add(aField.getAdapter().getItem(i));
		}
		// Gives the adapter's items in order, in a form such as "[a, b]".
		return lItems.toString();
	}

	/** Expands the group and taps the child. */
	private static void pick(ExpandableListView aList, int aGroup, int aChild) {
		// Expanding first makes the group's children part of the list.
		aList.expandGroup(aGroup);
		// The adapter builds the child's view, and that view is clicked directly.
		aList.getExpandableListAdapter().getChildView(aGroup, aChild, false, null, aList).performClick();
	}

	private static ActivityMain main() {
		ActivityMain lMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Lets the start-up work of ActivityMain run before the started screens are read.
		Screens.waitFor(() -> true);
		// Takes every screen ActivityMain started on its own, so assertStarted later sees only the
		// ones a test causes.
		while (Screens.nextStarted(lMain) != null) {
			// the welcome screen ActivityMain starts on its own
		}
		return lMain;
	}

	private static Intent assertStarted(Activity aFrom, Class<?> aClass) {
		Intent lNext = Screens.nextStarted(aFrom);
		assertNotNull(lNext);
		// The intent is compared by the class name of its component, so it has to name an explicit
		// class.
		assertEquals(aClass.getName(), lNext.getComponent().getClassName());
		return lNext;
	}

	/** The prefs the login screen writes, for the first user of data.json. */
	private static void logIn() {
		ApplicationTalvoRa lApp = ApplicationTalvoRa.getInstance();
		// Set on the application singleton, so every screen built later in the test sees this user
		// as logged in.
		lApp.setUserPhoneNum("13800138000");
		lApp.setUserToken("tk-zhangwei-0001");
		lApp.setUserGrade(3);
		lApp.setUserId(1L);
		lApp.setUserAccountId(11L);
	}

	/** The settings the city screen writes for 北京市. */
	private static void setCity() {
		// Area id 101 and its name are what order food and the list need before they open.
		ApplicationTalvoRa.getInstance().setSettingAreaId(101L);
		ApplicationTalvoRa.getInstance().setSettingAreaName("北京市");
	}

	/** A finger dragged from one point to another in small steps, then lifted. */
	private static void drag(View aView, float aFromX, float aFromY, float aToX, float aToY) {
		// Every event shares this down time; later events are dated from it.
		long lTime = SystemClock.uptimeMillis();
		aView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, aFromX, aFromY, 0));
		for (int i = 1; i <= 20; i++) {
			// Step i lies i/20 of the way along, so a drag from y 20 to 400 moves 19px a step.
			float lX = aFromX + (aToX - aFromX) * i / 20, lY = aFromY + (aToY - aFromY) * i / 20;
			aView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + i * 10, MotionEvent.ACTION_MOVE, lX, lY, 0));
		}
		// The lift comes 300ms after the down, 100ms after the last move.
		aView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 300, MotionEvent.ACTION_UP, aToX, aToY, 0));
		// Runs the work the gesture left before the caller checks its result.
		Screens.waitFor(() -> true);
	}
}
