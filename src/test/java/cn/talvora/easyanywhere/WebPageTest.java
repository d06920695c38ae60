/*
 * Exercises the app's web screens under Robolectric without loading any page. The PostingWebView
 * shadow records every postUrl call, so each test can assert the exact login and list posts a
 * screen sends. Navigation is driven by calling the screen's own WebViewClient with chosen URLs.
 * setUp starts and resets StubServer, sets area 101 on the ApplicationTalvoRa singleton and clears
 * the recorded shares. logIn fills in the user fields that the screens copy into their login
 * posts. The menu tests build ActivityMain through main(), then click buttons with menu(), which
 * returns the Intent that Screens reports as started next.
 */
package cn.talvora.easyanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import android.webkit.WebView;
import android.webkit.WebViewClient;


import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.BaseShareContent;


import cn.talvora.easyanywhere.module.ActivityMain;

import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.module.web.ActivityGame;
import cn.talvora.easyanywhere.module.web.ActivityOrderFood;
import cn.talvora.easyanywhere.module.web.ActivityOrderForm;
import cn.talvora.easyanywhere.module.web.ActivityShop;
import cn.talvora.easyanywhere.module.web.ActivityWebPage;
import testserver.StubServer;

/**
 * The Web pages issue. Robolectric's WebView loads nothing: a job's result is what the screen asks its WebView to
 * post, and what it does with the URLs the site would send it to, handed to its own WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPageTest.PostingWebView.class)
public class WebPageTest {
	/**
	 * The stored password value that logIn sets; the expected login posts carry it unchanged as
	 * "password=".
	 */
	private static final String MD5 = "e10adc3949ba59abbe56e057f20f883e";
	/**
	 * Base of the order-food site; the login, list, detail, cart and login-page URLs in the
	 * order-food tests are all built under it.
	 */
	private static final String FOOD = "http://weixin.portal.example/member/";
	private ApplicationTalvoRa mApp;

	/** Robolectric's WebView, keeping what the screen posts ("url body"). */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * One entry per postUrl call, in call order. Each WebView has its own shadow, so every
		 * screen keeps a separate list, and nothing ever clears it, so a screen's posts
		 * accumulate.
		 */
		final List<String> mPosts = new ArrayList<String>();

		@Implementation
		protected void postUrl(String aUrl, byte[] aBody) {
			// The body bytes are decoded with the platform charset and joined to the URL by one
			// space. The ShadowWebView implementation is not called, so a post changes nothing
			// else on the shadow.
			mPosts.add(aUrl + " " + new String(aBody));
		}
	}

	@Before
	public void setUp() {
		// start() creates the server only on its first call, but it sets the server system
		// properties on every call.
		StubServer.start();
		// Reloads the server data so that tokens, SMS codes and stored posts from earlier tests do
		// not carry over.
		StubServer.reset();
		mApp = ApplicationTalvoRa.getInstance();
		// Area 101 is what the screens write as areaid=101 or area=101 in every expected post
		// below.
		mApp.setSettingAreaId(101);
		mApp.setSettingAreaName("北京市");
		// sSent is static and the share test counts its entries, so it is emptied before each
		// test.
		UMSocialService.sSent.clear();
	}

	@Test
	public void memberPagesOfTheMenuPostTheMemberLoginAndCloseOnTheLoginUrls() {
		logIn();
		ActivityMain lMain = main();
		assertEquals("http://portal.example/member/secured/index.jhtml",
				menu(lMain, R.id.leftview_user_center_button).getStringExtra("start_page"));
		assertEquals("http://portal.example/member/secured/jifeng/shopHome.jhtml",
				menu(lMain, R.id.leftview_shop_button).getStringExtra("start_page"));
		Intent lGame = menu(lMain, R.id.leftview_game_button);
		String lStart = "http://portal.example/member/secured/game/scratchNWin.jhtml";
		assertEquals(lStart, lGame.getStringExtra("start_page"));
		// Only start_page travels in the Intent; the login post below is built by the screen from
		// the app's user and area fields.
		ActivityWebPage lPage = Screens.open(lGame);
		// The version and area pair is sent twice: as the start of the post body, and appended
		// after "?" to the start page inside the URL-encoded targetUrl.
		String lSign = "appversion=3.1.7&areaid=101";
		assertEquals(list("http://weixin.vendor.example/member/doLogin.jhtml " + lSign + "&username=13800138000&password="
				+ MD5 + "&targetUrl=" + Uri.encode(lStart + "?" + lSign)), posts(lPage, R.id.act_web_webview));
		// The loading dialog opened with the login post stays up until the WebViewClient reports
		// that the target page has finished.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		WebViewClient lClient = client(lPage, R.id.act_web_webview);
		lClient.onPageFinished(webView(lPage, R.id.act_web_webview), lStart + "?" + lSign);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(lPage.isFinishing());
		// Reaching the site's logout URL closes the screen instead of loading that URL.
		lClient.shouldOverrideUrlLoading(webView(lPage, R.id.act_web_webview), "http://weixin.vendor.example/member/logout.jhtml");
		assertTrue(lPage.isFinishing());
	}

	@Test
	public void shareUrlOpensTheShareWithItsTextTitleLinkAndImage() throws Exception {
		logIn();
		ActivityWebPage lPage = page();
		// The page path does not need to exist. The client builds the share from the query alone:
		// text, title, link and image URL, each URL-encoded, with appscreenshot=false.
		String lShare = "http://weixin.vendor.example/member/not_exist_share_page.jhtml?appsharetext=" + Uri.encode("刮中了5元券")
				+ "&appsharetitle=" + Uri.encode("刮刮乐") + "&appsharelink=" + Uri.encode("http://weixin.vendor.example/game")
				+ "&appshareimg=" + Uri.encode("http://i.coupons.example/logo/m1001.png") + "&appscreenshot=false";
		assertTrue(client(lPage, R.id.act_web_webview).shouldOverrideUrlLoading(webView(lPage, R.id.act_web_webview), lShare));
		// The image is fetched in the background, so the clock is advanced 200 ms at a time until
		// the share board dialog exists.
		Screens.waitFor(() -> {
			Screens.advance(200);
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		AlertDialog lBoard = ShadowAlertDialog.getLatestAlertDialog();
		// Picking the first entry of the board sends exactly one share, whose fields are checked
		// against the decoded query values.
		shadowOf(lBoard).clickOnItem(0);
		assertEquals(1, UMSocialService.sSent.size());
		BaseShareContent lSent = UMSocialService.sSent.get(0);
		assertEquals("刮中了5元券", lSent.getShareContent());
		assertEquals("刮刮乐", lSent.getTitle());
		assertEquals("http://weixin.vendor.example/game", lSent.getTargetUrl());
		// The stub server answers every PNG named in its data with a 64-by-64 image. A width of 64
		// therefore shows the bitmap was downloaded from the appshareimg URL through the
		// talvora.hosts mapping.
		assertEquals(64, lSent.getShareImage().getBitmap().getWidth());
	}

	@Test
	public void linkInThePageLoadsWithTheVersionAndArea() {
		logIn();
		ActivityWebPage lPage = page();
		String lLink = "http://weixin.vendor.example/member/secured/couponList.jhtml";
		assertTrue(client(lPage, R.id.act_web_webview).shouldOverrideUrlLoading(webView(lPage, R.id.act_web_webview), lLink));
		// A plain link is loaded with loadUrl, not posted. The suffix starts with "&" even though
		// the link had no query, which gives "?&appversion=3.1.7&areaid=101".
		assertEquals(lLink + "?&appversion=3.1.7&areaid=101", shadowOf(webView(lPage, R.id.act_web_webview)).getLastLoadedUrl());
	}

	@Test
	public void memberPageWhileLoggedOutAsksToLogIn() {
		ActivityMain lMain = main();
		// While logged out, the member entry shows the login toast and starts
		// ActivityUserCenterLogin instead of the web page.
		Intent lNext = menu(lMain, R.id.leftview_game_button);
		assertEquals("你还未登录，请先登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityUserCenterLogin.class.getName(), lNext.getComponent().getClassName());
	}

	@Test
	public void memberPageWithoutNetworkSaysSo() {
		logIn();
		ActivityMain lMain = main();
		ConnectivityManager lManager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the menu start nothing, so menu() returns null and only the
		// network-error toast shows.
		shadowOf(lManager).setActiveNetworkInfo(null);
		assertNull(menu(lMain, R.id.leftview_shop_button));
		assertEquals("网络出错,请检查网络!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webPageWithoutStartPageClosesWithoutPosting() {
		logIn();
		// Without a start_page extra, the screen finishes during setup and never posts.
		ActivityWebPage lPage = Robolectric.buildActivity(ActivityWebPage.class, new Intent(mApp, ActivityWebPage.class)).setup().get();
		assertTrue(lPage.isFinishing());
		assertEquals(list(), posts(lPage, R.id.act_web_webview));
	}

	@Test
	public void orderFoodPostsTheLoginAndTheCityListAndGoesBackOrCloses() {
		logIn();
		Intent lIntent = menu(main(), R.id.leftview_order_food_button);
		ActivityOrderFood lFood = Screens.open(lIntent);
		// Two posts are made, in order. The first is the login, whose targetUrl encodes the list
		// URL only up to "area=" and then appends 101 unencoded. The second is the list post
		// itself, with the query moved into the body.
		assertEquals(list(FOOD + "doLogin.jhtml username=13800138000&password=" + MD5 + "&targetUrl="
				+ Uri.encode(FOOD + "song/list.jhtml?src=app&area=") + "101", FOOD + "song/list.jhtml src=app&area=101"),
				posts(lFood, R.id.order_food));
		// refresh on the first page posts the list again; on a later page it reloads
		lFood.findViewById(R.id.order_food_refresh).performClick();
		// Refresh on the first page posts the list again. After the client has moved on to a
		// detail URL, refresh calls reload instead, which is counted once.
		assertEquals(FOOD + "song/list.jhtml src=app&area=101", last(posts(lFood, R.id.order_food)));
		client(lFood, R.id.order_food).shouldOverrideUrlLoading(webView(lFood, R.id.order_food), FOOD + "song/detail.jhtml?id=3");
		lFood.findViewById(R.id.order_food_refresh).performClick();
		PostingWebView lShadow = Shadow.extract(webView(lFood, R.id.order_food));
		assertEquals(1, lShadow.getReloadInvocations());
		// back: a page back while there is one, then closed
		lShadow.setCanGoBack(true);
		lFood.findViewById(R.id.order_food_back_menu).performClick();
		assertEquals(1, lShadow.getGoBackInvocations());
		lShadow.setCanGoBack(false);
		lFood.findViewById(R.id.order_food_back_menu).performClick();
		assertTrue(lFood.isFinishing());
	}

	@Test
	public void orderFoodLoginUrlWhileLoggedOutOpensTheLoginAndLogsInOnReturn() {
		ActivityController<ActivityOrderFood> lController = Robolectric.buildActivity(ActivityOrderFood.class,
				new Intent(mApp, ActivityOrderFood.class)).setup();
		ActivityOrderFood lFood = lController.get();
		// Logged out, the screen skips the login post and posts only the list.
		assertEquals(list(FOOD + "song/list.jhtml src=app&area=101"), posts(lFood, R.id.order_food));
		WebView lView = webView(lFood, R.id.order_food);
		WebViewClient lClient = client(lFood, R.id.order_food);
		// onPageStarted records the cart page as the current page. That page later becomes the
		// login target, with its own "?id=3" query replaced by "?src=app&area=".
		lClient.onPageStarted(lView, FOOD + "song/cart.jhtml?id=3", null);
		assertTrue(lClient.shouldOverrideUrlLoading(lView, FOOD + "login.jhtml"));
		assertEquals("你还未登录，请先登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityUserCenterLogin.class.getName(), Screens.nextStarted(lFood).getComponent().getClassName());
		// The login screen is only simulated: the user fields are filled while the screen is
		// paused, and onResume then sends the login post aimed at the cart page.
		lController.pause();
		logIn();
		lController.resume();
		assertEquals(FOOD + "doLogin.jhtml username=13800138000&password=" + MD5 + "&targetUrl="
				+ Uri.encode(FOOD + "song/cart.jhtml?src=app&area=") + "101", last(posts(lFood, R.id.order_food)));
	}

	@Test
	public void orderFoodGivesUpAfterThreeLoginRetries() {
		logIn();
		ActivityOrderFood lFood = Screens.open(new Intent(mApp, ActivityOrderFood.class));
		WebView lView = webView(lFood, R.id.order_food);
		WebViewClient lClient = client(lFood, R.id.order_food);
		// The current page has to be known before the login-page URLs arrive.
		lClient.onPageStarted(lView, FOOD + "song/list.jhtml?src=app&area=101", null);
		// Each of the first three login-page URLs sends a new login post and keeps the screen
		// open.
		for (int i = 0; i < 3; i++) {
			lClient.shouldOverrideUrlLoading(lView, FOOD + "login.jhtml");
			assertFalse(lFood.isFinishing());
		}
		// The fourth one finishes the screen and shows the load-failure toast.
		lClient.shouldOverrideUrlLoading(lView, FOOD + "login.jhtml");
		assertTrue(lFood.isFinishing());
		assertEquals("加载失败!", ShadowToast.getTextOfLatestToast());
		int lLogins = 0;
		for (String lPost : posts(lFood, R.id.order_food)) {
			lLogins += lPost.startsWith(FOOD + "doLogin.jhtml") ? 1 : 0;
		}
		// One login post from opening the screen plus one for each of the three retries; the
		// fourth login-page URL adds none.
		assertEquals(1 + 3, lLogins);
	}

	@Test
	public void pagesNothingStartsRunWhenStartedDirectly() {
		logIn();
		// Started without extras, each screen still posts first to its own fixed address: the game
		// and shop screens to a doLogin URL, the order form under m.ordersite.example.
		assertTrue(posts(open(ActivityGame.class), R.id.game_webview).get(0).startsWith("http://weixin.portal.example/member/doLogin.jhtml "));
		assertTrue(posts(open(ActivityShop.class), R.id.shop_webview).get(0).startsWith("http://weixin.vendor.example/member/doLogin.jhtml "));
		assertTrue(posts(open(ActivityOrderForm.class), R.id.order_food_form).get(0).startsWith("http://m.ordersite.example/member/"));
	}

	// ------------------------------------------------------------------ helpers

	/** Logged in as the login screen leaves it (user 1 of the server's data). */
	private void logIn() {
		// The same fields the screens read back when they build username=13800138000 and password=
		// in their login posts.
		mApp.setUserPhoneNum("13800138000");
		mApp.setUserPassword(MD5);
		mApp.setUserToken("tk-zhangwei-0001");
		mApp.setUserId(1);
	}

	private static ActivityMain main() {
		ActivityMain lMain = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// ActivityMain starts its welcome screen during setup. Taking it here means the first
		// menu() call gets the screen its click starts.
		Screens.nextStarted(lMain); // its welcome screen
		return lMain;
	}

	/** Clicks a button of the main screen's menu: the screen it starts, or null. */
	private static Intent menu(ActivityMain aMain, int aButton) {
		aMain.findViewById(aButton).performClick();
		// null when the click starts no screen, as in the no-network test.
		return Screens.nextStarted(aMain);
	}

	private ActivityWebPage page() {
		// Opens the web page directly at the game start page, without going through the menu or
		// its login check.
		return Screens.open(new Intent(mApp, ActivityWebPage.class).putExtra("start_page",
				"http://portal.example/member/secured/game/scratchNWin.jhtml"));
	}

	private <T extends Activity> T open(Class<T> aClass) {
		return Screens.open(new Intent(mApp, aClass));
	}

	private static WebView webView(Activity aScreen, int aId) {
		return (WebView) aScreen.findViewById(aId);
	}

	private static WebViewClient client(Activity aScreen, int aId) {
		// Screens never hand out their WebViewClient, so it is read back from the shadow that
		// recorded setWebViewClient.
		return ((PostingWebView) Shadow.extract(webView(aScreen, aId))).getWebViewClient();
	}

	private static List<String> posts(Activity aScreen, int aId) {
		// The shadow's own list, not a copy, so later posts also appear in a list already taken.
		return ((PostingWebView) Shadow.extract(webView(aScreen, aId))).mPosts;
	}

	private static List<String> list(String... aItems) {
		List<String> l = new ArrayList<String>();
		for (String s : aItems) {
			l.add(s);
		}
		return l;
	}

	private static String last(List<String> aList) {
		// Throws IndexOutOfBoundsException when the screen has posted nothing.
		return aList.get(aList.size() - 1);
	}

}
