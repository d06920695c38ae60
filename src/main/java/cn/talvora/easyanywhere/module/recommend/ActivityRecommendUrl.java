/*
 * Opens the web page passed in the "url" extra in a WebView with JavaScript and zoom enabled.
 * Links clicked inside the page load in the same WebView, and the progress bar is hidden once
 * loading reaches 100.
 */
package cn.talvora.easyanywhere.module.recommend;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.module.ActivityBase;

public class ActivityRecommendUrl extends ActivityBase {
	private static final String TAG = "ActvityRecommendURL";
	private WebView webView;
	private ProgressBar progressBar;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.act_recommend_url);
		progressBar = (ProgressBar) findViewById(R.id.act_recommend_progress);
		webView = (WebView) findViewById(R.id.act_recommend_url);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);//支持js脚本			
		webView.getSettings().setBuiltInZoomControls(true);	//支持缩放	
		webView.getSettings().setLightTouchEnabled(true);		
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);//适应屏幕大小
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Activity.setProgress expects 0 to 10000, hence the scaling by 100.
				setProgress(newProgress*100);
				LogControl.i(TAG, "url:"+newProgress);
				// Hidden only at exactly 100; the bar is never shown again for later navigations
				// in this WebView.
				if(newProgress==100){
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				LogControl.e(TAG, "错误链接地址："+failingUrl+"错误码："+errorCode);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogControl.i(TAG, "url:"+url);
				// The default returns false, letting the WebView load the link itself rather than
				// handing it to another app.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		Bundle bundle = getIntent().getExtras();
		// The caller must supply a "url" extra.
		String url = bundle.getString("url");
		LogControl.i(TAG, "url:"+url);
		webView.loadUrl(url);
		
	}
	@Override
	protected boolean handleMessage(Message msg) {
		return false;
	}
}
