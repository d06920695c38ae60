/*
 * Robolectric tests of the account screens, run against StubServer. Each test builds an activity,
 * types into its fields, clicks its buttons and waits until the loading dialog is gone or a toast
 * appears to know a reply arrived. A login is either written straight into ApplicationTalvoRa by
 * loggedIn or made by the real login screen through login, and the tests then check what the app
 * stored. Registration and password recovery share the step ids that throughTheCode drives, using
 * the SMS code StubServer sent last. setUp starts and resets the server and clears
 * ContentUserCenter.isRefreshFromNet; tearDown brings the server back up for the tests that take
 * it down.
 */
package cn.talvora.easyanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterChangepwd;
import cn.talvora.easyanywhere.module.more.ContentMore;
import cn.talvora.easyanywhere.module.msg.ActivityMsg;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterCollectMerchant;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterCouponList;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterForgotPwd;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterRegister;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterSetting;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserRegister;
import cn.talvora.easyanywhere.module.usercenter.ActivitySwitchAccount;
import cn.talvora.easyanywhere.module.usercenter.ActivitySwitchAccountHelp;
import cn.talvora.easyanywhere.module.usercenter.ActivityUsercenterUpgrade;
import cn.talvora.easyanywhere.module.usercenter.ContentUserCenter;
import testserver.StubServer;

/** The User account issue: user centre, login, register, forgotten and changed password, switch account. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		StubServer.setDown(false);
		// Static, so it would otherwise keep whatever value an earlier test left in it.
		ContentUserCenter.isRefreshFromNet = false;
	}

	@After
	public void tearDown() {
		// Brings the server up even when a test failed while it was down.
		StubServer.setDown(false);
	}

	private static ApplicationTalvoRa app() {
		return ApplicationTalvoRa.getInstance();
	}

	/** What the login screen stores for user 1 of data.json (password 123456). */
	private static void loggedIn() {
		app().setUserPhoneNum("13800138000");
		// Stored as the MD5 of the password bytes, the form the login test later finds after a
		// real login.
		app().setUserPassword(StringUtils.md5("123456".getBytes()));
		app().setUserToken("tk-zhangwei-0001");
		app().setUserGrade(3);
		// GregorianCalendar months are zero-based, so 11 is December; the user centre's grade line
		// shows this expiry.
		app().setUserExpiredate(new java.util.GregorianCalendar(2035, 11, 31).getTimeInMillis());
		app().setUserId(1L);
		// Account id 11 is the main account until the switch-account test changes it to 12.
		app().setUserAccountId(11L);
		app().setUserName("张伟");
	}

	private static String text(Activity a, int aId) {
		return ((TextView) a.findViewById(aId)).getText().toString();
	}

	private static void type(Activity a, int aId, String aText) {
		((EditText) a.findViewById(aId)).setText(aText);
	}

	private static void click(Activity a, int aId) {
		a.findViewById(aId).performClick();
	}

	/** Waits until the screen's loading dialog is gone (its reply arrived). */
	private static void replied() {
		// Passes when no dialog was ever shown or the latest is dismissed, so the click before it
		// must have shown its loading dialog already; otherwise this returns at once.
		Screens.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The register and forgotten-password screens' first two steps: the phone gets a code, which is entered. */
	private static void throughTheCode(Activity a, String aPhone) {
		type(a, R.id.act_usercenter_register_et_accounts, aPhone);
		click(a, R.id.act_usercenter_register_btn_step_1);
		replied();
		// Reads the code StubServer sent for step 1, so this must come after step 1's reply.
		type(a, R.id.act_usercenter_register_et_sncode, StubServer.getLastSmsCode());
		click(a, R.id.act_usercenter_register_btn_step_2);
		replied();
	}

	private static void toast(String aText) {
		Screens.waitFor(() -> aText.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String str(int aId) {
		// Strings are read from the app's resources, so expected toasts follow the app's own
		// wording.
		return RuntimeEnvironment.getApplication().getString(aId);
	}

	/** The user centre, as the left menu's "more" button opens it. */
	private static ActivityMain userCentre() {
		ActivityMain lMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// the cover's delayed scroll set-up (200 ms after its resume) runs first
		Screens.advance(300);
		lMain.findViewById(R.id.leftview_more_button).performClick();
		// Polls until the fragment switch has gone through.
		Screens.waitFor(() -> lMain.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContentUserCenter);
		return lMain;
	}

	/**
	 * Returns whether or not the login worked; callers check the toast or isFinishing.
	 */
	private static ActivityUserCenterLogin login(String aPhone, String aPassword) {
		ActivityUserCenterLogin lLogin = Robolectric.buildActivity(ActivityUserCenterLogin.class).setup().get();
		type(lLogin, R.id.usercenter_login_accounts_phone, aPhone);
		type(lLogin, R.id.usercenter_login_password, aPassword);
		click(lLogin, R.id.usercenter_login_btn_login);
		replied();
		return lLogin;
	}

	@Test
	public void userCentreShowsTheLoggedInUser() {
		loggedIn();
		ActivityMain lMain = userCentre();
		// The score comes from a later request, so it is polled; the other fields are filled from
		// the stored user.
		Screens.waitFor(() -> text(lMain, R.id.user_score).equals("积分：1280"));
		assertEquals("张伟", text(lMain, R.id.user_nickname));
		// The phone shown keeps the first three and last four digits and masks the four in
		// between.
		assertEquals("138****8000", text(lMain, R.id.user_phone));
		assertEquals("VIP 高级用户 到期时间:2035-12-31", text(lMain, R.id.user_grade));
		// the messages of user 1 (and of everybody) arrive unread
		Screens.waitFor(() -> lMain.findViewById(R.id.sys_header_right_message_num).getVisibility() == View.VISIBLE);
		// Three unread messages: the user's own and those sent to everybody.
		assertEquals("3", text(lMain, R.id.sys_header_right_message_num));
		click(lMain, R.id.collect_merchant_imgs);
		assertEquals(ActivityUserCenterCollectMerchant.class.getName(), Screens.nextStarted(lMain).getComponent().getClassName());
		click(lMain, R.id.user_setting_imgs);
		assertEquals(ActivityUserCenterSetting.class.getName(), Screens.nextStarted(lMain).getComponent().getClassName());
		click(lMain, R.id.coupon_collect_imgs);
		assertEquals(ActivityUserCenterCouponList.class.getName(), Screens.nextStarted(lMain).getComponent().getClassName());
		click(lMain, R.id.sys_header_right_tv);
		assertEquals(ActivityMsg.class.getName(), Screens.nextStarted(lMain).getComponent().getClassName());
		click(lMain, R.id.vip_upgrade_imgs);
		// The upgrade button's started intent names ContentMore.
		assertEquals(ContentMore.class.getName(), Screens.nextStarted(lMain).getComponent().getClassName());
	}

	@Test
	public void userCentreLoggedOutOffersTheLogin() {
		ActivityMain lMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// logged out, the menu's user centre entry leads to the login
		click(lMain, R.id.leftview_more_button);
		assertEquals("你还未登录，请先登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityUserCenterLogin.class.getName(), Screens.nextStarted(lMain).getComponent().getClassName());
	}

	@Test
	public void loginStoresTheUserAndSurvivesTheNextStart() {
		ActivityUserCenterLogin lLogin = login("13800138000", "123456");
		// The login screen finishes itself once the login succeeds.
		Screens.waitFor(lLogin::isFinishing);
		assertEquals(str(R.string.act_prompt_usercenter_login_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1L, app().getLoginUserId());
		assertEquals(11L, app().getUserAccountId());
		assertEquals(StringUtils.md5("123456".getBytes()), app().getUserPassword());
		// the next start of the program keeps a fresh login
		app().cleanAppShareData();
		assertEquals(1L, app().getLoginUserId());
	}

	@Test
	public void loginWithAWrongPasswordOrUnregisteredPhoneOrNoServerFails() {
		ActivityUserCenterLogin lLogin = login("13800138000", "654321");
		assertEquals(str(R.string.act_prompt_usercenter_login_failed), ShadowToast.getTextOfLatestToast());
		// A failed login keeps the screen open for another try.
		assertFalse(lLogin.isFinishing());
		login("13500135000", "123456");
		assertEquals(str(R.string.act_prompt_usercenter_not_register), ShadowToast.getTextOfLatestToast());
		// An empty phone is refused on the screen, before any request is sent.
		login("", "123456");
		assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
		StubServer.setDown(true);
		login("13800138000", "123456");
		toast("网络太差，操作失败");
		// None of the failed logins left a user stored.
		assertEquals(0L, app().getLoginUserId());
	}

	@Test
	public void startFetchesTheDailyLoginPoints() {
		loggedIn();
		// Only created, not resumed: the daily-points request must start from creation.
		Robolectric.buildActivity(ActivityInit.class).create();
		// The reply is kept in the shared preferences under app_login_score_info1, so that entry
		// is polled until it holds the expected streak text.
		Screens.waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("talvora_share_data", Context.MODE_PRIVATE)
				.getString("app_login_score_info1", "").contains("连续登录4天"));
		assertNotNull(app().getLoginScoreItem());
	}

	@Test
	public void registerFromTheLoginScreenLogsTheNewUserIn() {
		ActivityUserCenterLogin lLogin = Robolectric.buildActivity(ActivityUserCenterLogin.class).setup().get();
		click(lLogin, R.id.usercenter_login_btn_register);
		// Screens.open turns the started intent into a running activity.
		ActivityUserRegister lReg = Screens.open(Screens.nextStarted(lLogin));
		type(lReg, R.id.act_user_register_phone, "13500135000");
		click(lReg, R.id.act_user_register_btn_step_1);
		replied();
		assertEquals(View.VISIBLE, lReg.findViewById(R.id.act_user_register_prompt_1).getVisibility());
		// After one second the timer reads 119, so the countdown starts at 120 seconds.
		Screens.advance(1000);
		assertEquals("119", text(lReg, R.id.act_user_register_timer));
		// Picks a code different from the one sent, whichever that was, to force a mismatch.
		type(lReg, R.id.act_user_register_sncode, "000000".equals(StubServer.getLastSmsCode()) ? "111111" : "000000");
		click(lReg, R.id.act_user_register_btn_step_2);
		replied();
		// A wrong code keeps the user on step 2.
		assertEquals(str(R.string.act_usercenter_register_sncode_failed), ShadowToast.getTextOfLatestToast());
		type(lReg, R.id.act_user_register_sncode, StubServer.getLastSmsCode());
		click(lReg, R.id.act_user_register_btn_step_2);
		replied();
		assertEquals(View.VISIBLE, lReg.findViewById(R.id.act_usercenter_register_step_3).getVisibility());
		type(lReg, R.id.act_usercenter_register_et_pwd, "abcdef");
		type(lReg, R.id.act_usercenter_register_et_repwd, "abcdef");
		click(lReg, R.id.act_user_register_btn_step_3);
		Screens.waitFor(lReg::isFinishing);
		assertEquals(5L, app().getLoginUserId());
		assertEquals("13500135000", app().getUserPhoneNum());
		// the registered user's next start keeps the login
		app().cleanAppShareData();
		assertEquals(5L, app().getLoginUserId());
	}

	@Test
	public void registerWithAnInviteCodeFromTheCover() {
		ActivityUserCenterRegister lReg = Screens.open(new Intent(RuntimeEnvironment.getApplication(),
				ActivityUserCenterRegister.class).putExtra("isFromCover", true));
		// Opened from the cover, the register screen first asks for an invite code in an alert
		// dialog whose view is the EditText.
		AlertDialog lInvite = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(lInvite).getView()).setText("TV8801");
		lInvite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		replied();
		assertEquals(str(R.string.act_usercenter_register_invite_success), ShadowToast.getTextOfLatestToast());
		type(lReg, R.id.act_usercenter_register_et_accounts, "13500135000");
		click(lReg, R.id.act_usercenter_register_btn_step_1);
		replied();
		assertEquals(View.VISIBLE, lReg.findViewById(R.id.act_usercenter_register_step_2).getVisibility());
		Screens.advance(1000);
		assertTrue(text(lReg, R.id.act_usercenter_register_countDown),
				text(lReg, R.id.act_usercenter_register_countDown).matches("11\\d秒后可重新获取验证码"));
		type(lReg, R.id.act_usercenter_register_et_sncode, StubServer.getLastSmsCode());
		click(lReg, R.id.act_usercenter_register_btn_step_2);
		replied();
		type(lReg, R.id.act_usercenter_register_et_pwd, "abcdef");
		type(lReg, R.id.act_usercenter_register_et_repwd, "abcdef");
		click(lReg, R.id.act_usercenter_register_btn_step_3);
		Screens.waitFor(lReg::isFinishing);
		assertEquals(5L, app().getLoginUserId());
	}

	@Test
	public void registerOpenedAgainDuringTheCountdownSendsANewCode() {
		ActivityController<ActivityUserCenterRegister> lFirst = Robolectric.buildActivity(ActivityUserCenterRegister.class).setup();
		type(lFirst.get(), R.id.act_usercenter_register_et_accounts, "13500135000");
		click(lFirst.get(), R.id.act_usercenter_register_btn_step_1);
		replied();
		// the user leaves while the code's countdown runs and registers again
		lFirst.pause().stop().destroy();
		ActivityUserCenterRegister lReg = Robolectric.buildActivity(ActivityUserCenterRegister.class).setup().get();
		throughTheCode(lReg, "13500135000");
		assertEquals(View.VISIBLE, lReg.findViewById(R.id.act_usercenter_register_step_3).getVisibility());
	}

	@Test
	public void registerRefusesAPhoneWithNoDigits() {
		ActivityUserCenterRegister lReg = Robolectric.buildActivity(ActivityUserCenterRegister.class).setup().get();
		// Eleven characters but no digits.
		type(lReg, R.id.act_usercenter_register_et_accounts, "-----------");
		click(lReg, R.id.act_usercenter_register_btn_step_1);
		assertEquals(str(R.string.act_usercenter_register_accounts_input), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgottenPasswordSetsANewOne() {
		ActivityUserCenterLogin lLogin = Robolectric.buildActivity(ActivityUserCenterLogin.class).setup().get();
		click(lLogin, R.id.usercenter_login_retrieve_bt);
		ActivityUserCenterForgotPwd lForgot = Screens.open(Screens.nextStarted(lLogin));
		throughTheCode(lForgot, "13900139000");
		assertEquals(View.VISIBLE, lForgot.findViewById(R.id.act_usercenter_register_step_3).getVisibility());
		type(lForgot, R.id.act_usercenter_register_et_pwd, "654321");
		type(lForgot, R.id.act_usercenter_register_et_repwd, "654321");
		click(lForgot, R.id.act_usercenter_register_btn_step_3);
		replied();
		assertEquals("找回成功,请重新登录", ShadowToast.getTextOfLatestToast());
		assertTrue(lForgot.isFinishing());
		// the new password logs in
		Screens.waitFor(login("13900139000", "654321")::isFinishing);
		assertEquals(2L, app().getLoginUserId());
	}

	@Test
	public void changedPasswordFollowsItsRules() {
		loggedIn();
		ActivityUserCenterSetting lSetting = Robolectric.buildActivity(ActivityUserCenterSetting.class).setup().get();
		click(lSetting, R.id.usercenter_setting_changepwd);
		ActivityUserCenterChangepwd lChange = Screens.open(Screens.nextStarted(lSetting));
		// Each case is old, new and repeated password plus the expected toast, tried in this
		// order.
		String[][] lCases = { { "111111", "abcdef", "abcdef", str(R.string.act_usercenter_chgpwd_equals_oldpwd) },
				{ "123456", "abcdef", "abcdeg", str(R.string.act_usercenter_chgpwd_equals_nowpwd) },
				{ "123456", "123456", "123456", str(R.string.act_usercenter_chgpwd_fit_oldpwd) },
				{ "123456", "abc", "abc", str(R.string.act_usercenter_chgpwd_lenght) },
				{ "123456", "", "", str(R.string.act_usercenter_chgpwd_input) } };
		// No replied() call: each rule is checked on the screen before any request, so its toast
		// is there at once.
		for (String[] c : lCases) {
			type(lChange, R.id.usercenter_setting_changepwd_oldpwd, c[0]);
			type(lChange, R.id.usercenter_setting_changepwd_newpwd, c[1]);
			type(lChange, R.id.usercenter_setting_changepwd_repeatpwd, c[2]);
			click(lChange, R.id.usercenter_setting_changepwd_confirm);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// The old-password field still holds the last case's value, which is the right password.
		type(lChange, R.id.usercenter_setting_changepwd_newpwd, "abcdef");
		type(lChange, R.id.usercenter_setting_changepwd_repeatpwd, "abcdef");
		click(lChange, R.id.usercenter_setting_changepwd_confirm);
		Screens.waitFor(lChange::isFinishing);
		assertEquals(str(R.string.act_usercenter_chgpwd_success), ShadowToast.getTextOfLatestToast());
		// The new password is stored in the same MD5 form as at login.
		assertEquals(StringUtils.md5("abcdef".getBytes()), app().getUserPassword());
	}

	@Test
	public void switchAccountSetsTheMainAccount() {
		loggedIn();
		ActivityUserCenterSetting lSetting = Robolectric.buildActivity(ActivityUserCenterSetting.class).setup().get();
		click(lSetting, R.id.switch_account);
		ActivitySwitchAccount lSwitch = Screens.open(Screens.nextStarted(lSetting));
		replied();
		// The container holds one row per account of the user.
		android.widget.LinearLayout lRows = (android.widget.LinearLayout) lSwitch.findViewById(R.id.container);
		assertEquals(2, lRows.getChildCount());
		// findViewById returns the first num view, the main account's row.
		assertEquals("M13800138000", text(lSwitch, R.id.num));
		// the expired card account is marked
		assertEquals(View.VISIBLE, lRows.getChildAt(1).findViewById(R.id.out_of_date).getVisibility());
		click(lSwitch, R.id.sys_header_right_tv);
		assertEquals(ActivitySwitchAccountHelp.class.getName(), Screens.nextStarted(lSwitch).getComponent().getClassName());
		// Selecting a row changes nothing yet; the choice is sent when the screen is left with
		// back.
		lRows.getChildAt(1).findViewById(R.id.container).performClick();
		lSwitch.onBackPressed();
		replied();
		assertEquals("设置主账户成功", ShadowToast.getTextOfLatestToast());
		assertTrue(lSwitch.isFinishing());
		// the user centre logs in again and keeps the new main account
		ActivityMain lMain = userCentre();
		// The user centre logs in again, and the reply's account id shows the new main account.
		Screens.waitFor(() -> app().getUserAccountId() == 12L);
		ActivitySwitchAccount lAgain = Robolectric.buildActivity(ActivitySwitchAccount.class).setup().get();
		replied();
		// The first row of a new switch screen is now the account chosen before.
		assertEquals("EASY6222000011112222", text(lAgain, R.id.num));
		assertNotNull(lMain);
	}

	@Test
	public void upgradeOpensTheCardShop() {
		loggedIn();
		ActivityUsercenterUpgrade lUpgrade = Robolectric.buildActivity(ActivityUsercenterUpgrade.class).setup().get();
		click(lUpgrade, R.id.usercenter_upgrade_bt);
		Intent lBrowser = Screens.nextStarted(lUpgrade);
		assertEquals(Intent.ACTION_VIEW, lBrowser.getAction());
		// The shop link carries the stored phone as telshow, followed by more parameters.
		assertTrue(lBrowser.getDataString(),
				lBrowser.getDataString().startsWith("http://www.cardshop.example/findCardsMobile.jhtml?telshow=13800138000&"));
	}
}
