/*
 * Runs a first-run guide screen that lays out tall background images, keeps two scroll views
 * moving together, and shows a welcome line with the user count in red. A background thread polls
 * every 24 ms and posts the scroll sync to the UI thread; the shared isStopThread flag ends it and
 * is set by the next button, the exit dialog and onDestroy. The next button clears the guide flag
 * and then opens city selection when no area id is saved, or the main screen when one is.
 */
package cn.talvora.easyanywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.view.ScrollViewEx;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.more.ActivityMoreCity;

/**
 * "移折通"应用的引导Activity
 */
public class ActivityGuide extends Activity {

	private Button nextButton;

	/**
	 * Written only on the UI thread and read by the sync thread's loop test; once true, the loop
	 * exits after its current sleep.
	 */
	private boolean isStopThread = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_guide);

		nextButton = (Button) findViewById(R.id.act_guide_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the sync loop first, so it does not keep posting scroll work to an
				// activity that is about to finish.
				isStopThread = true;

				// 设置导航页面已经显示过了
				ApplicationTalvoRa.getInstance().setShowGuideView(false);

				// An area id of 0 means no city is chosen yet; the class_name extra passes this
				// screen's simple name, as ActivityInit does with its own.
				if (ApplicationTalvoRa.getInstance().getSettingAreaId() == 0) {
					// 尚未设定城市，先进入城市选择页面
					Intent intent = new Intent(ActivityGuide.this, ActivityMoreCity.class);
					intent.putExtra("class_name", ActivityGuide.class.getSimpleName());
					startActivity(intent);
				} else {
					// 已设定城市，直接进入首页
					startActivity(new Intent(ActivityGuide.this, ActivityMain.class));
				}
				// Finished on both routes, so pressing back on the next screen does not return to
				// the guide.
				ActivityGuide.this.finish();
			}
		});

		// 导航页背景图片滚动
		final ScrollViewEx scrollView1 = (ScrollViewEx) findViewById(R.id.scroll_1);
		final ScrollViewEx scrollView2 = (ScrollViewEx) findViewById(R.id.scroll_2);

		ImageView guideBottomImageView = (ImageView) findViewById(R.id.act_guide_bottom);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		final float density = metrics.density;
		int bottomWidth = metrics.widthPixels;
		bottomWidth = bottomWidth - 10;
		// Height is 5.35 times the width, truncated: a 720 px wide screen gives 710 px wide and
		// 3798 px tall.
		int bottomHeight = (int) (bottomWidth * 5.35f);
		guideBottomImageView.setLayoutParams(new LinearLayout.LayoutParams(bottomWidth, bottomHeight));

		// Posted so it runs after layout, when the measured heights below are no longer zero.
		guideBottomImageView.post(new Runnable() {
			public void run() {
				int scrollHeight = scrollView2.getMeasuredHeight();
				int topHeight = findViewById(R.id.act_guide_top).getMeasuredHeight();
				// 110 dp is converted to pixels with the screen density; e.g. 1280 px scroll, 400
				// px top, density 2 gives 1280 - 400 - 220 = 660 px.
				int midHeight = scrollHeight - topHeight - (int) (110 * density);

				findViewById(R.id.act_guide_mid).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, midHeight));
			}
		});

		// 同步两个滚动视图的滚动位置
		new Thread() {
			// Touched only inside the UI-thread runnables, and it holds the last scroll position
			// that was copied.
			private int oldY;

			public void run() {
				// Polls about every 24 ms until isStopThread is set by the next button, the exit
				// dialog or onDestroy. Each tick posts its work to the UI thread.
				while (!isStopThread) {
					runOnUiThread(new Runnable() {
						public void run() {
							// Skips moves of 2 px or less, so small jitter does not trigger a
							// scroll every tick.
							if (Math.abs(oldY - scrollView2.getScrollY()) > 2) {
								// Maps the position by the ratio of the two sizes, multiplying
								// before the integer division; scrollY 300 with sizes 1000 and
								// 3000 gives 300 * 1000 / 3000 = 100.
								scrollView1.scrollTo(0, scrollView2.getScrollY() * scrollView1.getSize() / scrollView2.getSize());
								oldY = scrollView2.getScrollY();
							}
						}
					});
					try {
						Thread.sleep(24);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();

		String text = "亲爱的第    " + ApplicationTalvoRa.getInstance().getAppUserCounts() + "    位用户\n欢迎来到移折通哦！";
		int start = "亲爱的第    ".length();
		// The span covers just the count digits: the prefix is 8 chars (4 letters, 4 spaces), so a
		// count of 1234 gives start 8 and end 12.
		int end = ("亲爱的第    " + ApplicationTalvoRa.getInstance().getAppUserCounts()).length();
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
		ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
		stringBuilder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) findViewById(R.id.user_num)).setText(stringBuilder);

	}

	@Override
	public void onBackPressed() {
		// super is not called, so back only opens this confirm dialog and does not close the
		// screen by itself.
		new AlertDialog.Builder(this).setTitle(R.string.sys_dialog_title_prompt).setMessage(R.string.sys_dialog_exit)
				.setNeutralButton(R.string.sys_common_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Stops the sync thread, finishes the screen and then calls release on the
						// application, in that order.
						isStopThread = true;
						ActivityGuide.this.finish();

						// 退出程序调用方法
						ApplicationTalvoRa.getInstance().release();
					}
				}).setNegativeButton(R.string.sys_common_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the sync loop, then recycles the bitmaps of the three guide images.
		isStopThread = true;
		ImageTools.recycleImage((ImageView) findViewById(R.id.act_guide_bg));
		ImageTools.recycleImage((ImageView) findViewById(R.id.act_guide_top));
		ImageTools.recycleImage((ImageView) findViewById(R.id.act_guide_bottom));
	}

}
