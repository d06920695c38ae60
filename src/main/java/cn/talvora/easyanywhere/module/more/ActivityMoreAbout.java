/*
 * Shows a static about screen. At creation four bundled images are decoded into bitmaps, and the
 * header gets a back button and a title. It also shows the installed version name from the
 * application singleton, and sets up two text views: one starts a phone call and one opens a
 * website in a browser. The decoded bitmaps are kept in fields so that onDestroy can pass each one
 * to ImageTools.recycleImage after the base teardown.
 */
package cn.talvora.easyanywhere.module.more;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.module.ActivityBase;

public class ActivityMoreAbout extends ActivityBase {

	/**
	 * The four image fields are kept only so onDestroy can reach the same views whose bitmaps are
	 * decoded in onCreate.
	 */
	private ImageView logoImg;
	private ImageView textTopImg;
	private ImageView moreTextImg;
	private ImageView moreImgImg;
	private TextView Tv_phone;
	private TextView Tv_web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_more_about);

		logoImg = (ImageView) this.findViewById(R.id.imageView1);
		// Decoding to a Bitmap and setting it explicitly, instead of setImageResource, gives this
		// screen a bitmap that onDestroy later passes to ImageTools for recycling.
		logoImg.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.act_more_about_logo));

		textTopImg = (ImageView) this.findViewById(R.id.imageView2);
		textTopImg.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.act_more_about_texttop));

		moreTextImg = (ImageView) this.findViewById(R.id.more_text_img);
		moreTextImg.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.act_more_about_text));

		moreImgImg = (ImageView) this.findViewById(R.id.more_img_img);
		moreImgImg.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.act_more_about_text_bottom_logo));

		ImageButton btnBack = (ImageButton) this
				.findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tmpTextView = (TextView) this
				.findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("关于我们");

		((TextView) findViewById(R.id.more_about_versions)).setText("当前版本: "
				+ ApplicationTalvoRa.getInstance().getAppInfo().versionName);
		Tv_phone = (TextView) findViewById(R.id.more_img_phone_img);
		Tv_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The number comes from the telephone string resource, so changing it needs no
				// code change here; the dialling itself is done by the inherited callOut helper.
				callOut(ActivityMoreAbout.this,
						getString(R.string.sys_common_telephone));
			}
		});
		Tv_web = (TextView) findViewById(R.id.more_img_web_img);
		Tv_web.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.vendor.example");
				// ACTION_VIEW with an http URI lets the system choose a browser; if nothing can
				// handle it, startActivity throws ActivityNotFoundException.
				Intent start = new Intent(Intent.ACTION_VIEW, uri);
				ActivityMoreAbout.this.startActivity(start);
			}
		});

	}

	@Override
	protected boolean handleMessage(Message msg) {
		// This screen reacts to no handler messages and returns false for every one.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageTools.recycleImage(logoImg);
		ImageTools.recycleImage(textTopImg);
		ImageTools.recycleImage(moreTextImg);
		ImageTools.recycleImage(moreImgImg);
	}
}
