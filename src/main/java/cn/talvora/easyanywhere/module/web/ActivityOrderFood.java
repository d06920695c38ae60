/*
 * Hosts the member site's list page in a WebView and keeps the web session in step with the app's
 * own login. The first onResume does the initial load: it clears the cache, posts an auto-login if
 * the app user is logged in, and then posts the main page. shouldOverrideUrlLoading watches each
 * navigation. The index page closes the activity. A redirect to a login page either posts an
 * auto-login back to the previous page or opens the app's login screen, with mLoginNow telling the
 * next onResume to log in. The logout page triggers autoLogout. mCount and mMaxCount stop endless
 * login loops.
 */
package cn.talvora.easyanywhere.module.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;

import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

public class ActivityOrderFood extends ActivityBase {
	private final String TAG = "OrderFood";
	private WebView mWebView;
	private ImageView mBackMenu;
	private ImageView mRefresh;
	private ProgressBar mProgressBar;
	private HashMap<String, String> mParams = null;
	/**
	 * URL of the page most recently started, set in onPageStarted; used as the return target when
	 * a login redirect is caught.
	 */
	private String mUpUrl = "";
	private String mOrderFoodLoginUri = "http://weixin.portal.example/member/login.jhtml";
	private String mLoginUri = "http://weixin.portal.example/member/doLogin.jhtml";
	private String mMainUrl = "http://weixin.portal.example/member/song/list.jhtml";
	/**
	 * Auto-login from a redirect is allowed while mCount <= 3. Example: onResume resets mCount to
	 * 0 and autoLogin raises it to 1. Redirects then raise it to 2, 3 and 4. At 4 the next
	 * redirect shows the failure toast and finishes.
	 */
	private int mMaxCount = 3;
	// 登录计数
	private int mCount = 0;
	// 是不是第一个页面
	private boolean mIsFirstPage = true;
	/**
	 * True when the page was loaded without an app login, so the next intercepted navigation logs
	 * the web session out.
	 */
	private boolean mLogout = false;
	/**
	 * Set by autoLogout so the login-page redirect that follows the logout is swallowed once
	 * instead of starting an auto-login.
	 */
	private boolean mLogoutNow = false;
	/**
	 * Set at the end of onCreate so the initial load happens in the first onResume.
	 */
	private boolean mLoadOnResume = false;
	// 有没有马上登录
	private boolean mLoginNow = false;
	/**
	 * Stays true after the first finished page; the logout check in shouldOverrideUrlLoading waits
	 * for it.
	 */
	private boolean mPageFinished = false;

	@Override
	protected boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_order_food);
		mWebView = (WebView) findViewById(R.id.order_food);

		mBackMenu = (ImageView) findViewById(R.id.order_food_back_menu);
		mBackMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pressBackKey();
			}
		});

		mRefresh = (ImageView) findViewById(R.id.order_food_refresh);
		mRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Until a link has been followed, refresh posts the main page again with the
				// current area id; after that, it reloads the current page.
				if (mIsFirstPage) {
					loginMainPage();
				} else {
					mWebView.reload();
				}
			}
		});
		mProgressBar = (ProgressBar) findViewById(R.id.order_food_progressbar);
		initOtherView();
		mLoadOnResume = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.stopLoading();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// mLoginNow is set only when the app's login screen was opened from a login redirect, so
		// this runs only when that login succeeded.
		if (mLoginNow
				&& ApplicationTalvoRa.getInstance().getLoginUserId() > 0L) {
			autoLogin();
			mLoginNow = false;
		}
		if (mLoadOnResume) {
			mLoadOnResume = false;
			try {
				// Resets the first-page flag and retry count before the fresh load; any exception
				// in this block is ignored.
				mIsFirstPage = true;
				mCount = 0;
				mWebView.clearCache(true);
				if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0L) {
					mLogout = false;
					autoLogin();
				} else {
					mLogout = true;
				}
				loginMainPage();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			mWebView.stopLoading();
		}
	}

	/**
	 * 初始化其他控件
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initOtherView() {
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.computeScroll();
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);// 支持页面放大缩小
		webSettings.setLightTouchEnabled(true); // 支持触摸事件
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mParams = new HashMap<String, String>();
		// Default target, so an auto-login before any redirect lands on the main list page.
		mParams.put("targetUrl", mMainUrl);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				mProgressBar.setProgress(newProgress);
				// The bar is shown only for 1 to 99 and is hidden at 0 and at 100.
				if (newProgress > 0 && newProgress < 100) {
					mProgressBar.setVisibility(View.VISIBLE);
				} else {
					mProgressBar.setVisibility(View.GONE);
				}
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				mWebView.requestFocus();
				mPageFinished = true;
				LogControl.i(TAG, "onPageFinished url = " + url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				LogControl.w(TAG, "onPageStarted url = " + url);
				mUpUrl = url;
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					LogControl.e(TAG, "shouldOverrideUrlLoading url = " + url);
					// Any followed link ends the first-page state, so refresh switches to reload.
					mIsFirstPage = false;
					// URLs are compared by path only, with host and query dropped through
					// getUrlPath.
					String urlPath = getUrlPath(url).trim();
					if (getUrlPath("http://weixin.portal.example/member/secured/index.jhtml").equals(urlPath)) {
						finish(); 
						return true;
					}
					if (mLogoutNow) {
						// Swallows exactly one login-page redirect after autoLogout, then clears
						// the flag.
						if (getUrlPath(mOrderFoodLoginUri).equals(urlPath)
								|| (getUrlPath(mLoginUri).equals(urlPath))) {
							mLogoutNow = false;
							return true;
						}
					}
					// && binds tighter than ||, so this means (mLogout and not logged in) or the
					// logout page, and it applies only once a page has finished.
					if (mPageFinished
							&& (mLogout && ApplicationTalvoRa.getInstance()
							.getLoginUserId() <= 0L || (getUrlPath("http://weixin.portal.example/member/logout.jhtml")
							.equals(urlPath)))) {
						autoLogout();
					}
					if (getUrlPath(mOrderFoodLoginUri).equals(urlPath)
							|| getUrlPath(mLoginUri).equals(urlPath)) {
						mParams.clear();
						// The return target is the previous page without its query; autoLogin
						// later appends its own query.
						int queryStart = mUpUrl.indexOf('?');
						if (queryStart > 0) {
							mParams.put("targetUrl", mUpUrl.substring(0, queryStart));
						} else {
							mParams.put("targetUrl", mUpUrl);
						}
						LogControl.i(TAG,
								"targetUrl = " + mParams.get("targetUrl"));
						if (mParams != null) {
							// With no previous URL, the login page is left to load normally.
							if (!StringUtils.isEmpty(mUpUrl)) {
								if (ApplicationTalvoRa.getInstance().getLoginUserId() <= 0) {
									Toast.makeText(ActivityOrderFood.this,
											"你还未登录，请先登录！", Toast.LENGTH_SHORT)
											.show();
									startActivity(new Intent(
											ActivityOrderFood.this,
											ActivityUserCenterLogin.class));
									overridePendingTransition(
											R.anim.push_up_in,
											R.anim.push_keep_background_out);
									mLoginNow = true;
								} else {
									// Each autoLogin increments mCount, so repeated redirects end
									// in the failure toast instead of looping.
									if (mCount <= mMaxCount) {
										autoLogin();
									}else{
										Toast.makeText(ActivityOrderFood.this, "加载失败!", Toast.LENGTH_LONG).show();
										finish();
									}

								}
								return true;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogControl.i(TAG, "error = " + e.getMessage());
				}
				// Exceptions are logged, and the URL then loads normally.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				Toast.makeText(ActivityOrderFood.this, "加载失败!", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Posts only when the app user is logged in and a target is set, and each post is counted in
	 * mCount.
	 */
	public void autoLogin() {
		if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0L
				&& mParams != null && mParams.containsKey("targetUrl")) {
			String postData = "username="
					+ ApplicationTalvoRa.getInstance().getUserPhoneNum()
					+ "&password="
					+ ApplicationTalvoRa.getInstance().getUserPassword()
					+ "&targetUrl="
					+ Uri.encode(mParams.get("targetUrl") + "?src=app&area=")
					+ ApplicationTalvoRa.getInstance().getSettingAreaId();
			byte[] data = EncodingUtils.getBytes(postData, "UTF-8");
			mWebView.postUrl(mLoginUri, data);
			mCount++;
			// postData carries the password, so only the url is logged
			LogControl.i(TAG, "autoLogin() url = [" + mLoginUri + "]");
		}
	}

	/**
	 * Leaves mCount and the flags unchanged and only posts the area id to the main list URL.
	 */
	public void loginMainPage() {
		String postData = "src=app&area="
				+ ApplicationTalvoRa.getInstance().getSettingAreaId();
		byte[] data = EncodingUtils.getBytes(postData, "UTF-8");
		mWebView.postUrl(mMainUrl, data);
		LogControl.i(TAG, "loginMainPage() url = [" + mMainUrl
				+ "] postData = [" + postData + "]");
	}

	public void autoLogout() {
		// Both flags are set before posting: the login redirect after logout is swallowed, and
		// mLogout cannot trigger a second logout.
		mLogoutNow = true;
		mLogout = false;
		String postData = "src=app&area="
				+ ApplicationTalvoRa.getInstance().getSettingAreaId();
		byte[] data = EncodingUtils.getBytes(postData, "UTF-8");
		String url = "http://weixin.portal.example/member/logout.jhtml";
		mWebView.postUrl(url, data);
		LogControl.i(TAG, "autoLogout() url = [" + url + "] postData = ["
				+ postData + "]");
	}

	public static String getUrlPath(String aUrl) {
		String name = "";
		try {
			int index = aUrl.indexOf('?');
			if (index > 0) {
				aUrl = aUrl.substring(0, index);
			}
			aUrl = aUrl.replace("//", "");
			String[] segments = aUrl.split("/");
			if (segments.length > 2) {
				for (int i = 1; i < segments.length; i++) {
					name = name + "/" + segments[i];
				}
				return name;
			} else {
				name = aUrl;
			}
		} catch (Exception e) {
		}
		return name;
	}

	@Override
	public void onBackPressed() {
		pressBackKey();
	}

	/**
	 * Steps back through WebView history first and closes the activity only when there is none.
	 */
	public void pressBackKey() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}
}
