/*
 * Drives the recommend screens under Robolectric against the in-process StubServer. Each test
 * either opens ActivityMain and clicks through to the ContentRecommend tag grid, or opens
 * ActivityRecommendForCover, ActivityRecommendDetail or ActivityRecommend directly with the tagId,
 * tagName or topicId extras. Screens.waitFor pumps the main looper until background replies have
 * been posted back, and Screens.nextStarted reads the intents a screen fired, one per call. Server
 * failure is simulated with StubServer.setDown, and tearDown turns it off again so that the next
 * test sees a live server.
 */
package cn.talvora.easyanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.cover.ActivityRecommendForCover;
import cn.talvora.easyanywhere.module.cover.ContentCover;
import cn.talvora.easyanywhere.module.discount.ActivityCouponDetail;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.module.more.ActivityMoreCity;
import cn.talvora.easyanywhere.module.recommend.ActivityRecommend;
import cn.talvora.easyanywhere.module.recommend.ActivityRecommendDetail;
import cn.talvora.easyanywhere.module.recommend.ActivityRecommendUrl;
import cn.talvora.easyanywhere.module.recommend.ContentRecommend;
import testserver.StubServer;

/** Issue 5: the recommend tags, a tag's items, the topic pages and the item pages. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {

	@Before
	public void setUp() {
		StubServer.start();
		// reset comes after start so that each test begins from the stub's starting state rather
		// than from what an earlier test left behind.
		StubServer.reset();
		// The area id is set before any screen opens because the recommend entry points read it;
		// noCitySetOpensTheCityList sets it to 0 again to take the no-city path.
		ApplicationTalvoRa.getInstance().setSettingAreaId(101);
	}

	@After
	public void tearDown() {
		// This runs even when a test fails midway, so a test that left the server down cannot
		// break the tests that follow.
		StubServer.setDown(false);
	}

	@Test
	public void menuShowsTheCityTagsAndATagOpensItsItems() {
		// main() has already consumed the welcome screen's intent, so the nextStarted calls below
		// return only what the clicks start.
		ActivityMain lMain = main();
		lMain.findViewById(R.id.leftview_recommend_button).performClick();
		final GridView lGrid = tags(lMain);
		final ImageView lToday = (ImageView) lMain.findViewById(R.id.today_recommend_image_view);
		// the logos: the first tag's sized over the page, the others' in the grid's cells
		Screens.waitFor(() -> lGrid.getAdapter().getCount() == 3 && lToday.getLayoutParams().width > 0
				&& new File(SDTool.getInstance().getRecommendTagDir("tags/7004.png")).isFile());

		// With the first tag shown on lToday, a click there must open that tag's list.
		lToday.performClick();
		assertTag(Screens.nextStarted(lMain), 7001, "今日推荐");
		// The grid holds only the tags after the first, so position 1 (its second cell) opens the
		// stub's third tag.
		lGrid.performItemClick(null, 1, 0);
		assertTag(Screens.nextStarted(lMain), 7003, "休闲娱乐");

		// the menu's page: its left button opens the menu again
		lMain.findViewById(R.id.sys_header_left_btn).performClick();
		// mSlidingMenu is a static field on ActivityMain, so it can be read without the activity
		// instance.
		assertTrue(ActivityMain.mSlidingMenu.isMenuShowing());
	}

	@Test
	public void coverOpensTheTagsAndBackReturnsToTheCover() {
		ActivityMain lMain = main();
		lMain.findViewById(R.id.cover_recommend).performClick();
		final GridView lGrid = tags(lMain);
		Screens.waitFor(() -> lGrid.getAdapter().getCount() == 3);
		// the device's back: the cover again, not the exit question
		lMain.onBackPressed();
		Screens.waitFor(() -> content(lMain) instanceof ContentCover);
		// A null latest alert dialog proves that back did not bring up the exit question.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// the city's tags are kept: shown again without the server
		StubServer.setDown(true);
		// With the server down, three cells can only come from the tags kept by the first visit.
		lMain.findViewById(R.id.cover_recommend).performClick();
		final GridView lAgain = tags(lMain);
		Screens.waitFor(() -> lAgain.getAdapter().getCount() == 3);
	}

	@Test
	public void noCitySetOpensTheCityList() {
		// An area id of 0 is the no-city case, which sends the user to the city list instead of to
		// the tags.
		ApplicationTalvoRa.getInstance().setSettingAreaId(0);
		ActivityMain lMain = main();
		lMain.findViewById(R.id.leftview_recommend_button).performClick();
		// peekNextStartedActivity leaves the intent in place, so nextStarted on the following line
		// still reads it; the wait covers a start that happens only after a background step.
		Screens.waitFor(() -> shadowOf(lMain).peekNextStartedActivity() != null);
		assertEquals(ActivityMoreCity.class.getName(), Screens.nextStarted(lMain).getComponent().getClassName());
	}

	@Test
	public void failedTagRequestShowsItsToast() {
		// The server is down before the main screen opens, so the very first tag request fails.
		StubServer.setDown(true);
		ActivityMain lMain = main();
		lMain.findViewById(R.id.leftview_recommend_button).performClick();
		final GridView lGrid = tags(lMain);
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("网络太差，操作失败", ShadowToast.getTextOfLatestToast());
		// The grid still has an adapter after the failure, but with zero tags.
		assertEquals(0, lGrid.getAdapter().getCount());
	}

	@Test
	public void aTagsRowsOpenByTheirJumpState() {
		// The list has one entry more than its rows, at position 0, so the four rows sit at
		// positions 1 to 4.
		ActivityRecommendForCover lList = items(7001, "今日推荐", 4);
		String lTexts = Screens.texts(lList.getWindow().getDecorView());
		assertTrue(lTexts, lTexts.contains("火锅锅底半价\n锅底半价，每桌限一张"));
		assertTrue(lTexts, lTexts.contains("现价：34元\n原价：68元"));
		ListView lRows = (ListView) lList.findViewById(android.R.id.list);

		// Each row's jump state picks the screen: row 1 opens a coupon, row 2 a topic and row 3 a
		// merchant, each with its own id extra.
		lRows.performItemClick(null, 1, 0);
		Intent lNext = Screens.nextStarted(lList);
		assertEquals(ActivityCouponDetail.class.getName(), lNext.getComponent().getClassName());
		assertEquals(2001L, lNext.getLongExtra("cn.talvora.easyanywhere.model_item_id", 0));
		lRows.performItemClick(null, 2, 0);
		lNext = Screens.nextStarted(lList);
		assertEquals(ActivityRecommendDetail.class.getName(), lNext.getComponent().getClassName());
		assertEquals(8001L, lNext.getLongExtra("topicId", 0));
		lRows.performItemClick(null, 3, 0);
		lNext = Screens.nextStarted(lList);
		assertEquals(ActivityMerchantDetail.class.getName(), lNext.getComponent().getClassName());
		assertEquals(1003L, lNext.getLongExtra("cn.talvora.easyanywhere.model_item_id", 0));
	}

	@Test
	public void aTagsItemsComeTenAPageAndRefresh() throws Exception {
		// The first page holds 10 rows, so the adapter count is 11 here.
		ActivityRecommendForCover lList = items(7004, "丽人专享", 10);
		final ListView lRows = (ListView) lList.findViewById(android.R.id.list);
		// scrolled to the bottom: the next page
		lRows.setSelection(10);
		Screens.waitFor(() -> true);
		// The finger moves up from 300 to 100, pulling past the list's end, which asks for page 2;
		// a count of 12 means that page added one row.
		drag(lRows, 300, 100);
		Screens.waitFor(() -> lRows.getAdapter().getCount() == 12);
		// pulled down: page 1 again
		lRows.setSelection(0);
		Screens.waitFor(() -> true);
		// This drag goes to the R.id.recommend_listview view rather than the inner list, and moves
		// down 1000 px from the top.
		drag(lList.findViewById(R.id.recommend_listview), 50, 1050);
		// 11 and not 13 shows that the refresh replaced the rows with page 1 instead of appending
		// to them.
		Screens.waitFor(() -> lRows.getAdapter().getCount() == 11);
	}

	@Test
	public void aFailedPageIsAskedForAgain() {
		ActivityRecommendForCover lList = items(7004, "丽人专享", 10);
		final ListView lRows = (ListView) lList.findViewById(android.R.id.list);
		lRows.setSelection(10);
		Screens.waitFor(() -> true);
		StubServer.setDown(true);
		// With the server down, the page-2 request fails and only the toast appears; the count
		// stays at 11.
		drag(lRows, 300, 100);
		Screens.waitFor(() -> "网络太差，操作失败".equals(ShadowToast.getTextOfLatestToast()));
		StubServer.setDown(false);
		// The same drag succeeds after the failure, so a failed page is not counted as loaded.
		drag(lRows, 300, 100);
		Screens.waitFor(() -> lRows.getAdapter().getCount() == 12);
	}

	@Test
	public void anEmptyTagShowsItsToast() {
		// This tag's list comes back empty; no row count is awaited because only the toast is
		// expected.
		Activity lList = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ActivityRecommendForCover.class)
				.putExtra("tagId", 7012).putExtra("tagName", "上海新店"));
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("该地区没有推荐...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anItemsPageShowsInTheUrlScreen() {
		ActivityRecommendForCover lList = items(7001, "今日推荐", 4);
		((ListView) lList.findViewById(android.R.id.list)).performItemClick(null, 4, 0);
		Activity lPage = Screens.open(Screens.nextStarted(lList));
		assertTrue(lPage instanceof ActivityRecommendUrl);
		WebView lWeb = (WebView) lPage.findViewById(R.id.act_recommend_url);
		// The URL screen loads the item's address into its WebView with a plain loadUrl call.
		assertEquals("https://m.example.com/member-day", shadowOf(lWeb).getLastLoadedUrl());
	}

	@Test
	public void aTopicFillsItsTemplateOnceAndItsLinksOpenTheirItems() throws Exception {
		Activity lTopic = topic(8002);
		final WebView lWeb = (WebView) lTopic.findViewById(R.id.act_recommend_detail);
		// The page counts as finished only when no placeholder with the talvora_special_img_
		// prefix is left, meaning every image slot was filled.
		Screens.waitFor(() -> page(lWeb) != null && !page(lWeb).contains("talvora_special_img_"));
		String lPage = page(lWeb);
		for (int i = 1; i <= 11; i++) {
			// Images 1 to 11 are checked by bare file name, so the page refers to them relative to
			// its base URL.
			String lImage = new File(SDTool.getInstance().getTemplateImage("topic/t8002_" + i + ".png")).getName();
			assertTrue(lPage, lPage.contains("src=\"" + lImage + "\""));
		}
		// Each link has the form %type&id*url: for example %1&2001* carries type 1 and id 2001
		// with no url, while %4&0* carries id 0 and a url.
		assertTrue(lPage, lPage.contains("href=\"%1&2001*\""));
		assertTrue(lPage, lPage.contains("href=\"%4&0*https://m.example.com/beauty-week\""));
		assertTrue(lPage, lPage.contains("href=\"%5&1009*\""));

		// the links open what they name
		String lBase = shadowOf(lWeb).getLastLoadDataWithBaseURL().baseUrl;
		shadowOf(lWeb).getWebViewClient().shouldOverrideUrlLoading(lWeb, lBase + "%1&2001*");
		Intent lNext = Screens.nextStarted(lTopic);
		assertEquals(ActivityCouponDetail.class.getName(), lNext.getComponent().getClassName());
		assertEquals(2001L, lNext.getLongExtra("cn.talvora.easyanywhere.model_item_id", 0));
		// The coupon screen also receives the topic's id, 8002, alongside the coupon's id.
		assertEquals(8002L, lNext.getLongExtra("cn.talvora.easyanywhere.topic_id", 0));
		shadowOf(lWeb).getWebViewClient().shouldOverrideUrlLoading(lWeb, lBase + "%4&0*https://m.example.com/beauty-week");
		lNext = Screens.nextStarted(lTopic);
		assertEquals(ActivityRecommendUrl.class.getName(), lNext.getComponent().getClassName());
		assertEquals("https://m.example.com/beauty-week", lNext.getStringExtra("url"));

		// the template was kept: the next visit reads it from the SD folder
		File lTemplate = new File(SDTool.getInstance().getTemplateHtml("2"));
		// Opening the stream with append set to true adds a marker to the end of the stored
		// template without replacing its content.
		FileOutputStream lOut = new FileOutputStream(lTemplate, true);
		lOut.write("<p>kept</p>".getBytes("UTF-8"));
		lOut.close();
		final WebView lAgain = (WebView) topic(8002).findViewById(R.id.act_recommend_detail);
		Screens.waitFor(() -> page(lAgain) != null && !page(lAgain).contains("talvora_special_img_"));
		// The marker appears on the second visit only if the template was read from the stored
		// file rather than fetched again.
		assertTrue(page(lAgain).contains("<p>kept</p>"));
	}

	@Test
	public void aTopicsTemplateKeepsItsChineseText() {
		final WebView lWeb = (WebView) topic(8001).findViewById(R.id.act_recommend_detail);
		Screens.waitFor(() -> page(lWeb) != null && !page(lWeb).contains("talvora_special_img_"));
		// The Chinese title surviving the download, storage and fill steps shows that the
		// template's text encoding is kept.
		assertTrue(page(lWeb), page(lWeb).contains("<title>专题</title>"));
	}

	@Test
	public void theOtherListVersionRunsWhenStartedDirectly() {
		Activity lList = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ActivityRecommend.class)
				.putExtra("tagId", 7002).putExtra("tagName", "美食特惠"));
		final ListView lRows = (ListView) lList.findViewById(android.R.id.list);
		// Here the count equals the four rows, without the extra entry that
		// ActivityRecommendForCover adds.
		Screens.waitFor(() -> lRows.getAdapter().getCount() == 4);
		Dialog lDialog = ShadowDialog.getLatestDialog();
		// No dialog may still be showing once the rows are in.
		assertFalse(lDialog != null && lDialog.isShowing());
		// In the default big-picture mode, each row contains R.id.recommend_img_layout.
		assertTrue(lRows.getChildAt(1).findViewById(R.id.recommend_img_layout) != null);
		// the small pictures
		lList.findViewById(R.id.sys_header_right_btn).performClick();
		// After the header's right button switches to small pictures, the rows are rebuilt without
		// that layout.
		Screens.waitFor(() -> lRows.getChildAt(1).findViewById(R.id.recommend_img_layout) == null);
		String lTexts = Screens.texts(lList.getWindow().getDecorView());
		assertTrue(lTexts, lTexts.contains("烤鸭会员立减50\n满200减50"));
	}

	// ------------------------------------------------------------------ helpers

	private static ActivityMain main() {
		// setup runs the activity through create, start and resume.
		ActivityMain lMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The welcome screen's intent is consumed here so that later nextStarted calls read only
		// what the test itself triggers.
		Screens.nextStarted(lMain); // the welcome screen
		return lMain;
	}

	private static Fragment content(ActivityMain aMain) {
		return aMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static GridView tags(final ActivityMain aMain) {
		// Both checks are needed: the fragment can be swapped in before its grid has been
		// inflated.
		Screens.waitFor(() -> content(aMain) instanceof ContentRecommend && aMain.findViewById(R.id.grid_view) != null);
		return (GridView) aMain.findViewById(R.id.grid_view);
	}

	private static void assertTag(Intent aIntent, int aTagId, String aName) {
		assertEquals(ActivityRecommendForCover.class.getName(), aIntent.getComponent().getClassName());
		assertEquals(aTagId, aIntent.getIntExtra("tagId", 0));
		assertEquals(aName, aIntent.getStringExtra("tagName"));
	}

	/** The tag's list as ContentRecommend opens it, once its first page (aRows rows) is shown. */
	private static ActivityRecommendForCover items(int aTagId, String aName, final int aRows) {
		ActivityRecommendForCover lList = Screens.open(new Intent(RuntimeEnvironment.getApplication(),
				ActivityRecommendForCover.class).putExtra("tagId", aTagId).putExtra("tagName", aName));
		final ListView lRows = (ListView) lList.findViewById(android.R.id.list);
		// aRows + 1 counts the extra entry at position 0; for example, items(7001, …, 4) waits for
		// a count of 5.
		Screens.waitFor(() -> lRows.getAdapter().getCount() == aRows + 1);
		return lList;
	}

	private static Activity topic(long aTopicId) {
		return Screens.open(new Intent(RuntimeEnvironment.getApplication(), ActivityRecommendDetail.class).putExtra("topicId",
				aTopicId));
	}

	/** A finger moved slowly from one height to another and lifted (no fling). */
	private static void drag(View aView, float aFromY, float aToY) {
		long t = SystemClock.uptimeMillis();
		// All events share the down time t, so the view treats them as one gesture.
		aView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, aFromY, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves, 50 ms apart, each covering a tenth of the distance; for 300 to 100, move
			// 5 is at 300 + (100 − 300) · 5 / 10 = 200.
			aView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100,
					aFromY + (aToY - aFromY) * i / 10, 0));
		}
		// A last move at the same height 1500 ms in leaves almost no velocity, so lifting the
		// finger does not fling.
		aView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_MOVE, 100, aToY, 0));
		aView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1510, MotionEvent.ACTION_UP, 100, aToY, 0));
	}

	private static String page(WebView aWeb) {
		// Returns null while no loadDataWithBaseURL call has been made yet, which the waits above
		// rely on.
		return shadowOf(aWeb).getLastLoadDataWithBaseURL() == null ? null
				: shadowOf(aWeb).getLastLoadDataWithBaseURL().data;
	}
}
