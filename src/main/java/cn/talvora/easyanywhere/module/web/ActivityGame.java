/*
 * Opens a game page in a WebView by posting the stored phone number, password and area id to a
 * login endpoint, with the game page as the target to land on. onCreate builds the header first
 * and then the web view. A loading dialog stays up until a page finishes or a load error is
 * reported. The WebViewClient intercepts navigations: the record link opens ActivityRecord, the
 * two share-page links open a share panel with fixed text, and every other link loads normally.
 */
package cn.talvora.easyanywhere.module.web;

import android.annotation.SuppressLint;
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
import cn.talvora.easyanywhere.module.UmengShare;

import org.apache.http.util.EncodingUtils;

public class ActivityGame extends ActivityBase {

	private WebView webView;
	/**
	 * Created on the first share link and reused for later shares.
	 */
	private UmengShare share = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_game);
		initHeaderView();
		initOtherView();
	}

	/**
	 * 初始化标题栏
	 */
	private void initHeaderView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityGame.this.finish();
			}
		});
		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("游戏");
	}


	/**
	 * 初始化其他控件
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initOtherView() {
		webView = (WebView) findViewById(R.id.game_webview);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setHorizontalScrollbarOverlay(true);
		webView.computeScroll();
		webView.requestFocus();
		WebSettings webSettings = webView.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);// 支持页面放大缩小
		webSettings.setLightTouchEnabled(true); // 支持触摸事件
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Only the target prefix is encoded; the area id is appended raw, so it ends up as the
		// tail of the targetUrl value.
		String postData = "source=app&username="
				+ ApplicationTalvoRa.getInstance().getUserPhoneNum() + "&password="
				+ ApplicationTalvoRa.getInstance().getUserPassword() + "&targetUrl="
				+ Uri.encode("http://weixin.portal.example/member/secured/game/scratchNWin.jhtml?source=app&areaid=")
				+ ApplicationTalvoRa.getInstance().getSettingAreaId();
		String url = "http://weixin.portal.example/member/doLogin.jhtml";
		byte[] data = EncodingUtils.getBytes(postData, "UTF-8");
		webView.postUrl(url, data);
		// Dismissed by either onPageFinished or onReceivedError, whichever the client reports
		// first.
		showLoadingDialog("加载中...");
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String shareStatus;
				// Returning true keeps the WebView from loading the record URL itself;
				// comeFromType 1 is passed to ActivityRecord instead.
				if(url.endsWith("gameRecord.jhtml")) {
					Intent intent = new Intent(ActivityGame.this,ActivityRecord.class);
					intent.putExtra("comeFromType", 1);
					startActivity(intent);
					return true;
				}else if (url.contains("baoxiang") && url.contains("not_exist_share_page.jhtml")) {
					if (share == null) {
						share = new UmengShare(ActivityGame.this);
					}
					shareStatus = "疯狂游戏！移折通“夺宝奇兵”，开宝箱豪取50000分！100%中奖，小赢话费，狂赢豪车！ " +
							"http://weixin.portal.example/member/secured/jifeng/shopIndex.jhtml?source=app";
					share.setShareContent(shareStatus);
					share.openShare();
					return true;
				} else if (url.endsWith("not_exist_share_page.jhtml")) {
					if (share == null) 
						share = new UmengShare(ActivityGame.this);
					shareStatus = "#移折通刮刮乐# 小手刮一刮，千元大奖抱回家！小伙伴们一起来试试手气吧！关注移折通微信或下载APP即可参与(APP下载地址：" +
							"http://portal.example/appdownload.html , 微信号：demoacct)";
					share.setShareContent(shareStatus);
					share.openShare();
					return true;
				} else {
					// Any other link is left to the default WebViewClient behaviour.
					return super.shouldOverrideUrlLoading(view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				dismissLoadingDialog();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// This also runs for every later page, and dismissing again does no harm to the
				// flow here.
				dismissLoadingDialog();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected boolean handleMessage(Message msg) {
		// No messages are handled here, so false is always returned.
		return false;
	}
}
