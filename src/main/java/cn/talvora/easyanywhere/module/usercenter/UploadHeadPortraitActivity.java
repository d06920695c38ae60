/*
 * Lets a screen set a head picture. A tap starts an image chooser, and the returned picture is
 * decoded at a reduced size, cropped to its centre square and scaled to HEAD_SIZE. The result is
 * written as PNG to SDTool's head-image path and then shown, and any failure along the way ends in
 * one toast.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.module.ActivityBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 设置头像: a tap on headContainer lets the user pick a picture; its centre square, 320 x 320, is
 * kept as the head image (SDTool.getHeadImage(), PNG), where the screens showing the head read it,
 * and shown in headPortrait. The subclass sets both views before calling super.onCreate.
 */
public abstract class UploadHeadPortraitActivity extends ActivityBase {

	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int HEAD_SIZE = 320;

	protected ImageView headPortrait;
	protected View headContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		headContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 只选择图片
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, IMAGE_REQUEST_CODE);
			}
		});
	}

	@Override
	protected boolean handleMessage(Message msg) {
		// Returns false for every message, so nothing is consumed here.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this chooser's own request that returned a picture is handled; a cancel leaves the
		// head as it was.
		if (requestCode == IMAGE_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Bitmap head = cropHead(data.getData());
			// The view changes only after the file was written, so the shown head matches the
			// stored one.
			if (head != null && saveHead(head)) {
				headPortrait.setImageBitmap(head);
			} else {
				showToast("头像设置失败");
			}
		}
	}

	/**
	 * 裁剪: the largest centred square of the picture, scaled to HEAD_SIZE.
	 */
	private Bitmap cropHead(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			// Read only as many pixels as the head needs.
			int sample = 1;
			// The sample doubles while the halved short side still reaches HEAD_SIZE. For a
			// 4000x3000 picture the checks give 1500, 750 and 375, then stop at 187, so the sample
			// is 8 and about 500x375 pixels are decoded, still at least 320 on the short side.
			while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= HEAD_SIZE) {
				sample *= 2;
			}
			// A fresh Options object clears inJustDecodeBounds. The first stream was read for the
			// bounds, so a second stream is opened for the pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			Bitmap picture = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (picture == null) {
				return null;
			}
			int side = Math.min(picture.getWidth(), picture.getHeight());
			Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
			Bitmap head = Bitmap.createScaledBitmap(square, HEAD_SIZE, HEAD_SIZE, true);
			// createBitmap and createScaledBitmap can return their input unchanged, so a bitmap is
			// recycled only when a new one replaced it.
			if (square != picture) {
				picture.recycle();
			}
			if (head != square) {
				square.recycle();
			}
			return head;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private boolean saveHead(Bitmap head) {
		try {
			File f = new File(SDTool.getInstance().getHeadImage());
			// Makes the folders of the head path, so the first save works even when they do not
			// exist yet.
			f.getParentFile().mkdirs();
			FileOutputStream fOut = new FileOutputStream(f);
			// PNG is lossless, so the quality value has no effect.
			head.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
