/*
 * Hosts the web page named by the start_page extra and opens it through a login POST, so the page
 * starts signed in. Every later navigation goes through filterUrl, which may close the activity,
 * and through addAppSign before it is reloaded. A URL containing the share marker instead feeds
 * its query parameters to UmengShare. An optional background image download for the share is
 * polled by a 200 ms timer. The chrome client's file-chooser hooks open a gallery/camera dialog,
 * have the chosen image cropped, save it, and answer the page through mUploadMessage.
 */
package cn.talvora.easyanywhere.module.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.common.utils.http.HttpUtils;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.module.UmengShare;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

public class ActivityWebPage extends ActivityBase {
	private WebView webView;
	private String startPage = "";
	private UmengShare share = null;

	/**
	 * Built once in onCreate as appversion=3.1.7&areaid=<area id>. initOtherView reuses it as the
	 * leading POST fields and as the query of targetUrl. addAppSign instead reads the area id
	 * fresh each time.
	 */
	private StringBuffer appSign = new StringBuffer();
	private String APP_TAG_VERSION = "appversion";//将App版本号发送至服务器
	private String APP_TAG_AREA = "areaid";//将App选择的城市发送至服务器

	private static final String TAG = "ActivityWebPage";
	private static final String KEY_APP_ACTION = "appaction";
	private static final String KEY_SHARE_CONTENT = "appsharetext";// Text
	private static final String KEY_SHARE_TITLE = "appsharetitle";// Title
	private static final String KEY_SHARE_IMAGE = "appshareimg";// Image
	private static final String KEY_SHARE_LINK = "appsharelink";// Link
	private static final String KEY_SHARE_SCREEN_SHOT = "appscreenshot";// false,true

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_web);

		this.appSign.append(APP_TAG_VERSION);
		this.appSign.append("=");
		this.appSign.append("3.1.7");
		this.appSign.append("&");
		this.appSign.append(APP_TAG_AREA);
		this.appSign.append("=");
		this.appSign.append(ApplicationTalvoRa.getInstance().getSettingAreaId());

		Intent intent = this.getIntent();
		if (intent != null) {
			String _startPage = intent.getStringExtra("start_page");
			
			if (!StringUtils.isEmpty(_startPage)) {
				startPage = _startPage;
			} else {
				// finish() does not stop onCreate, so control reaches the isFinishing check below.
				// When that check returns early, webView stays null, which is why onBackPressed
				// tests it.
				this.finish();
			}
		} else {
			this.finish();
		}
		// no start page: closed without posting the login
		if (isFinishing()) return;

		initOtherView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initOtherView() {
	
		webView = (WebView) this.findViewById(R.id.act_web_webview);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setHorizontalScrollbarOverlay(true);
		webView.computeScroll();
		webView.requestFocus();
		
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
		
		// targetUrl is encoded as one value. For example, start page P with area 12 yields
		// targetUrl=Uri.encode("P?appversion=3.1.7&areaid=12").
		String postData = appSign.toString()
			+ "&username="
			+ Uri.encode(ApplicationTalvoRa.getInstance().getUserPhoneNum())
			+ "&password="
			+ Uri.encode(ApplicationTalvoRa.getInstance().getUserPassword())
			+ "&targetUrl="
			+ Uri.encode(startPage + "?" + appSign.toString());
		
		byte[] postBytes = EncodingUtils.getBytes(postData, "UTF-8");
		webView.postUrl(url, postBytes);
		showLoadingDialog("加载中...");
		
		// Only WebChromeClientImpl supplies the file-chooser callbacks that start the image upload
		// flow.
		webView.setWebChromeClient(new WebChromeClientImpl());
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, addAppSign(url), favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				webView.requestFocus();

				dismissLoadingDialog();
				
				//url解析,处理关闭或者其他操作
				filterUrl(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This flag is never changed. Every navigation is either consumed by the share
				// flow or reloaded below with the signed URL, so the WebView never loads the
				// unsigned URL itself.
				boolean isHandled = true;
				
				filterUrl(url);
				
				String sUrl = addAppSign(url);
				
				try {
					LogControl.i(TAG, "Override url:" + sUrl);
					
					// A URL containing this marker page is not loaded. Its query parameters
					// describe a share instead.
					if(!StringUtils.isEmpty(sUrl) && sUrl.contains("not_exist_share_page.jhtml")){
						//进行分享动作处理
						shareOperation(sUrl);
						return isHandled;
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				// The URL is reloaded even when filterUrl has just called finish().
				view.loadUrl(sUrl);
				
				return isHandled;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				dismissLoadingDialog();
				Toast.makeText(getApplication(), "加载失败!", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * 分享动作
	 */
	public void shareOperation(String url){
		try {
			HashMap<String, String> params = getUrlParams(url);
			
			// A new UmengShare replaces the field on every share URL, so mTimer and
			// loadingShareImage always act on the latest one.
			share = new UmengShare(ActivityWebPage.this);
			
			// getUrlParams never stores null values, so each of these checks passes whenever its
			// key is present.
			if(params.containsKey(KEY_SHARE_CONTENT) && params.get(KEY_SHARE_CONTENT) != null){
				share.setShareContent(Uri.decode(params.get(KEY_SHARE_CONTENT)));
			}
			
			if(params.containsKey(KEY_SHARE_TITLE) && params.get(KEY_SHARE_TITLE) != null){
				share.setShareTitle(Uri.decode(params.get(KEY_SHARE_TITLE)));
			}
			
			if(params.containsKey(KEY_SHARE_IMAGE) && params.get(KEY_SHARE_IMAGE) != null){
				share.setShareImageUrl(Uri.decode(params.get(KEY_SHARE_IMAGE)));
			}

			if(params.containsKey(KEY_SHARE_LINK) && params .get(KEY_SHARE_LINK) != null){
				share.setShareLink(Uri.decode(params.get(KEY_SHARE_LINK)));
			}
			
			if(params.containsKey(KEY_SHARE_SCREEN_SHOT) && params.get(KEY_SHARE_SCREEN_SHOT) != null){
				// Only the exact decoded text "true" turns screenshot mode on. Any other value,
				// including an empty one, turns it off.
				if("true".equals(Uri.decode(params.get(KEY_SHARE_SCREEN_SHOT)))){
					share.setAutoScreenShot(true);
				}else{
					share.setAutoScreenShot(false);
				}
			}
			
			//判断是否满足分享条件
			if(share.isShare()){
				//先获取屏幕截图,在获取分享图片
				Rect drawingRect = new Rect();
				// The visible height of the WebView is handed to share before the share sheet
				// opens.
				webView.getDrawingRect(drawingRect);
				share.setScreenShotHeight(drawingRect.height());
				
				// When an image still has to be fetched, the dialog is shown and the download runs
				// on ShareImageThread. In both cases mTimer starts 200 ms later and opens the
				// share sheet only once loading has ended.
				if(share.isLoadingImage()){
					this.showLoadingDialog("加载中...");
					new ShareImageThread().start();
				}
				
				mTimerHandler.postDelayed(mTimer, 200);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created during construction on the main thread, so mTimer runs there, where openShare and
	 * dismissLoadingDialog are called.
	 */
	private Handler mTimerHandler = new Handler();
	private Runnable mTimer = new Runnable() {
		
		@Override
		public void run() {
			// Re-posts itself every 200 ms. It stops only when isLoadingImage turns false or when
			// onDestroy removes the callback.
			if(!share.isLoadingImage()){
				//如果加载完成,则弹出对话框
				LogControl.i(TAG, "弹出分享界面!");
				share.openShare();
				dismissLoadingDialog();
				mTimerHandler.removeCallbacks(mTimer);
			}else{
				mTimerHandler.postDelayed(mTimer, 200);
			}
		}
	};

	/**
	 * Runs loadingShareImage off the main thread because it does a network download. Any exception
	 * is only printed.
	 */
	private class ShareImageThread extends Thread {
		@Override
		public void run() {
			try {
				loadingShareImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void loadingShareImage(){
		//分享图片为网络图片,没有自动截取该图片功能,需要手动下载
		String imagePath = share.getShareImageUrl();
		// A download happens only when screenshot mode is off and an image URL exists. If the URL
		// has no '.', nothing here calls setLoadImageStatus.
		if(!share.isAutoScreenShot() && !StringUtils.isEmpty(imagePath)){
			//为网络图片
			String[] nameParts = imagePath.split("\\.");
			//获取文件路径
			if(nameParts.length >= 2){
				// The extension is the text after the last '.'. For example, ".../a.jpg" saves to
				// the temp folder as <current millis>.jpg.
				String sdFilepath = 
					SDTool.getInstance().getSdFullPath("vendor.example/temp/")
					+ System.currentTimeMillis()
					+ "."
					+ nameParts[nameParts.length - 1];
				
				if(HttpUtils.downLoadNew(imagePath, sdFilepath)){
					share.setSdImagePath(sdFilepath);
					LogControl.i(TAG, "下载图片成功!");
				}else{
					share.setSdImagePath("");
					LogControl.i(TAG, "下载图片失败!");
				}
				// Load status is cleared on both success and failure. That is what lets mTimer
				// open the share sheet.
				share.setLoadImageStatus(false);
			}
		}
	}
	
	private int count = 0;
	public String testShare(String url){
		LogControl.i(TAG, "test url:" + url);
		
		if(url.contains("secured/couponRecord.jhtml")){
			url = "not_exist_share_page.jhtml?";
			this.count = this.count % 6;
			this.count++;
			
			if(this.count == 0){
				url += "&appshareimg=" + Uri.encode("http://i.vendor.example/upload/appTag20140126105321.jpg");
			}
			if(this.count == 1){
				url += "&appshareimg=" + Uri.encode("http://i.vendor.example/upload/appTag20140126105321.jpg");
				url += "&appscreenshot=" + Uri.encode("true");
			}
			
			if(this.count == 2){
				url += "&appsharetext=" + Uri.encode("content");
			}
			
			if(this.count == 3){
				url += "&appshareimg=" + Uri.encode("http://i.vendor.example/upload/appTag20140126105321.jpg");
				url += "&appsharetext=" + Uri.encode("content");
				url += "&appsharelink=" + Uri.encode("http://www.baidu.com");
			}
			
			if(this.count == 4){
				url += "&appsharetitle=" + Uri.encode("title");
				url += "&appshareimg=" + Uri.encode("http://i.vendor.example/upload/appTag20140126105321.jpg");
				url += "&appsharetext=" + Uri.encode("content");
				url += "&appsharelink=" + Uri.encode("http://www.baidu.com");
			}
			
			if(this.count == 5){
				url += "&appsharetitle=" + Uri.encode("title");
				url += "&appshareimg=" + Uri.encode("http://i.vendor.example/upload/appTag20140126105321.jpg");
				url += "&appsharetext=" + Uri.encode("content");
				url += "&appsharelink=" + Uri.encode("http://www.baidu.com");
				url += "&appscreenshot=" + Uri.encode("true");
			}
		}
		
		return url;
	}

	/**
	 * 为url补充版本号和城市参数
	 */
	private String addAppSign(String aUrl) {
		//没有?标志则先补上?,再追加url中缺少的参数 { &appversion=x&areaid=y }
		StringBuffer temp = new StringBuffer();
		
		int index = aUrl.indexOf('?');
		if (index < 0) {
			temp.append("?");
		}
		
		// contains() looks at the whole URL, so the tag appearing anywhere, even in the path,
		// stops the append.
		if (!aUrl.contains(APP_TAG_VERSION)) {
			temp.append("&");
			temp.append(APP_TAG_VERSION);
			temp.append("=");
			temp.append("3.1.7");
		}
		
		if (!aUrl.contains(APP_TAG_AREA)) {
			temp.append("&");
			temp.append(APP_TAG_AREA);
			temp.append("=");
			temp.append(ApplicationTalvoRa.getInstance().getSettingAreaId());
		}

		return aUrl + temp.toString();
	}

	/**
	 * 过滤掉的部分URL
	 *
	 * @param url
	 */
	private void filterUrl(String url) {
		//首先从url中获取参数
		HashMap<String, String> params = getUrlParams(url);
		
		boolean isAction = true;
		// getUrlParams never stores null, so trim() is reached only with a string. Here
		// appaction=1 finishes the activity, and appaction=2 skips the login-page check below.
		if (params.containsKey(KEY_APP_ACTION)) {
			String action = params.get(KEY_APP_ACTION).trim();

			//关闭当前页
			if("1".equals(action)){
				this.finish();
			}
			
			//拦截,不进行其他操作
			if("2".equals(action)){
				isAction = false;
			}
		}
		
		// Any URL naming one of these pages closes the activity unless appaction=2 was given.
		// Other appaction values still allow the check.
		if (isAction
			&& (url.contains("logout.jhtml")
			|| url.contains("loginFailure.jhtml")
				|| url.contains("doLogin.jhtml")
				|| url.contains("login.jhtml"))) {
			
			//自动关闭该Activity
			finish();
		}
	}
	
	/**
	 * url不规则,只提取参数
	 * 返回键值 key=value&key=value&key=value 格式的参数
	 * @param aUrl
	 * @return
	 */
	public static HashMap<String, String> getUrlParams(String aUrl){
		HashMap<String, String> params = new HashMap<String, String>();
		
		try{
			String[] keyValues = null;
			//过滤掉问号,取问号后面的参数
			int index = aUrl.indexOf('?');
			
			//取出参数部分
			if(index > 0 && (aUrl.length() -1) > index){
				// The query is the text after the first '?' only when '?' is not the first
				// character and something follows it. Otherwise the whole string is split, so
				// "abc" yields key "abc" with an empty value.
				aUrl = aUrl.substring(index + 1, aUrl.length()).trim();
			}
			
			keyValues = aUrl.split("&");
			if(null != keyValues && keyValues.length > 0){
				for(int i = 0; i < keyValues.length; ++i){
					// "a=" splits to one part and is stored with an empty value. "a=b=c" splits to
					// three parts and is dropped. Values are not decoded here, because callers
					// apply Uri.decode.
					String[] param = keyValues[i].trim().split("=");
					if(param.length == 2){
						params.put(param[0].trim(), param[1].trim());
					}else if(param.length == 1){
						params.put(param[0].trim(), "");
					}
				}
			}
		}catch (Exception e) {
		}
		
		return params;
	}

	@Override
	protected boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onBackPressed() {
		// A pending file-chooser callback is answered with null first. Back then walks the WebView
		// history before the activity closes.
		releaseUpload();

		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		releaseUpload();
		// Removes a pending mTimer so it cannot run after the activity is destroyed.
		mTimerHandler.removeCallbacks(mTimer);
	}

	/**
	 * All three overloads store the callback and open the same picker dialog. Which one is called
	 * depends on the platform version.
	 */
	private class WebChromeClientImpl extends WebChromeClient {
		// The undocumented magic method override

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType) {

			mUploadMessage = uploadMsg;
			showDialog();
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			mUploadMessage = uploadMsg;
			showDialog();
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			mUploadMessage = uploadMsg;
			showDialog();
		}
	}

	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int RESULT_REQUEST_CODE = 2;
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";

	// 网页选择文件时的回调
	public ValueCallback<Uri> mUploadMessage;

	public void releaseUpload() {
		if (mUploadMessage != null) {
			mUploadMessage.onReceiveValue(null);
			mUploadMessage = null;
		}
	}

	private String[] items = new String[] { "选择本地图片", "拍照" };

	/**
	 * Both the cancel button and a dismissed dialog call releaseUpload, so the page is answered
	 * even when no source is picked.
	 */
	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("设置头像")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:// 从图库
							Intent intentFromGallery = new Intent();

							// 只选择图片
							intentFromGallery.setType("image/*");
							intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
									
							startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
							break;

						case 1:// 从相机

							Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// 判断存储卡是否可以用，可用进行存储
							if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
								// With storage mounted, the camera writes faceImage.jpg at the
								// storage root. The camera result case reads the same path.
								intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
										Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
							}

							startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
							break;
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						releaseUpload();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						releaseUpload();
					}
				});

		builder.show();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// A cancelled gallery, camera or crop step answers the page with null.
		if (resultCode == RESULT_CANCELED) {
			try {
				releaseUpload();
			} catch (Exception e) {
				releaseUpload();
			}

			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
			try {
				if (data != null) {
					// Gallery and camera results both go through startPhotoZoom, so the page
					// receives a file only after the crop returns RESULT_REQUEST_CODE.
					startPhotoZoom(data.getData());
				} else {
					releaseUpload();
				}
			} catch (Exception e) {
				releaseUpload();
			}
			break;
		case CAMERA_REQUEST_CODE:
			try {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// 拍完照后，系统会把那张照片的资源路径通过回调传回来
					File file = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME);
					startPhotoZoom(Uri.fromFile(file));
				} else {
					Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
					releaseUpload();
				}
			} catch (Exception e) {
				releaseUpload();
			}
			break;
		case RESULT_REQUEST_CODE:
			try {
				boolean isSuccess = false;
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// The crop returns the bitmap inline under "data" because return-data is
						// set. It is saved to the temp head image path, and that file's Uri
						// answers the page.
						Bitmap bitmap = extras.getParcelable("data");
						if (bitmap != null) {
							saveBitmap(bitmap);
							// 获得文件路径
							File file = new File(SDTool.getInstance().getTempHeadImage());// 获取系统默认的存储路径
							Uri result = Uri.fromFile(file);
							mUploadMessage.onReceiveValue(result);
							mUploadMessage = null;
							isSuccess = true;
						}
					}
				}

				if (!isSuccess) {
					releaseUpload();
				}
			} catch (Exception e) {
				releaseUpload();
			}

			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 裁剪图片方法实现
	public void startPhotoZoom(Uri uri) {
		// Asks for a 1:1 crop scaled to 320x320, returned in the result extras.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	private boolean saveBitmap(Bitmap bm) {
		File f = new File(SDTool.getInstance().getTempHeadImage());
		try {
			if (!f.exists()) {
				f.createNewFile();
			}
			// Returns true only when compressing, flushing and closing all finish without an
			// exception. The existing file at this path is overwritten.
			FileOutputStream fOut = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.PNG, 80, fOut);
			fOut.flush();
			fOut.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
