/*
 * Shows one recommended topic by filling an HTML template stored on the SD card with the topic's
 * items and rendering it in a WebView. onCreate sends a topic-list request tagged with a timestamp
 * task flag, and handleMessage acts only on replies that carry the current flag. When the list
 * arrives, the first item's template id picks the template file; a missing file is fetched first
 * (message 1024) and then loadRecommendTopDetail runs. Each item image that finishes downloading
 * patches the shared templateContent and reloads the page. Link clicks in the page are decoded in
 * shouldOverrideUrlLoading and open coupon, topic, URL or merchant screens.
 */
package cn.talvora.easyanywhere.module.recommend;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;
import cn.talvora.easyanywhere.model.RecommendTopItem;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.discount.ActivityCouponDetail;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.List;
import java.util.regex.Matcher;

/**
 * 
 * 判断SD卡中的模板是否存在 不存在的话就下载 存在的话就直接读取SD中的模板内容
 * 获取该专题下的所有内容,替换模板中的内容，加载模板
 *
 */
public class ActivityRecommendDetail extends ActivityBase {
	private static final String TAG = "ActivityRecommendDetail";
	private WebView webView;
	private long topicId;//首页推荐专题id
	private List<RecommendTopItem> recommendTopList;
	/** 任务Id **/
	private String mTaskFlag = "";
	/** 模板下载URL **/
	private String templateUrlPath;
	/** 模板SD卡存储路径 **/
	private String templateSDPath = "";
	/** 模板内容 **/
	private String templateContent = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_recommend_detail);
		initData();
		initHeaderView();
		initOtherView();
		showLoadingDialog("请稍等...");
		this.mTaskFlag = String.valueOf(System.currentTimeMillis());
		NetManager.doGetRecommendTopList(this.mTaskFlag, this.topicId);
	}
	
	private void initData(){
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			// With no extras the activity finishes here, which also goes through the overridden
			// finish below.
			topicId = bundle.getLong("topicId");
		}else{
			showToast("对不起，该链接出错！");
			finish();
		}
		
		
	}
	
	private void initHeaderView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();//结束当前的activity的生命周期
			}
		});
		TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("专题详情");
	}

	private void initOtherView(){
		webView = (WebView) findViewById(R.id.act_recommend_detail);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setHorizontalScrollbarOverlay(true);
		webView.computeScroll();
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);			//支持js脚本
		webSettings.setBuiltInZoomControls(true);		//支持缩放
		webSettings.setLightTouchEnabled(true);			 
		webSettings.setUseWideViewPort(true);
	    webSettings.setLoadWithOverviewMode(true);
	    webSettings.setSupportZoom(true);
	    webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Activity.setProgress takes 0 to 10000, so the WebView's 0–100 is scaled by 100.
				setProgress(newProgress*100);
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
				try {
					LogControl.i(TAG, "url:"+url);
					// Click URLs carry "%type&id*name", as built by loadImageToWebView; for
					// example "...%1&42*Shop" gives jumpType 1 and id 42, and everything after '*'
					// is the name or target URL.
					int start = url.indexOf("%");
					String result = url.substring(start+1);
					LogControl.i(TAG, "end:"+result);
					int end = result.indexOf("&");
					int star = result.indexOf("*");
					// A URL without '&' or a non-numeric type throws here, and the catch below
					// only logs it, so the click does nothing.
					int jumpType = Integer.parseInt(result.substring(0,end));
					LogControl.i(TAG, "jumpType:"+jumpType);
					Bundle mBundle = new Bundle();
					//根据jumpType判断是跳转哪一个界面/
					switch (jumpType) {
					//优惠券
					case 1:
						mBundle.putInt("cn.talvora.easyanywhere.model_item_type",3);//3 优惠券
						mBundle.putLong("cn.talvora.easyanywhere.model_item_id", Long.parseLong(result.substring(end+1, star)));
						mBundle.putLong("cn.talvora.easyanywhere.topic_id", topicId);
						startActivity(ActivityCouponDetail.class,mBundle);
						break;
					//专题
					case 3:
						mBundle.putLong("topicId", Long.parseLong(result.substring(end+1, star)));
						startActivity(ActivityRecommendDetail.class,mBundle);
						break;
					//url
					case 4:
						mBundle.putString("url", result.substring(star+1));	
						LogControl.i(TAG, "url:"+result.substring(star+1));
						startActivity(ActivityRecommendUrl.class,mBundle);
						break;
					case 5:
						//跳转到商家界面
						mBundle.putInt("cn.talvora.easyanywhere.model_item_type",3);//3 优惠券
						mBundle.putLong("cn.talvora.easyanywhere.model_item_id", Long.parseLong(result.substring(end+1, star)));
						startActivity(ActivityMerchantDetail.class,mBundle);
						break;
					}
					
					LogControl.i(TAG, "couponId:"+Long.parseLong(result.substring(end+1, star)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Always true, so the WebView never navigates itself; every link is handled by the
				// switch or ignored.
				return true;
			}
	    });
		
	}
	
	
	
	/** 加载专题详情页面内容 **/
	private void loadRecommendTopDetail(){
		//获取模板内容
		templateContent = SDTool.getInstance().readSDFile(templateSDPath);
		LogControl.i(TAG, "模块内容 = " + templateContent);
		
		int len = recommendTopList.size();
		
		for (int i = 0; i < len; i++) {
			final RecommendTopItem item = recommendTopList.get(i);
			String imgUrl = item.getPhoto();
			String filepath = SDTool.getInstance().getTemplateImage(imgUrl);
			// Downloads run independently, so images can fill in and the page can reload in any
			// order.
			NetManager.doGetTalvoRaImage(imgUrl, filepath, mHandler,new INetManagerDownload() {
				@Override
				public void onEnd(String aTaskFlag, String aFilePath,Bitmap bm) {
					loadImageToWebView(aFilePath, item);
				}
				@Override
				public void onError() {}
			});
		}
		
	} 
	
	private void loadImageToWebView(String filePath, RecommendTopItem item){
		// Strips the image folder prefix so the placeholder gets a path relative to the base URL
		// used in loadDataWithBaseURL.
		String relativePath = filePath.replace(SDTool.getSDCardRootDir()+"talvora.cn/template/"+"imge/", "");//替换下路径，只是相对路径即可
		//替换模板图片地址
		int position = item.getPosition();
		// The lookahead stops position 1 from also matching the start of talvora_special_img_12;
		// quoteReplacement keeps '$' or '\' in the path literal.
		templateContent = templateContent.replaceAll("talvora_special_img_"+position+"(?![0-9])", Matcher.quoteReplacement(relativePath));
		//定义图片跳转
		
		templateContent = templateContent.replaceAll("talvora_special_img_onclick_param_"+position+"(?![0-9])", Matcher.quoteReplacement(encodeTemplateParam("%"+item.getTypes()+"&"+item.getContentid()+"*"+item.getContentname())));
		
		
        // Reloads the whole page after each image, using the image folder as base so relative
        // image paths resolve.
        webView.loadDataWithBaseURL("file://"+  SDTool.getSDCardRootDir() + "talvora.cn/template/imge/", templateContent, "text/html", "UTF-8", null);
	}
	
	/** 对跳转参数中会破坏HTML/JS结构的字符做URL百分号编码 **/
	private static String encodeTemplateParam(String value) {
		// Each listed character becomes '%' plus two uppercase hex digits, for example '<' becomes
		// "%3C" and '"' becomes "%22"; '%', '&' and '*' stay as they are so the click format
		// survives.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '<':
			case '>':
			case '"':
			case '\'':
			case '\\':
			case '`':
			case '\r':
			case '\n':
				sb.append(String.format("%%%02X", (int) c));
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	@Override
	protected void onDestroy() {
		if(recommendTopList != null){
			recommendTopList.clear();
		}
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean handleMessage(Message msg) {
		LogControl.i(TAG, "收到消息了：msg = " + msg.what);
		Bundle lBundle = msg.getData();
		// Replies whose task flag is not the current one are dropped entirely.
		if(this.mTaskFlag.equals(lBundle.getString("taskFlag"))){
			// -1 when the reply has no code; -1000 marks a network failure.
			int lRetCode = lBundle.getInt("returnCode", -1);
			switch (msg.what) {
			case 1023:
				//获取推荐专题内容 
				if(lRetCode == 0){
					recommendTopList = (List<RecommendTopItem>) lBundle.getSerializable("list");
					if(recommendTopList.size() > 0){
						//如果模板不存在，则下载模板
						templateSDPath = SDTool.getInstance().getTemplateHtml(String.valueOf(recommendTopList.get(0).getMasterplateid()));
						LogControl.i(TAG, "模板SD卡保存路径 = " + templateSDPath);
						if(!SDTool.getInstance().exists(templateSDPath)){
							LogControl.i(TAG, "模板不存在需要下载");
							// A new flag makes the template reply (1024) the only one accepted
							// from now on.
							mTaskFlag = String.valueOf(System.currentTimeMillis());
							NetManager.doGetRecommendTopTemplate(mTaskFlag,recommendTopList.get(0).getMasterplateid());
						}else{
							dismissLoadingDialog();
							LogControl.i(TAG, "模板已存在，不需要下载");
							loadRecommendTopDetail();
						}
						
					}else{//数据为空
						dismissLoadingDialog();
						showToast("获取数据失败");
						finish();
					}
				}else if(lRetCode == -1000){
					dismissLoadingDialog();
					showToast("网络太差，操作失败");
				}else{
					dismissLoadingDialog();
					showToast("操作失败");
				}
				break;
			case 1024:
				//在从服务器下载模板信息;
				dismissLoadingDialog();
				if(lRetCode == 0){
					
					templateUrlPath = lBundle.getString("msg");//获取下载路径
					LogControl.i(TAG, "模板下载路径 = " + templateUrlPath);
					
					//频道模板下载路径不存在，直接提示操作失败即可
					if(!StringUtils.isEmpty(templateUrlPath)){
						// The reply's "msg" is the template download URL; the file is saved at
						// templateSDPath, which loadRecommendTopDetail then reads.
						NetManager.doGetTalvoRaHtml(templateUrlPath,templateSDPath, mHandler,new INetManagerDownload() {
							@Override
							public void onEnd(String aTaskFlag, String aFilePath,Bitmap bm) {
								loadRecommendTopDetail();
							}
							@Override
							public void onError() {
								LogControl.e(TAG, "模板下载出错了~~~");
							}
						});
					}else{
						showToast("获取服务器数据失败");
						LogControl.e(TAG, "获取模板下载路径出错了~~~");
						finish();//结束当前的activity的生命周期
					}
				}else if(lRetCode == -1000){
					showToast("网络太差，操作失败");
				}else{
					showToast("操作失败");
				}
				break;
			}
		}
		return false;
	}
	
	@Override
	public void finish(){
		Bundle extras = getIntent().getExtras();
		// Applies to every exit path, including the back button and error finishes, so a screen
		// opened directly can return to the main screen.
		if(extras != null && extras.getBoolean("isNeedBackToMain")){
			startActivity(ActivityMain.class);
		}
		super.finish();
	}
}
