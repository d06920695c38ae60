/*
 * Robolectric tests drive the discount search, the merchant list and the merchant detail through
 * their own views, against StubServer. Each test builds ActivityMain through openDiscount and then
 * follows the intents each screen starts, using next and Screens.open, so every screen gets
 * exactly the intent the one before it sent. setUp loads the areas, categories and hot tags and
 * waits until they are stored, because the search screen reads them when it opens. tearDown turns
 * the server back on after tests that switched it off. mMain and mDetail hold the current main and
 * detail screens between helper calls.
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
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
import org.robolectric.util.ReflectionHelpers;

import cn.talvora.easyanywhere.common.animal.Rotate3d;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshListView;
import cn.talvora.easyanywhere.db.DBArea;
import cn.talvora.easyanywhere.db.DBCouponList;
import cn.talvora.easyanywhere.db.DBNode;
import cn.talvora.easyanywhere.db.DB_User_History_Keyword;
import cn.talvora.easyanywhere.model.SingleMapItem;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.discount.ActivityCouponDetail;
import cn.talvora.easyanywhere.module.discount.ActivityDiscountArea;
import cn.talvora.easyanywhere.module.discount.ActivityDiscountClass;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetailReportError;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantList;
import cn.talvora.easyanywhere.module.discount.ActivityReportError;
import cn.talvora.easyanywhere.module.more.ActivityMoreSingleMap;
import cn.talvora.easyanywhere.module.more.ActivityReportErrorMap;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.service.NetManager;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;

/**
 * The Discount issue: discount search (menu "优惠查询"), the merchant list and the merchant detail with its
 * follow, phone, map, coupons and error reports, reached as a user reaches them from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscountTest {
	/**
	 * Prefix of the intent extra keys the screens put and read, as in P + "model_item_type".
	 */
	private static final String P = "cn.talvora.easyanywhere.";
	/**
	 * Set by every openDiscount; tests read the main screen's started intents through mMain.get().
	 */
	private ActivityController<ActivityMain> mMain;
	/**
	 * Kept so the next openDetail can destroy this detail before it builds another, the way going
	 * back would.
	 */
	private ActivityController<ActivityMerchantDetail> mDetail;

	@Before
	public void setUp() {
		// start comes before reset, and reset makes each test begin from the server's initial
		// data; the follow counts (99) and the four reports asserted below rely on that.
		testserver.StubServer.start();
		testserver.StubServer.reset();
		ApplicationTalvoRa lApp = ApplicationTalvoRa.getInstance();
		// The chosen city is set before anything loads, so every search below runs in area 101.
		lApp.setSettingAreaId(101);
		lApp.setSettingAreaName("北京市");
		// what the start (ActivityInit) loads: areas, categories, hot tags
		NetManager.doGetAreaList(-1L);
		NetManager.doGetNodeList();
		NetManager.doGetHotTagInfo();
		// The three requests answer on their own, so the test waits until all three results are
		// stored; without this the search screen could open with no hot tags and no categories.
		Screens.waitFor(() -> new DBArea(lApp).getCount() > 0 && new DBNode(lApp).getCount() > 0
				&& !lApp.getData().getmHotTags().isEmpty());
	}

	@After
	public void tearDown() {
		// A test that called setDown(true) would otherwise leave the server failing for the tests
		// that run after it.
		testserver.StubServer.setDown(false);
	}

	// ------------------------------------------------------------------ ContentDiscount

	@Test
	public void keywordSearchKeepsHistoryAndOpensTheList() {
		View lView = openDiscount();
		AutoCompleteTextView lEdit = (AutoCompleteTextView) lView.findViewById(R.id.discount_search_edittext);
		lEdit.setText("火锅");
		lView.findViewById(R.id.discount_search_button).performClick();
		// openList returns once rows or a toast have arrived, so the texts are read after the
		// search answered.
		ActivityMerchantList lList = openList(mMain.get());
		String lTexts = Screens.texts(lList.getWindow().getDecorView());
		assertTrue(lTexts, lTexts.contains("蜀香火锅(王府井店)") && lTexts.contains("小锅涮涮(五道口店)"));
		// The keyword filters the results: a merchant whose name lacks it is not listed.
		assertFalse(lTexts, lTexts.contains("京味烤鸭"));
		// the keyword is in the history drop-down, before "清除历史"
		lEdit.setText("");
		// An empty field shows the whole history, newest first, with the clear entry last.
		assertEquals("火锅", lEdit.getAdapter().getItem(0));
		assertEquals("清除历史", lEdit.getAdapter().getItem(1));
		// picking the history entry searches again
		pick(lEdit, 0);
		// The history pick starts the same list screen that the search button started.
		assertEquals(ActivityMerchantList.class.getName(), Screens.nextStarted(mMain.get()).getComponent().getClassName());
		// picking "清除历史" empties the history
		pick(lEdit, 1);
		// After the clear entry the field is emptied, the stored history is gone, the drop-down
		// keeps a single entry, and no list is started.
		assertEquals("", lEdit.getText().toString());
		assertEquals(0, new DB_User_History_Keyword(mMain.get()).getAll().size());
		assertEquals(1, lEdit.getAdapter().getCount());
		assertNull(Screens.nextStarted(mMain.get()));
	}

	@Test
	public void emptyKeywordGetsItsToast() {
		View lView = openDiscount();
		lView.findViewById(R.id.discount_search_button).performClick();
		// No list opens for an empty keyword; only the toast is shown.
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		assertNull(Screens.nextStarted(mMain.get()));
	}

	@Test
	public void hotTagsThreeToARowOpenTheirList() {
		View lView = openDiscount();
		// The hot-key layout's first child holds the rows of tags. Two rows of three buttons means
		// six tags from setUp's hot-tag load.
		ViewGroup lRows = (ViewGroup) ((ViewGroup) lView.findViewById(R.id.discount_hot_key_layout)).getChildAt(0);
		assertEquals(2, lRows.getChildCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(3, buttons((ViewGroup) lRows.getChildAt(i)));
		}
		// click finds the visible view that shows the tag's text, as a user would see it.
		click(lView, "电影");
		String lTexts = Screens.texts(openList(mMain.get()).getWindow().getDecorView());
		assertTrue(lTexts, lTexts.contains("银河影城(CBD店)"));
		assertFalse(lTexts, lTexts.contains("蜀香火锅"));
	}

	@Test
	public void advancedSearchWithClassAreaAndUsage() {
		View lView = openDiscount();
		// The accurate-search control shows the advanced form with its class, area and usage
		// fields.
		lView.findViewById(R.id.discount_accurate_search).performClick();
		lView.findViewById(R.id.discount_class_layout).performClick();
		// The class picker is a separate activity, opened from the intent the main screen started.
		Activity lClass = Screens.open(next(mMain.get(), ActivityDiscountClass.class));
		android.widget.ExpandableListView lGroups = (android.widget.ExpandableListView) lClass
				.findViewById(R.id.act_discount_class_expandablelistview);
		// Expanding group 2 adds its children, and waitFor(() -> true) lets the looper lay them
		// out before find walks the views.
		lGroups.expandGroup(2);
		Screens.waitFor(() -> true);
		click(lClass.getWindow().getDecorView(), "休闲娱乐"); // the group's own entry, below its header
		// Picking an entry finishes the picker at once.
		assertTrue(lClass.isFinishing());
		lView.findViewById(R.id.discount_area_layout).performClick();
		Activity lArea = Screens.open(next(mMain.get(), ActivityDiscountArea.class));
		click(lArea.getWindow().getDecorView(), "朝阳区");
		assertTrue(lArea.isFinishing());
		// Pausing and resuming makes the main screen show the choices again, as coming back from
		// the pickers does, and the labels are checked after that.
		mMain.pause().resume();
		assertEquals("休闲娱乐", ((TextView) lView.findViewById(R.id.discount_class)).getText().toString());
		assertEquals("朝阳区", ((TextView) lView.findViewById(R.id.discount_area)).getText().toString());
		lView.findViewById(R.id.usage_show).performClick();
		lView.findViewById(R.id.discount_start_search_button).performClick();
		ListView lList = listOf(openList(mMain.get()));
		// of the entertainment in 朝阳区 only the cinema has a coupon to show
		assertEquals(1, lList.getAdapter().getCount() - 1);
		assertTrue(Screens.texts(lList).contains("银河影城(CBD店)"));
	}

	// ------------------------------------------------------------------ ActivityMerchantList

	@Test
	public void merchantListRefreshesLoadsMoreAndOpensADetail() {
		ActivityMerchantList lActivity = searchAll();
		ListView lList = listOf(lActivity);
		// The first page holds 10 merchants.
		assertEquals(10, lList.getAdapter().getCount() - 1);
		// scrolled to the end: the next page is appended
		scrollToEnd(lList);
		Screens.waitFor(() -> lList.getAdapter().getCount() - 1 == 12);
		// pull to refresh: page 1 again, replacing the list
		pull((PullToRefreshListView) lActivity.findViewById(R.id.act_merchantlist_listview));
		Screens.waitFor(() -> lList.getAdapter().getCount() - 1 == 10);
		// Position 1 is the first merchant, because position 0 is the list's extra row.
		lList.performItemClick(null, 1, 0);
		Intent lIntent = next(lActivity, ActivityMerchantDetail.class);
		// Type 1 marks a detail opened from a list row, with the merchant object in the data
		// extra.
		assertEquals(1, lIntent.getIntExtra(P + "model_item_type", 0));
		assertEquals("蜀香火锅(王府井店)", ((cn.talvora.easyanywhere.model.MerchantBase) lIntent
				.getSerializableExtra(P + "model_item_data")).getCompanyName());
	}

	@Test
	public void failedRefreshKeepsThePagesLoaded() {
		ActivityMerchantList lActivity = searchAll();
		ListView lList = listOf(lActivity);
		scrollToEnd(lList);
		Screens.waitFor(() -> lList.getAdapter().getCount() - 1 == 12);
		// From here every request fails, so the pull-to-refresh can only end in the error toast.
		testserver.StubServer.setDown(true);
		pull((PullToRefreshListView) lActivity.findViewById(R.id.act_merchantlist_listview));
		Screens.waitFor(() -> "网络太差，操作失败".equals(ShadowToast.getTextOfLatestToast()));
		// the map's second page is the one held, not fetched and stored a second time
		lActivity.findViewById(R.id.sys_header_right_btn).performClick();
		lActivity.findViewById(R.id.act_merchant_mapview_btn_next).performClick();
		MapView lMap = (MapView) lActivity.findViewById(R.id.act_merchantlist_mapview);
		// Two markers are the 12 merchants loaded minus the 10 on the map's first page.
		assertEquals(2, ((ItemizedOverlay<?>) lMap.getOverlays().get(0)).size());
	}

	@Test
	public void merchantMapPagesAndItsMarkerOpensTheDetail() {
		ActivityMerchantList lActivity = searchAll();
		// The header's right button switches between the list and the map.
		lActivity.findViewById(R.id.sys_header_right_btn).performClick();
		assertEquals(View.VISIBLE, lActivity.findViewById(R.id.act_merchantlist_map_box).getVisibility());
		MapView lMap = (MapView) lActivity.findViewById(R.id.act_merchantlist_mapview);
		ItemizedOverlay<?> lMarkers = (ItemizedOverlay<?>) lMap.getOverlays().get(0);
		// The map's first page shows one marker per merchant of page 1, which is 10.
		assertEquals(10, lMarkers.size());
		Button lNext = (Button) lActivity.findViewById(R.id.act_merchant_mapview_btn_next);
		Button lPrev = (Button) lActivity.findViewById(R.id.act_merchant_mapview_btn_prev);
		// On the first page there is nothing before it, so prev is off.
		assertFalse(lPrev.isEnabled());
		lNext.performClick();
		// The next page is fetched, so the test waits; then next is off on the last page, which
		// holds 2 markers.
		Screens.waitFor(() -> lMarkers.size() == 2);
		assertFalse(lNext.isEnabled());
		lPrev.performClick();
		// Going back to page 1 needs no wait: that page is already held.
		assertEquals(10, lMarkers.size());
		// back in the list with merchant 10 at the top, the map opens on page 1
		View lToggle = lActivity.findViewById(R.id.sys_header_right_btn);
		lToggle.performClick();
		ListView lRows = (ListView) ((PullToRefreshListView) lActivity.findViewById(R.id.act_merchantlist_listview))
				.getRefreshableView();
		// setSelection(10) puts row 10 at the top, which is the tenth merchant once the extra row
		// 0 is counted. The tenth is the last of page 1, so the map opens on page 1 with its 10
		// markers.
		lRows.setSelection(10);
		Screens.advance(100);
		lToggle.performClick();
		assertEquals(10, lMarkers.size());
		// a marker shows its pop-up, whose tap opens the detail
		OverlayItem lItem = ReflectionHelpers.callInstanceMethod(lMarkers, "createItem",
				ReflectionHelpers.ClassParameter.from(int.class, 2));
		ReflectionHelpers.callInstanceMethod(lMarkers, "onTap", ReflectionHelpers.ClassParameter.from(int.class, 2));
		TextView lTitle = (TextView) lMap.findViewById(R.id.sys_map_popview_text);
		assertEquals(lItem.getTitle(), lTitle.getText().toString());
		((View) lTitle.getParent()).performClick();
		Intent lIntent = next(lActivity, ActivityMerchantDetail.class);
		assertEquals(lItem.getTitle(), ((cn.talvora.easyanywhere.model.MerchantBase) lIntent
				.getSerializableExtra(P + "model_item_data")).getCompanyName());
	}

	@Test
	public void failedMapPageLeavesNextUsable() {
		ActivityMerchantList lActivity = searchAll();
		lActivity.findViewById(R.id.sys_header_right_btn).performClick();
		Button lNext = (Button) lActivity.findViewById(R.id.act_merchant_mapview_btn_next);
		testserver.StubServer.setDown(true);
		lNext.performClick();
		Screens.waitFor(() -> "网络太差，操作失败".equals(ShadowToast.getTextOfLatestToast()));
		// After a failed page the next button stays on, so the user can try again.
		assertTrue(lNext.isEnabled());
	}

	// ------------------------------------------------------------------ ActivityMerchantDetail

	@Test
	public void merchantDetailShowsItsCouponsPagedAndOpensACoupon() {
		Activity lDetail = openDetail("小锅涮涮");
		String lTexts = Screens.texts(lDetail.getWindow().getDecorView());
		// The detail shows the merchant's name and its follow count from the server.
		assertTrue(lTexts, lTexts.contains("小锅涮涮(五道口店)") && lTexts.contains("关注人数：15人"));
		ListView lCoupons = (ListView) lDetail.findViewById(R.id.act_merchantdetail_coupon_listview);
		// The first page of coupons holds 10.
		assertEquals(10, lCoupons.getAdapter().getCount());
		// scrolled to the bottom: the next page of coupons
		ScrollView lScroll = (ScrollView) lDetail.findViewById(R.id.scroll_view);
		// Runs the looper first, so the scroll view is laid out; scrolling to a y far past the end
		// reaches the bottom, which asks for the next coupon page, and 12 in all means a second
		// page of 2.
		Screens.waitFor(() -> true);
		lScroll.scrollTo(0, 100000);
		Screens.waitFor(() -> lCoupons.getAdapter().getCount() == 12);
		// each coupon is stored once
		assertEquals(12, new DBCouponList(lDetail).getRowWithBase().size());
		// a coupon row opens the coupon detail
		View lRow = lCoupons.getAdapter().getView(0, null, lCoupons);
		lRow.findViewById(R.id.foucs).performClick();
		Intent lIntent = next(lDetail, ActivityCouponDetail.class);
		// Type 2 marks a coupon detail opened from the merchant's coupon list.
		assertEquals(2, lIntent.getIntExtra(P + "model_item_type", 0));
		Activity lCoupon = Screens.open(lIntent);
		// The coupon detail loads its text from the server, so the test waits for it to show.
		Screens.waitFor(() -> Screens.texts(lCoupon.getWindow().getDecorView()).contains("小锅涮涮双人套餐88元"));
	}

	@Test
	public void phoneMapAndInfo() {
		Activity lDetail = openDetail("蜀香火锅");
		// several numbers: a chooser, the area code added
		lDetail.findViewById(R.id.act_merchantdetail_phone).performClick();
		AlertDialog lChooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser shows the number with the area code 010 added in front; choosing it dials
		// the digits without the dash.
		assertEquals("010-65281235", shadowOf(lChooser).getItems()[1].toString());
		shadowOf(lChooser).clickOnItem(1);
		Intent lCall = shadowOf(lDetail).getNextStartedActivity();
		assertEquals("tel:01065281235", lCall.getData().toString());
		// the single map
		lDetail.findViewById(R.id.act_merchantdetail_map).performClick();
		Intent lMap = next(lDetail, ActivityMoreSingleMap.class);
		assertEquals("蜀香火锅(王府井店)", ((SingleMapItem) lMap.getSerializableExtra(P + "model_item_data")).getTitle());
		// the info panel
		lDetail.findViewById(R.id.act_merchantdetail_info).performClick();
		assertEquals(View.VISIBLE, lDetail.findViewById(R.id.act_merchantdetail_info_layout).getVisibility());
		assertFalse(((TextView) lDetail.findViewById(R.id.act_merchantdetail_info_content)).getText().toString().isEmpty());
		lDetail.findViewById(R.id.act_merchantdetail_info_close).performClick();
		// Closing the info panel shows the detail's main container again.
		assertEquals(View.VISIBLE, lDetail.findViewById(R.id.container).getVisibility());
		// one number: dialled at once
		Activity lOne = openDetail("云朵咖啡");
		lOne.findViewById(R.id.act_merchantdetail_phone).performClick();
		assertEquals("tel:01065051234", shadowOf(lOne).getNextStartedActivity().getData().toString());
	}

	@Test
	public void followAndUnfollow() {
		// login puts a user into the application's state, so the follow request goes through.
		login();
		Activity lDetail = openDetail("京味烤鸭");
		ImageView lHeart = (ImageView) lDetail.findViewById(R.id.act_merchantdetail_attention_heart);
		TextView lCount = (TextView) lDetail.findViewById(R.id.act_merchantdetail_attention_cnt);
		assertEquals("关注人数：99人", lCount.getText().toString());
		lHeart.performClick();
		Screens.waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		// The count goes up by one, from 99 to 100, once the server confirms the follow; the heart
		// then shows its followed image, with the Rotate3d animation set on it.
		assertEquals("关注人数：100人", lCount.getText().toString());
		assertEquals(R.drawable.act_merchantdetail_collect_yes, shadowOf(lHeart.getDrawable()).getCreatedFromResId());
		assertTrue(lHeart.getAnimation() instanceof Rotate3d);
		// the server keeps the follow: a new detail shows it
		Activity lAgain = openDetail("京味烤鸭");
		assertEquals("关注人数：100人", ((TextView) lAgain.findViewById(R.id.act_merchantdetail_attention_cnt)).getText().toString());
		lAgain.findViewById(R.id.act_merchantdetail_attention_heart).performClick();
		Screens.waitFor(() -> "取消关注".equals(ShadowToast.getTextOfLatestToast()));
		// Unfollowing brings the count back to 99.
		assertEquals("关注人数：99人", ((TextView) lAgain.findViewById(R.id.act_merchantdetail_attention_cnt)).getText().toString());
	}

	@Test
	public void followWhileLoggedOutOpensTheLogin() {
		Activity lDetail = openDetail("京味烤鸭");
		lDetail.findViewById(R.id.act_merchantdetail_attention_heart).performClick();
		assertEquals("您尚未登录,请先登录.", ShadowToast.getTextOfLatestToast());
		// With no user set, the heart starts the login screen and the count stays at 99.
		next(lDetail, ActivityUserCenterLogin.class);
		assertEquals("关注人数：99人", ((TextView) lDetail.findViewById(R.id.act_merchantdetail_attention_cnt)).getText().toString());
	}

	@Test
	public void reportErrorsReachTheServer() {
		Activity lDetail = openDetail("云朵咖啡");
		// info error: name, address, phone
		Activity lInfo = Screens.open(report(lDetail, R.id.info_error, ActivityMerchantDetailReportError.class));
		// Only the name is filled in: submitting refuses because the contact is empty, and the
		// screen stays open.
		type(lInfo, R.id.merchant_name, "云朵咖啡(国贸二店)");
		lInfo.findViewById(R.id.submit).performClick();
		assertEquals("联系方式不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(lInfo.isFinishing());
		type(lInfo, R.id.contact_ways, "13512345678");
		lInfo.findViewById(R.id.submit).performClick();
		assertEquals("已提交！", ShadowToast.getTextOfLatestToast());
		// map error: the map centre goes into the report
		Activity lMap = Screens.open(report(lDetail, R.id.map_error, ActivityReportErrorMap.class));
		MapView lMapView = (MapView) lMap.findViewById(R.id.act_more_single_mapview);
		// The map's centre is read as longitude then latitude in E6 units, which is the form the
		// report must carry.
		String lCoord = lMapView.getMapCenter().getLongitudeE6() + "," + lMapView.getMapCenter().getLatitudeE6();
		lMap.findViewById(R.id.next).performClick();
		Intent lIntent = next(lMap, ActivityReportError.class);
		// errType 1 tells the report screen that it was reached from the map.
		assertEquals(1, lIntent.getIntExtra("errType", -1));
		submitReport(Screens.open(lIntent), "坐标偏了");
		// not executed, other
		submitReport(Screens.open(report(lDetail, R.id.not_excute, ActivityReportError.class)), "不给用券");
		submitReport(Screens.open(report(lDetail, R.id.other, ActivityReportError.class)), "已搬走");
		// The four reports reach the server in the order they were sent, so index 0 is the info
		// report and index 1 the map report.
		Screens.waitFor(() -> testserver.StubServer.getReports().size() == 4);
		List<Map<String, String>> lReports = testserver.StubServer.getReports();
		for (Map<String, String> r : lReports) {
			// Every report carries the merchant's id and the contact typed on its screen.
			assertEquals("1003", r.get("merchantId"));
			assertEquals("13512345678", r.get("mobile"));
		}
		assertEquals("云朵咖啡(国贸二店)", lReports.get(0).get("companyName"));
		assertEquals(lCoord, lReports.get(1).get("companyCoord"));
		assertEquals("坐标偏了", lReports.get(1).get("remake"));
		assertEquals("不给用券", lReports.get(2).get("companyNoExecute"));
		assertEquals("已搬走", lReports.get(3).get("rests"));
	}

	@Test
	public void unknownMerchantClosesWithItsToast() {
		Intent lIntent = new Intent(ApplicationTalvoRa.getInstance(), ActivityMerchantDetail.class)
				.putExtra(P + "model_item_type", 3).putExtra(P + "model_item_id", 9999L);
		Activity lDetail = Screens.open(lIntent);
		// The detail closes itself once the lookup fails.
		Screens.waitFor(() -> lDetail.isFinishing());
		assertEquals("获取该商家信息失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedRequestGetsItsToast() {
		ActivityMerchantList lList = searchAll();
		listOf(lList).performItemClick(null, 1, 0);
		// The server goes down after the list loaded but before the detail asks for its merchant.
		testserver.StubServer.setDown(true);
		Activity lDetail = Screens.open(next(lList, ActivityMerchantDetail.class));
		Screens.waitFor(() -> "网络太差，操作失败".equals(ShadowToast.getTextOfLatestToast()));
		// The name is never filled in when the detail's request fails.
		assertEquals("", ((TextView) lDetail.findViewById(R.id.act_merchantdetail_name)).getText().toString());
	}

	// ------------------------------------------------------------------ helpers

	/** The main screen with the discount search chosen in the menu; returns the search view. */
	private View openDiscount() {
		// setup creates, starts and resumes the main screen.
		mMain = Robolectric.buildActivity(ActivityMain.class).setup();
		Screens.advance(1000); // the cover has settled before the user opens the menu
		mMain.get().findViewById(R.id.leftview_discount_button).performClick();
		// Waits until the discount content is attached, so its views can be found.
		Screens.waitFor(() -> mMain.get().findViewById(R.id.discount_search_edittext) != null);
		// Takes the welcome screen's intent off the queue, so the next next() sees only what the
		// search starts.
		Screens.nextStarted(mMain.get()); // the welcome screen
		// The root view lets findViewById reach every view in the window, not only the discount
		// part.
		return mMain.get().findViewById(R.id.discount_container).getRootView();
	}

	/** All merchants of the city: the advanced search with nothing chosen. */
	private ActivityMerchantList searchAll() {
		View lView = openDiscount();
		// The accurate search started with no class or area chosen lists the whole city.
		lView.findViewById(R.id.discount_accurate_search).performClick();
		lView.findViewById(R.id.discount_start_search_button).performClick();
		return openList(mMain.get());
	}

	private ActivityMerchantList openList(Activity aFrom) {
		// The toast count is taken first, so a search that fails with a toast also ends the wait
		// instead of waiting for rows that never come.
		int lToasts = ShadowToast.shownToastCount();
		ActivityMerchantList lList = Screens.open(next(aFrom, ActivityMerchantList.class));
		Screens.waitFor(() -> listOf(lList).getAdapter().getCount() > 1
				|| ShadowToast.shownToastCount() > lToasts);
		return lList;
	}

	private static ListView listOf(Activity aList) {
		// The pull-to-refresh wrapper holds the ListView whose adapter the tests read.
		return ((PullToRefreshListView) aList.findViewById(R.id.act_merchantlist_listview)).getRefreshableView();
	}

	/** The detail of the merchant found by a keyword search, opened from its list row. */
	private Activity openDetail(String aKeyword) {
		View lView = openDiscount();
		((EditText) lView.findViewById(R.id.discount_search_edittext)).setText(aKeyword);
		lView.findViewById(R.id.discount_search_button).performClick();
		ActivityMerchantList lList = openList(mMain.get());
		// Opens the first merchant of the keyword's results.
		listOf(lList).performItemClick(null, 1, 0);
		if (mDetail != null) {
			mDetail.pause().stop().destroy(); // the user went back from the earlier detail
		}
		// The detail is built from the intent the list started, so it gets the same extras a tap
		// would give.
		mDetail = Robolectric.buildActivity(ActivityMerchantDetail.class, next(lList, ActivityMerchantDetail.class)).setup();
		Activity lDetail = mDetail.get();
		// The name is filled in after the server answers; the keyword is a prefix of the full
		// name, as "蜀香火锅" is of "蜀香火锅(王府井店)".
		Screens.waitFor(() -> ((TextView) lDetail.findViewById(R.id.act_merchantdetail_name)).getText().toString()
				.startsWith(aKeyword));
		return lDetail;
	}

	private static Intent next(Activity aFrom, Class<?> aClass) {
		// Fails with the expected screen's name when nothing was started, and otherwise checks the
		// started class.
		Intent lIntent = Screens.nextStarted(aFrom);
		assertNotNull("nothing started, expected " + aClass.getSimpleName(), lIntent);
		assertEquals(aClass.getName(), lIntent.getComponent().getClassName());
		return lIntent;
	}

	/** The report-error dialog of a detail; the chosen entry's started screen. */
	private static Intent report(Activity aDetail, int aEntry, Class<?> aClass) {
		aDetail.findViewById(R.id.report_error).performClick();
		Dialog lDialog = ShadowDialog.getLatestDialog();
		lDialog.findViewById(aEntry).performClick();
		// Choosing an entry closes the dialog before its screen opens.
		assertFalse(lDialog.isShowing());
		return next(aDetail, aClass);
	}

	private static void submitReport(Activity aReport, String aContent) {
		// Every report is sent twice: without a contact it is refused, and with one it is accepted
		// and the screen finishes.
		type(aReport, R.id.content, aContent);
		aReport.findViewById(R.id.submit).performClick();
		assertEquals("联系方式不能为空！", ShadowToast.getTextOfLatestToast());
		type(aReport, R.id.contact_ways, "13512345678");
		aReport.findViewById(R.id.submit).performClick();
		assertEquals("已提交！", ShadowToast.getTextOfLatestToast());
		assertTrue(aReport.isFinishing());
	}

	private static void type(Activity aActivity, int aId, String aText) {
		((TextView) aActivity.findViewById(aId)).setText(aText);
	}

	private static void login() {
		// These fields are what the screens read to treat a user as logged in.
		ApplicationTalvoRa lApp = ApplicationTalvoRa.getInstance();
		lApp.setUserPhoneNum("13800138000");
		lApp.setUserToken("tk-zhangwei-0001");
		lApp.setUserGrade(3);
		lApp.setUserId(1L);
	}

	/** Picks a drop-down entry the way the list does: its text into the field, then the item click. */
	private static void pick(AutoCompleteTextView aEdit, int aPosition) {
		aEdit.setText(aEdit.getAdapter().getItem(aPosition).toString());
		// The position is passed as the id too; the views are null, because the listener shown
		// here reads only the position.
		aEdit.getOnItemClickListener().onItemClick(null, null, aPosition, aPosition);
	}

	private static int buttons(ViewGroup aRow) {
		int n = 0;
		for (int i = 0; i < aRow.getChildCount(); i++) {
			// Only Button children count, so other views in a row are left out.
			n += aRow.getChildAt(i) instanceof Button ? 1 : 0;
		}
		return n;
	}

	/** Clicks the (last) visible view whose text is aText. */
	private static void click(View aRoot, String aText) {
		// Fails with the text when no visible view shows it.
		View lView = find(aRoot, aText);
		assertNotNull("no view shows " + aText, lView);
		lView.performClick();
	}

	private static View find(View aView, String aText) {
		// Hidden views and everything below them are skipped, so a collapsed or hidden copy of a
		// text is never clicked.
		if (aView.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (aView instanceof TextView && aText.equals(((TextView) aView).getText().toString())) {
			return aView;
		}
		if (aView instanceof ViewGroup) {
			// Children are walked last to first, so the last matching child in drawing order is
			// the one returned.
			for (int i = ((ViewGroup) aView).getChildCount() - 1; i >= 0; i--) {
				View lFound = find(((ViewGroup) aView).getChildAt(i), aText);
				if (lFound != null) {
					return lFound;
				}
			}
		}
		return null;
	}

	/** A finger pulling the list down from its top. */
	private static void pull(View aView) {
		// The down event is at y 50, the moves go from y 60 to 900 in steps of 40, which is 22
		// moves, and the up is at 900; each event's time is the down time plus its y in ms.
		long t = SystemClock.uptimeMillis();
		aView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 60; y <= 900; y += 40) {
			aView.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		aView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
	}

	/** The list scrolled to its last row and come to rest: its scroll listener is told so. */
	private static void scrollToEnd(ListView aList) {
		// The listener is read from ListView's field, because the list gives no getter for it.
		AbsListView.OnScrollListener lListener = ReflectionHelpers.getField(aList, "mOnScrollListener");
		int lCount = aList.getAdapter().getCount();
		// The first visible row is lCount - 5 and 5 rows are visible, so the last visible row is
		// lCount - 1. With 11 rows, rows 6 to 10 are shown. The idle state that follows is what
		// makes the list load the next page.
		lListener.onScroll(aList, lCount - 5, 5, lCount);
		lListener.onScrollStateChanged(aList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
