/*
 * Robolectric tests of the profile, settings, collected-coupon and followed-merchant screens, run
 * against StubServer in native graphics mode so bitmaps hold real pixels. Each test writes a user
 * into ApplicationTalvoRa, opens the screen itself or from the screen that starts it, and after
 * each request waits with replied until the loading dialog is gone. Lists are filled with
 * populateItems before their rows are read or clicked. StubServer records what the profile screen
 * posts, and the tests read those posts back to see which fields were sent.
 */
package cn.talvora.easyanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.db.DBArea;
import cn.talvora.easyanywhere.db.DBCouponDetail;
import cn.talvora.easyanywhere.model.CouponDetail;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.discount.ActivityCouponDetail;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.module.usercenter.ActivityCityChoose;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterCollectMerchant;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterCouponList;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterPersonalInfo;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterSetting;
import cn.talvora.easyanywhere.module.usercenter.ContentUserCenter;
import cn.talvora.easyanywhere.service.NetManager;
import testserver.StubServer;

/** The User profile issue: profile, settings and head portrait, collected coupons and merchants. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserProfileTest {

	@Before
	public void setUp() {
		StubServer.start();
		// No setDown call is needed: no test in this class takes the server down.
		StubServer.reset();
	}

	private static ApplicationTalvoRa app() {
		return ApplicationTalvoRa.getInstance();
	}

	/** What the login screen stores for a user of data.json. */
	private static void loggedIn(long aId, String aPhone, String aToken, String aName) {
		app().setUserPhoneNum(aPhone);
		app().setUserPassword(StringUtils.md5("123456".getBytes()));
		app().setUserToken(aToken);
		// Every user here is stored with grade 1.
		app().setUserGrade(1);
		app().setUserId(aId);
		app().setUserName(aName);
	}

	private static void zhangWei() {
		loggedIn(1L, "13800138000", "tk-zhangwei-0001", "张伟");
	}

	private static String text(Activity a, int aId) {
		return ((TextView) a.findViewById(aId)).getText().toString();
	}

	private static void replied() {
		// Passes when no dialog was shown or the latest is dismissed, so it must follow a click
		// that shows the loading dialog at once.
		Screens.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	private static <T extends Activity> T openFrom(Activity aFrom, int aButton) {
		aFrom.findViewById(aButton).performClick();
		// Returns the screen the click started, already running.
		return Screens.open(Screens.nextStarted(aFrom));
	}

	private static ActivityUserCenterPersonalInfo personalInfo() {
		ActivityUserCenterSetting lSetting = Robolectric.buildActivity(ActivityUserCenterSetting.class).setup().get();
		ActivityUserCenterPersonalInfo lInfo = openFrom(lSetting, R.id.personal_info);
		// The profile screen requests the user's data when it opens, so its fields are read only
		// after the reply.
		replied();
		return lInfo;
	}

	/** Types into the text dialog a row opens and confirms it. */
	private static void enter(Activity a, int aRow, String aText) {
		a.findViewById(aRow).performClick();
		AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(lDialog).getView()).setText(aText);
		lDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A condition already true, used only to give queued work a turn after the dialog closes.
		Screens.waitFor(() -> true);
	}

	private static ListView list(Activity a, int aId) {
		ListView lList = (ListView) a.findViewById(aId);
		// Lays out the adapter's rows, so getChildAt and performItemClick find them.
		shadowOf(lList).populateItems();
		return lList;
	}

	@Test
	public void personalInfoSendsOnlyTheChangedFields() {
		zhangWei();
		ActivityUserCenterPersonalInfo lInfo = personalInfo();
		assertEquals("张伟", text(lInfo, R.id.name));
		assertTrue(((CheckBox) lInfo.findViewById(R.id.male)).isChecked());
		assertEquals("1988-06-15", text(lInfo, R.id.birthdate));
		assertEquals("zhangwei@example.com", text(lInfo, R.id.email));
		assertEquals("北京市", text(lInfo, R.id.city));
		lInfo.findViewById(R.id.submit).performClick();
		// Nothing has changed yet, so submit is refused without a request.
		assertEquals("请先修改个人信息", ShadowToast.getTextOfLatestToast());
		enter(lInfo, R.id.name_container, "张小伟");
		lInfo.findViewById(R.id.female).performClick();
		lInfo.findViewById(R.id.birthdate_container).performClick();
		DatePickerDialog lPicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so month 0 gives the January date asserted below.
		lPicker.updateDate(1990, 0, 2);
		lPicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> true);
		assertEquals("1990-01-02", text(lInfo, R.id.birthdate));
		enter(lInfo, R.id.email_container, "no mail");
		// An invalid email is refused as it is entered and does not change the field.
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		lInfo.findViewById(R.id.submit).performClick();
		replied();
		assertEquals("个人信息修改成功", ShadowToast.getTextOfLatestToast());
		// The first post StubServer recorded is the one made by this submit.
		Map<String, String> lSent = StubServer.getUserInfoPosts().get(0);
		assertEquals("张小伟", lSent.get("userName"));
		// Female is sent as sex 2.
		assertEquals("2", lSent.get("sex"));
		assertEquals("1990-01-02", lSent.get("birthday"));
		// Unchanged fields are sent as empty strings; only changed ones carry values.
		assertEquals("", lSent.get("email"));
		assertEquals("", lSent.get("address"));
		assertEquals("张小伟", app().getUserName());
		// saved: leaving asks nothing
		lInfo.onBackPressed();
		assertTrue(lInfo.isFinishing());
	}

	@Test
	public void personalInfoRefusesATakenNameOrEmail() {
		zhangWei();
		ActivityUserCenterPersonalInfo lInfo = personalInfo();
		// A name that already belongs to another user.
		enter(lInfo, R.id.name_container, "李娜");
		lInfo.findViewById(R.id.submit).performClick();
		replied();
		assertEquals("此登录名已被他人用", ShadowToast.getTextOfLatestToast());
		// The name is set back, so only the taken email differs this time.
		enter(lInfo, R.id.name_container, "张伟");
		enter(lInfo, R.id.email_container, "lina@example.com");
		lInfo.findViewById(R.id.submit).performClick();
		replied();
		assertEquals("此邮箱已被他人绑定", ShadowToast.getTextOfLatestToast());
		// unsaved changes: leaving asks first
		lInfo.onBackPressed();
		assertFalse(lInfo.isFinishing());
		assertEquals("确认", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void cityChosenForTheProfile() {
		zhangWei();
		// The area list is fetched with parent id -1 and polled until DBArea has rows, because the
		// city screen reads its cities from that table.
		NetManager.doGetAreaList(-1L);
		Screens.waitFor(() -> new DBArea(RuntimeEnvironment.getApplication()).getCount() > 0);
		ActivityUserCenterPersonalInfo lInfo = personalInfo();
		lInfo.findViewById(R.id.city_container).performClick();
		// The city screen is started for a result and gets the current city as an extra.
		Intent lStart = shadowOf(lInfo).getNextStartedActivityForResult().intent;
		assertEquals("北京市", lStart.getStringExtra("city"));
		ActivityCityChoose lChoose = Screens.open(lStart);
		assertEquals("切换城市", text(lChoose, R.id.sys_header_middle_title));
		ListView lCities = list(lChoose, R.id.act_more_area_city_lv);
		// the cities of each province, and Chongqing itself
		assertEquals(5, lCities.getAdapter().getCount());
		assertEquals("重庆市", ((cn.talvora.easyanywhere.model.AreaItem) lCities.getAdapter().getItem(4)).getAreaName());
		// Row 1: its position and id are both 1.
		lCities.performItemClick(lCities.getChildAt(1), 1, 1);
		assertTrue(lChoose.isFinishing());
		Intent lResult = shadowOf(lChoose).getResultIntent();
		assertEquals("上海市", lResult.getStringExtra("city"));
		// The result is handed to the profile screen by hand, as Robolectric does not return it by
		// itself.
		shadowOf(lInfo).receiveResult(lStart, Activity.RESULT_OK, lResult);
		assertEquals("上海市", text(lInfo, R.id.city));
		lInfo.findViewById(R.id.submit).performClick();
		replied();
		assertEquals("上海市", StubServer.getUserInfoPosts().get(0).get("address"));
	}

	@Test
	public void headPortraitIsPickedCroppedAndShown() throws Exception {
		zhangWei();
		ActivityUserCenterSetting lSetting = Robolectric.buildActivity(ActivityUserCenterSetting.class).setup().get();
		// The head picture's path comes from SDTool; the file must not exist before a successful
		// pick.
		File lHead = new File(SDTool.getInstance().getHeadImage());
		// a cancelled pick changes nothing
		lSetting.findViewById(R.id.head_container).performClick();
		Intent lPick = shadowOf(lSetting).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, lPick.getAction());
		shadowOf(lSetting).receiveResult(lPick, Activity.RESULT_CANCELED, null);
		assertFalse(lHead.exists());
		assertNull(ShadowToast.getTextOfLatestToast());
		// a 400 x 300 picture becomes a 320 x 320 head
		Bitmap lPicture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// A single colour, so any pixel of the scaled head can be checked against it.
		lPicture.eraseColor(0xff3366cc);
		ByteArrayOutputStream lPng = new ByteArrayOutputStream();
		lPicture.compress(Bitmap.CompressFormat.PNG, 100, lPng);
		Uri lUri = Uri.parse("content://media/external/images/media/7");
		// Registered with the shadow content resolver, so the screen can open the picked picture
		// by its URI.
		shadowOf(lSetting.getContentResolver()).registerInputStreamSupplier(lUri,
				() -> new ByteArrayInputStream(lPng.toByteArray()));
		lSetting.findViewById(R.id.head_container).performClick();
		lPick = shadowOf(lSetting).getNextStartedActivityForResult().intent;
		shadowOf(lSetting).receiveResult(lPick, Activity.RESULT_OK, new Intent().setData(lUri));
		assertTrue(lHead.exists());
		Bitmap lShown = ((BitmapDrawable) ((ImageView) lSetting.findViewById(R.id.head_portrait)).getDrawable()).getBitmap();
		assertEquals(320, lShown.getWidth());
		assertEquals(320, lShown.getHeight());
		// The centre pixel (160, 160) keeps the picture's colour.
		assertEquals(0xff3366cc, lShown.getPixel(160, 160));
	}

	@Test
	public void logoutClearsTheUser() throws Exception {
		zhangWei();
		org.robolectric.android.controller.ActivityController<ActivityMain> lController = Robolectric
				.buildActivity(ActivityMain.class).setup();
		ActivityMain lMain = lController.get();
		// the cover's delayed scroll set-up (200 ms after its resume) runs first
		Screens.advance(300);
		lMain.findViewById(R.id.leftview_more_button).performClick();
		Screens.waitFor(() -> lMain.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContentUserCenter);
		File lHead = new File(SDTool.getInstance().getHeadImage());
		// Created so that logout's removal of the head picture can be checked.
		lHead.createNewFile();
		// Waiting for the message count lets the user centre's requests finish before settings
		// opens.
		Screens.waitFor(() -> lMain.findViewById(R.id.sys_header_right_message_num).getVisibility() == View.VISIBLE);
		ActivityUserCenterSetting lSetting = openFrom(lMain, R.id.user_setting_imgs);
		// The main screen is paused as it is when settings covers it.
		lController.pause();
		lSetting.findViewById(R.id.logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> true);
		assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
		assertTrue(lSetting.isFinishing());
		assertEquals(0L, app().getLoginUserId());
		assertEquals("", app().getUserToken());
		assertFalse(lHead.exists());
		// back in the user centre
		lController.resume();
		assertEquals("您还未登录,请先登录.", text(lMain, R.id.user_grade));
		assertEquals("登录", text(lMain, R.id.sys_header_right_tv));
		assertEquals(View.GONE, lMain.findViewById(R.id.sys_header_right_message_num).getVisibility());
	}

	@Test
	public void collectedCouponsListedAndOpened() {
		zhangWei();
		ActivityUserCenterCouponList lCoupons = Robolectric.buildActivity(ActivityUserCenterCouponList.class).setup().get();
		replied();
		ListView lRows = list(lCoupons, R.id.act_usercenter_coupon_lv);
		// Three collected coupons; row 1 is a member coupon and shows the VIP mark.
		assertEquals(3, lRows.getAdapter().getCount());
		String lTexts = Screens.texts(lRows.getChildAt(1));
		assertTrue(lTexts, lTexts.contains("京味烤鸭会员专享立减50元") && lTexts.contains("2035-12-31") && lTexts.contains("出示使用"));
		assertEquals(View.VISIBLE, lRows.getChildAt(1).findViewById(R.id.usercenter_coupon_vipimg).getVisibility());
		lRows.performItemClick(lRows.getChildAt(0), 0, 0);
		Intent lDetail = Screens.nextStarted(lCoupons);
		assertEquals(ActivityCouponDetail.class.getName(), lDetail.getComponent().getClassName());
		assertEquals(1, lDetail.getIntExtra("cn.talvora.easyanywhere.model_item_type", 0));
		// The detail gets the coupon under COUPON_BASE and its merchant under the item-data extra.
		assertEquals(2001L, ((cn.talvora.easyanywhere.model.UserCouponItem) lDetail.getSerializableExtra("COUPON_BASE")).getCouponId());
		assertEquals(1001L, ((cn.talvora.easyanywhere.model.MerchantBase) lDetail
				.getSerializableExtra("cn.talvora.easyanywhere.model_item_data")).getCompanyId());
	}

	@Test
	public void expiredCouponOffersToUncollect() {
		zhangWei();
		ActivityUserCenterCouponList lCoupons = Robolectric.buildActivity(ActivityUserCenterCouponList.class).setup().get();
		replied();
		ListView lRows = list(lCoupons, R.id.act_usercenter_coupon_lv);
		// Row 2 is expired: no screen opens, and a dialog offers to uncollect it.
		lRows.performItemClick(lRows.getChildAt(2), 2, 2);
		assertNull(Screens.nextStarted(lCoupons));
		AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(lCoupons.getString(R.string.act_usercenter_expried_message), shadowOf(lDialog).getMessage().toString());
		lDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		replied();
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		// The uncollected row leaves the list at once.
		assertEquals(2, lRows.getAdapter().getCount());
		// the server has it no more
		ActivityUserCenterCouponList lAgain = Robolectric.buildActivity(ActivityUserCenterCouponList.class).setup().get();
		replied();
		assertEquals(2, list(lAgain, R.id.act_usercenter_coupon_lv).getAdapter().getCount());
	}

	@Test
	public void emptyCouponListKeepsNoOldRows() {
		loggedIn(2L, "13900139000", "tk-lina-0002", "李娜");
		// its detail, seen before, is marked collected
		CouponDetail lDetail = new CouponDetail();
		lDetail.setCouponId(2007L);
		lDetail.setFavorite(true);
		new DBCouponDetail(RuntimeEnvironment.getApplication()).insert(lDetail);
		// A first visit, while the coupon is still collected on the server.
		Robolectric.buildActivity(ActivityUserCenterCouponList.class).setup();
		replied();
		// uncollected elsewhere (another phone of the user)
		NetManager.doUnFavoriteCoupon("", 2007L, 0);
		org.robolectric.android.controller.ActivityController<ActivityUserCenterCouponList> lController = Robolectric
				.buildActivity(ActivityUserCenterCouponList.class).setup();
		replied();
		ActivityUserCenterCouponList lCoupons = lController.get();
		assertEquals(View.VISIBLE, lCoupons.findViewById(R.id.act_usercenter_couponlist_nocoupon).getVisibility());
		// the user leaves the screen and comes back
		lController.pause().stop().restart().start().resume();
		assertEquals(View.VISIBLE, lCoupons.findViewById(R.id.act_usercenter_couponlist_nocoupon).getVisibility());
		assertEquals(0, ((ListView) lCoupons.findViewById(R.id.act_usercenter_coupon_lv)).getAdapter().getCount());
		// The empty reply also cleared the favourite flag of the stored detail.
		assertFalse(new DBCouponDetail(RuntimeEnvironment.getApplication()).getOne(2007L).isFavorite());
	}

	@Test
	public void followedMerchantsListedAndOpened() {
		zhangWei();
		ActivityUserCenterCollectMerchant lMerchants = Robolectric.buildActivity(ActivityUserCenterCollectMerchant.class)
				.setup().get();
		replied();
		ListView lRows = list(lMerchants, R.id.collectmerchant_list);
		// The user follows two merchants.
		assertEquals(2, lRows.getAdapter().getCount());
		assertTrue(Screens.texts(lRows.getChildAt(1)).contains("云朵咖啡"));
		// Row 1: its position and id are both 1.
		lRows.performItemClick(lRows.getChildAt(1), 1, 1);
		Intent lDetail = Screens.nextStarted(lMerchants);
		assertEquals(ActivityMerchantDetail.class.getName(), lDetail.getComponent().getClassName());
		assertEquals(1003L, ((cn.talvora.easyanywhere.model.MerchantBase) lDetail
				.getSerializableExtra("cn.talvora.easyanywhere.model_item_data")).getCompanyId());
	}

	@Test
	public void noFollowedMerchantShowsThePlaceholder() {
		loggedIn(3L, "13700137000", "tk-wangqiang-0003", "王强");
		ActivityUserCenterCollectMerchant lMerchants = Robolectric.buildActivity(ActivityUserCenterCollectMerchant.class)
				.setup().get();
		replied();
		// User 3 follows no merchant, so the logo box is shown and the list box hidden.
		assertEquals(View.VISIBLE, lMerchants.findViewById(R.id.collectmerchant_logobox).getVisibility());
		assertEquals(View.GONE, lMerchants.findViewById(R.id.collectmerchant_listbox).getVisibility());
	}
}
