/*
 * Hosts a web order list in a WebView and, when the site redirects to its login page, signs in for
 * the user by posting the app's stored phone number and password to the login address. onCreate
 * wires the toolbar buttons, initOtherView configures the WebView, posts the area id to the order
 * list and installs the clients, and then autoLoginWap posts credentials straight away. The
 * WebViewClient watches every link: logout and user-centre links leave the screen, and login links
 * lead back to autoLoginWap or to the app's login screen. mUpUrl, mParams, mIsFirstPage and mCount
 * are shared by these callbacks to carry the last page, the return address and the retry count.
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

public class ActivityOrderForm extends ActivityBase {

	private final String TAG = "ActivityOrderForm";
	/* UI */
	private ProgressBar mProgressBar;
	private WebView mWebView;
	private ImageView mBackMenu, mRefresh;
	/**
	 * Holds only the "targetUrl" key, which autoLoginWap requires before it posts anything.
	 */
	private HashMap<String, String> mParams = null;/*<targetUrl, 原来的地址>*/
	private String mOrderFoodLoginUri = "http://m.ordersite.example/member/login.jhtml";
	private String mLoginUri = "http://m.ordersite.example/member/doLogin.jhtml";
	private String mMainUrl = "http://m.ordersite.example/member/secured/song/orderList.jhtml";
	/**
	 * Set by onPageStarted to the most recent page, so a login redirect can return to it.
	 */
	private String mUpUrl = "";
	/**
	 * Stays true until the WebView asks about its first link, and decides whether refresh reruns
	 * the auto-login or just reloads.
	 */
	private boolean mIsFirstPage = true;
	//自动登录最大尝试次数
	private int mMaxCount = 3, mCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_order_form);

		mBackMenu = (ImageView) findViewById(R.id.order_food_form_back_menu);
		mBackMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pressBackKey();
			}
		});
		mRefresh = (ImageView) findViewById(R.id.order_food_form_refresh);
		mRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mIsFirstPage){
					autoLoginWap();
				}else{
					mWebView.reload();
				}
			}
		});

		initOtherView();
		// Runs after initOtherView so that mParams already holds targetUrl. For a logged-in user,
		// this posts the login right after the order-list post.
		autoLoginWap();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initOtherView() {
		mProgressBar = (ProgressBar) findViewById(R.id.order_food_form_progressbar);
		mWebView = (WebView) findViewById(R.id.order_food_form);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.computeScroll();

		// 设置WebView和WebSettings属性
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// 支持js
		webSettings.setJavaScriptEnabled(true);
		// 设置可以放大缩小
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// 支持手势指点缩放
		webSettings.setSupportZoom(true);
		// 不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		//赋值当前用户查询的主地址
		mUpUrl = mMainUrl;
		mParams = new HashMap<String, String>();
		mParams.put("targetUrl", mUpUrl);
		//拼接自动填写需要的参数...
		String postData = "src=app&area="+ApplicationTalvoRa.getInstance().getSettingAreaId();
		byte[] data = EncodingUtils.getBytes(postData, "UTF-8");
		mWebView.postUrl(mMainUrl, data);
		LogControl.i(TAG, "url = [" + mMainUrl + "] postData = ["
				+ postData + "]");

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				mProgressBar.setProgress(newProgress);
				// The bar shows only while a load is in progress; both 0 and 100 hide it.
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
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				LogControl.i(TAG, "onPageStarted url = " + url);
				mUpUrl = url;
				super.onPageStarted(view, url, favicon);
			}
			

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the URL. Only the login branch
				// does that, and every other path returns the superclass result.
				boolean isHandled = true;
				try {
					mIsFirstPage = false;
					LogControl.i(TAG, "shouldOverrideUrlLoading url = " + url);
					// Matching on the path alone lets logout and user-centre links match whatever
					// query they carry.
					String urlPath = getUrlPath(url);

					if (getUrlPath("http://m.ordersite.example/member/logout.jhtml") //退出登录
							.equals(urlPath)) {
						pressBackKey();
					} else if (getUrlPath("http://m.ordersite.example/member/secured/index.jhtml") //跳转到用户中心首页
							.equals(urlPath)) {
						finish();
					} else if (url.contains(mOrderFoodLoginUri)
							|| url.contains(mLoginUri)) {
						//自动填写登录，上升到App的登录...组织登录wap的界面
						if (mParams.size() > 0) {
							mParams.clear();
						}
						// Drops the query from the last page, so autoLoginWap can add its own src
						// and area parameters without repeating old ones. Both
						// "…/orderList.jhtml?a=1" and a URL with no '?' become
						// "…/orderList.jhtml".
						int queryStart = mUpUrl.indexOf('?');
						if (queryStart > 0) {
							mParams.put("targetUrl", mUpUrl.substring(0, queryStart));
						} else {
							mParams.put("targetUrl", mUpUrl);
						}
						if (mParams != null && !StringUtils.isEmpty(mUpUrl)) {
							// A user id above zero means the app holds credentials to post, and
							// anything else sends the user to the native login screen.
							if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {// 已经登录过，自动填写登录
								if(mCount<=mMaxCount){
									autoLoginWap();
								}else{
									finish();
									Toast.makeText(ActivityOrderForm.this, "加载失败！", Toast.LENGTH_SHORT).show();
								}
							} else {// 还未登录，去登录固定界面
								Toast.makeText(ActivityOrderForm.this,
										"你还未登录，请先登录！", Toast.LENGTH_SHORT).show();
								Intent loginActivity = new Intent(ActivityOrderForm.this,
										ActivityUserCenterLogin.class);
								startActivity(loginActivity);
								overridePendingTransition(R.anim.push_up_in,
										R.anim.push_keep_background_out);
							}
							return isHandled;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				isHandled = super.shouldOverrideUrlLoading(view, url);
				return isHandled;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				dismissLoadingDialog();
				showToast("加载失败!");
			}
		});
	}
	
	public void autoLoginWap(){
		try {
			if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0 && mParams!=null
					&& mParams.containsKey("targetUrl")) {// 已经登录过，自动填写登录
				//拼接自动登录的参数
				String postData = "username="+ApplicationTalvoRa.getInstance().getUserPhoneNum()+
						"&password="+ApplicationTalvoRa.getInstance().getUserPassword()+
						"&targetUrl="+Uri.encode(mParams.get("targetUrl")+"?src=app&area=")+ApplicationTalvoRa.getInstance().getSettingAreaId();
				byte[] data = EncodingUtils.getBytes(postData, "UTF-8");
				mWebView.postUrl(mLoginUri, data);
				LogControl.i(TAG, "autoLoginWap() url = [" + mLoginUri + "]");
				// Counted only when a post was actually made, so the retry limit tracks real
				// attempts.
				mCount++;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	public void onBackPressed() {
		pressBackKey();
	}

	public void pressBackKey() {
		// Walks the WebView's history first and leaves the screen only when no earlier page
		// remains, and the on-screen back button behaves the same way.
		if (mWebView.canGoBack()) {
			mWebView.goBack(); // goBack()表示返回webView的上一页面
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.stopLoading();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			mWebView.stopLoading();
		}
	}

	@Override
	protected boolean handleMessage(Message msg) {
		return false;
	}

	/**
	 * 从URL中取出主机之后的路径（去掉参数），如 http://host.example/a/b.png 得到 /a/b.png；
	 * 路径只有一级时返回去掉"//"后的地址
	 */
	public static String getUrlPath(String aUrl) {
		String name = "";
		try {
			int index = aUrl.indexOf('?');
			if (index > 0) {
				aUrl = aUrl.substring(0, index);
			}
			index = aUrl.lastIndexOf('/');
			aUrl = aUrl.replace("//", "");
			String[] segments = aUrl.split("/");
			if(segments.length > 2){
				for(int i = 1; i<segments.length; i++){
					name += "/"+segments[i];
				}
			}else{
				name = aUrl;
			}
		} catch (Exception e) {
		}
		// Returns "" if aUrl is null, because the exception is swallowed.
		return name;
	}

}
