/*
 * Main screen. It builds the sliding menu frame and, on a fresh start, puts MenuFragment behind
 * and ContentCover in front and opens ActivityWelcome. It passes the update check's version to one
 * ClassUpdate, whether the application already stored that version or it arrives later as a
 * broadcast. The static mSlidingMenu and mInstance let fragments open and close the menu and swap
 * the content while this screen lives. It implements SlidingActivityBase by forwarding each call
 * to mSlidingMenu.
 */
package cn.talvora.easyanywhere.module;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import cn.talvora.easyanywhere.ActivityWelcome;
import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.view.slidingmenu.SlidingActivityBase;
import cn.talvora.easyanywhere.common.view.slidingmenu.SlidingMenu;
import cn.talvora.easyanywhere.model.VersionItem;
import cn.talvora.easyanywhere.module.cover.ContentCover;
import cn.talvora.easyanywhere.module.more.ClassUpdate;
import cn.talvora.easyanywhere.module.recommend.ContentRecommend;

/**
 * 主界面: the menu (MenuFragment) lies behind, the content fragments (ContentCover first) above it.
 * The content fragments reach the menu through the static mSlidingMenu and change the content
 * through switchRightFragment.
 */
public class ActivityMain extends FragmentActivity implements SlidingActivityBase {

	/**
	 * Set anew in each onCreate, so it refers to the menu of the newest main screen.
	 */
	public static SlidingMenu mSlidingMenu;
	/** The live main screen, used by the static switchRightFragment. */
	private static ActivityMain mInstance;

	private BroadcastTalvoRa mBroadcastTalvoRa;
	private ClassUpdate mClassUpdate;

	/**
	 * The update check sent at start (empty task flag, code 1028) is answered here.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Only the update check's reply code is looked at, and every other broadcast passes
			// through untouched.
			if (msg.what == 1028) {
				Bundle lBundle = msg.getData();
				if ("".equals(lBundle.getString("taskFlag")) && lBundle.getInt("returnCode", -1) == 0) {
					update((VersionItem) lBundle.getSerializable("item"));
				}
			}
			// Returning false lets the message go on to any later handling, since nothing here
			// consumes it.
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		ApplicationTalvoRa.getInstance().setRunningBefore(true);
		// The shared loading dialog of the content fragments belongs to this screen.
		LoadingDialog.getInstance(this);

		// The menu must exist before setBehindContentView is called, because that call hands the
		// inflated menu layout to mSlidingMenu.
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setContent(getLayoutInflater().inflate(R.layout.content_frame, null));
		setBehindContentView(R.layout.menu_frame);
		setContentView(mSlidingMenu);

		// On a restore the fragment manager brings back the earlier fragments itself. The
		// fragments are therefore added, and the welcome screen opened, only on a fresh start.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuFragment())
					.replace(R.id.content_frame, new ContentCover()).commit();
			// ActivityWelcome shows itself once for each process.
			startActivity(new Intent(this, ActivityWelcome.class));
		}

		mBroadcastTalvoRa = new BroadcastTalvoRa(this, mHandler);
		mBroadcastTalvoRa.register();
		// If the version reply came before this screen opened, the application already holds it
		// and it is used here. The broadcast path through mHandler covers the other order.
		if (ApplicationTalvoRa.getInstance().getVersion() != null) {
			update(ApplicationTalvoRa.getInstance().getVersion());
		}
	}

	/**
	 * The start's update check, answered before or after this screen opened, goes to ClassUpdate.
	 */
	private void update(VersionItem aVersion) {
		// One ClassUpdate is kept for the screen, so both paths feed the same object. Auto update
		// is switched on only when it is first built.
		if (mClassUpdate == null) {
			mClassUpdate = new ClassUpdate(this);
			mClassUpdate.setAutoUpdate(true);
		}
		mClassUpdate.initUpdate(aVersion);
	}

	@Override
	protected void onDestroy() {
		mBroadcastTalvoRa.unRegister();
		// Cleared only while it still points to this screen, so a newer main screen that already
		// set it is not lost.
		if (mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * 切换右边的内容
	 * 
	 * @param aFragment
	 *            the new content
	 * @param aShowContent
	 *            close the menu afterwards
	 */
	public static void switchRightFragment(Fragment aFragment, boolean aShowContent) {
		// The replace is committed through the live instance's fragment manager. It depends on
		// mInstance, which onCreate sets and onDestroy clears.
		mInstance.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, aFragment).commit();
		if (aShowContent) {
			mSlidingMenu.showContent();
		}
	}

	/**
	 * Back from the recommend page opened by the cover returns to the cover; otherwise the user is
	 * asked whether to leave the program.
	 */
	@Override
	public void onBackPressed() {
		Fragment lContent = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Only the recommend page reached from the cover gets the back key; any other content
		// falls through to the exit prompt.
		if (lContent instanceof ContentRecommend && ContentRecommend.comeFrom == WhichView.VIEW_COVER) {
			((ContentRecommend) lContent).onBackKey();
			return;
		}
		// OK finishes this screen first and then calls the application's release; Cancel only
		// closes the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.sys_dialog_title_prompt).setMessage(R.string.sys_dialog_exit)
				.setNeutralButton(R.string.sys_common_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ActivityMain.this.finish();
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
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		// The layout params are attached to the view itself before it becomes the menu. Both the
		// layout-id and the single-view overloads end here, with full-size params.
		view.setLayoutParams(layoutParams);
		mSlidingMenu.setMenu(view);
	}

	@Override
	public void setBehindContentView(View view) {
		setBehindContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	/**
	 * The frame has a single menu, so that one is shown.
	 */
	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showMenu();
	}

	/**
	 * The screen has no action bar (no title), so there is nothing to slide with the content.
	 */
	@Override
	public void setSlidingActionBarEnabled(boolean b) {
	}
}
