/*
 * Shows a downloaded welcome image for about 3 seconds and then finishes. init reads the image
 * path from the application and closes at once when a ".temp" file sits beside it or the image
 * file is missing. A static flag makes any later instance in the same process finish on create.
 */
package cn.talvora.easyanywhere;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import cn.talvora.easyanywhere.common.TalvoRaContants;
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.LogControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 欢迎页面
 */
public class ActivityWelcome extends Activity implements TalvoRaContants {
	/** Logcat 标签 */
	private static final String TAG = "ActivityWelcome";
	private ImageView mWelcomeImage;

	private String mSdImageFilePath = "";

	/**
	 * Static, so it outlives this instance for the life of the process; this class only ever sets
	 * it to true.
	 */
	private static boolean isShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogControl.i(TAG, "进入欢迎页面");
		if (isShow) {
			finish();
		}
		isShow = true;
		setContentView(R.layout.act_advertise);

		mWelcomeImage = (ImageView) findViewById(R.id.advertise_img);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume posts its own close after 3 seconds.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				closeActivity();
			}
		}, 3000);
	}

	/*
	 * 初始化视图
	 */
	public void init() {
		InputStream is = null;

		try {

			mSdImageFilePath = ApplicationTalvoRa.getInstance().getWelcomeImagePath();

			// The ".temp" file beside the image marks a download still in progress.
			File tempFile = new File(mSdImageFilePath + ".temp");
			// 临时文件存在说明图片尚未下载完成，直接关闭
			if (tempFile != null && tempFile.exists() && tempFile.isFile()) {
				// is stays null in this case, so the code below also logs and closes.
				closeActivity();
			} else {
				File imgFile = new File(mSdImageFilePath);
				if (imgFile != null && imgFile.exists() && imgFile.isFile()) {
					is = new FileInputStream(mSdImageFilePath);
				} else {
					is = null;
				}
			}

			if (is != null) {

				BitmapFactory.Options options = ImageTools.getBitmapOption();
				Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
				mWelcomeImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
				// Closed and set to null before returning, so finally does not close it again, and
				// the return skips the not-found close below.
				is.close();
				is = null;
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached when the temp file exists, the image is missing, or opening or decoding threw.
		LogControl.i(TAG, "图片不存在,path = " + mSdImageFilePath);
		closeActivity();
	}

	//退出
	private void closeActivity() {
		finish();
	}
}
