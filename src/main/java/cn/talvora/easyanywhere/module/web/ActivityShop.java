/*
 * Shows a web shop inside the app by signing the stored user in to a remote site with a form POST,
 * which carries the shop home page as its target URL. onCreate inflates the layout and then sets
 * up the header and the WebView. The header offers only a close button. The WebView's client hides
 * the loading dialog when a page finishes or fails, and it opens ActivityRecord in place of one
 * record page.
 */
package cn.talvora.easyanywhere.module.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.module.ActivityBase;

import org.apache.http.util.EncodingUtils;

public class ActivityShop extends ActivityBase{
	private WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop);
		
		initHeaderView();
		initOtherView();
	}
	
	private void initHeaderView(){
		// The left header button is hidden, so the header's only control is the close button,
		// which just finishes the activity.
		findViewById(R.id.sys_header_left_btn).setVisibility(View.GONE);
		ImageButton rightBtn = (ImageButton)findViewById(R.id.sys_header_right_btn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setImageResource(R.drawable.act_shop_close);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView title = (TextView)findViewById(R.id.sys_header_middle_title);
		title.setVisibility(View.VISIBLE);
		title.setText("积分商城");
	}
	
	private void initOtherView(){
		webView = (WebView) this.findViewById(R.id.shop_webview);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setHorizontalScrollbarOverlay(true);
		webView.computeScroll();
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		String url = "http://weixin.vendor.example/member/doLogin.jhtml";
		// Each credential passes through Uri.encode, so an & or = inside the phone number or
		// password can't split a form field. The area id goes after the encoded target URL without
		// encoding, so once the form is decoded it becomes the value of areaid inside targetUrl.
		String postData = "source=app&username="
				+ Uri.encode(ApplicationTalvoRa.getInstance().getUserPhoneNum())
				+ "&password="
				+ Uri.encode(ApplicationTalvoRa.getInstance().getUserPassword())
				+ "&targetUrl="
				+ Uri.encode("http://weixin.vendor.example/member/secured/jifeng/shopHome.jhtml?source=app&areaid=")
				+ ApplicationTalvoRa.getInstance().getSettingAreaId();
		
		byte[] postBytes = EncodingUtils.getBytes(postData, "UTF-8");
		// The load starts here. The loading dialog shown next is closed by onPageFinished or
		// onReceivedError in the client set below.
		webView.postUrl(url, postBytes);
		
		showLoadingDialog("加载中...");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				webView.requestFocus();
				
				dismissLoadingDialog();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isHandled = false;
				// Only a URL ending exactly in this page name is diverted, so a query string or
				// fragment after the name means no match.
				if (url.endsWith("exchangeRecord.jhtml")) {
					Intent intent = new Intent(ActivityShop.this, ActivityRecord.class);
					intent.putExtra("comeFromType", 2);
					startActivity(intent);

					isHandled = true;
				} else {
					// Any other URL falls back to the default WebViewClient, which returns false
					// so the WebView loads it itself.
					isHandled = super.shouldOverrideUrlLoading(view, url);
				}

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
	
	@Override
	public void onBackPressed(){
		// Back only defers to the base class and does not walk the WebView history, so it leaves
		// the shop at once.
		super.onBackPressed();
	}

	@Override
	protected boolean handleMessage(Message msg) {
		// Returning false reports that this screen consumes no Handler messages.
		return false;
	}
}
