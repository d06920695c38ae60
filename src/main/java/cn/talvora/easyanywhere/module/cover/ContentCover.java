/*
 * Builds the cover screen fragment: the header buttons open the sliding menu or the QR scanner,
 * and the tiles lead to nearby merchants, the recommend fragment and food ordering. The ScrollView
 * rests scrolled down by the game logo height, the top section height and 10dp, so the game
 * machine sits hidden above it. initScrollView sets that offset and stores it in svScrollY; it
 * runs once, posted after the first layout, and again 200 ms after every onResume. The touch
 * listener compares the release position with svScrollY, opens a game web page when the pull
 * exceeds the logo height, and always snaps back. onDestroy recycles the bitmaps decoded in
 * onCreateView.
 */
package cn.talvora.easyanywhere.module.cover;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.DensityTool;
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.WhichView;
import cn.talvora.easyanywhere.module.more.ActivityMoreCity;
import cn.talvora.easyanywhere.module.quickmark.CaptureActivity;
import cn.talvora.easyanywhere.module.recommend.ContentRecommend;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterRegister;
import cn.talvora.easyanywhere.module.web.ActivityOrderFood;
import cn.talvora.easyanywhere.module.web.ActivityWebPage;
import cn.talvora.easyanywhere.service.UmengStatTool;

/**
 * 滑动菜单封面视图界面
 * 
 */
@SuppressLint("InflateParams")
public class ContentCover extends Fragment {
	// 保存View
	private View viewCover;

	// 主图片
	private ImageView coverText;

	/**
	 * Box image; its decoded bitmap is recycled in onDestroy.
	 */
	private ImageView paperBox;

	/**
	 * Scroll view whose resting offset hides the game machine; both initScrollView and the touch
	 * listener read and move it.
	 */
	private ScrollView sv;

	// 邀请注册按钮（默认隐藏）
	private ImageView inviteRegist;

	//保存scrollview初始位置，届时比较实现拉动效果及翻页单效果
	private int svScrollY = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The layout is inflated with a null parent, which is why the class suppresses the
	 * InflateParams lint; each call replaces viewCover, and the other methods look up their views
	 * through it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewCover = LayoutInflater.from(getActivity()).inflate(R.layout.sliding_menu_cover, null);

		// 更新Header样式
		viewCover.findViewById(R.id.sys_header_layout).setBackgroundResource(R.color.transparent);
		// 左边Layout
		viewCover.findViewById(R.id.sys_header_left_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sliding menu is a static member of ActivityMain, so this fragment reaches it
				// without holding the activity.
				ActivityMain.mSlidingMenu.toggle(false);

				UmengStatTool.getInstance(getActivity()).doCoverUiClick("侧边栏");
			}
		});
		ImageButton tmpButton = (ImageButton) viewCover.findViewById(R.id.sys_header_right_btn);
		// 右边二维码按钮
		tmpButton.setVisibility(View.VISIBLE);
		tmpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 已登录时才可扫描
				if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
					// A login user id above zero counts as logged in; zero or a negative id sends
					// the user to the login screen instead of the scanner.
					startActivity(new Intent(getActivity(), CaptureActivity.class));
				} else {
					Toast.makeText(getActivity(), "你还未登录，请先登录！", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(getActivity(), ActivityUserCenterLogin.class));
					// The transition override has to follow startActivity to apply to that launch.
					getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
				}
				UmengStatTool.getInstance(getActivity()).doCoverUiClick("二维码");
			}
		});

		// 主背景
		viewCover.findViewById(R.id.container).setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.cover_bg)));

		// 主图
		coverText = (ImageView) viewCover.findViewById(R.id.cover_text);
		// This bitmap and the one for paperBox are recycled in onDestroy, so nothing may keep
		// using them afterwards.
		coverText.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cover_text));
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverText.getLayoutParams();
		// 66dp is converted to pixels so the margin looks the same across densities, e.g. 132 px
		// at density 2.
		layoutParams.topMargin = DensityTool.dip2px(getActivity(), 66);
		coverText.setLayoutParams(layoutParams);

		// 纸盒
		paperBox = (ImageView) viewCover.findViewById(R.id.cover_paper_box);
		paperBox.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cover_paper_box));

		// 邀请（隐藏）
		inviteRegist = (ImageView) viewCover.findViewById(R.id.cover_invite);
		// Nothing in this class makes the invite view visible, so its click listener only runs if
		// other code shows it.
		inviteRegist.setVisibility(View.GONE);
		inviteRegist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActivityUserCenterRegister.class);
				intent.putExtra("isFromCover", true);
				startActivity(intent);
			}
		});

		// 超值
		OnClickListener discountClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-empty latitude is taken as a location fix; without one the location client
				// is restarted and the user has to tap again once located.
				if (!StringUtils.isEmpty(ApplicationTalvoRa.getInstance().getLatitude())) {
					startActivity(new Intent(getActivity(), ActivityMerchantListForCover.class));
				} else {
					// 启动定位
					LogControl.i("talvora", "定位再次开始 ->");
					ApplicationTalvoRa.getInstance().getLocationClient().start();
					// 提示
					Toast.makeText(getActivity(), "正在定位中...", Toast.LENGTH_SHORT).show();
				}
				// The statistic and the recommend flag below are recorded in both branches.
				UmengStatTool.getInstance(getActivity()).doCoverUiClick("附近");
				// 设置为假
				ApplicationTalvoRa.getInstance().getData().setRecommend(false);
			}
		};
		viewCover.findViewById(R.id.cover_discount).setOnClickListener(discountClickListener);

		// 推荐
		viewCover.findViewById(R.id.cover_recommend).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// comeFrom is static, so ContentRecommend can read where it was opened from;
				// sliding stays disabled while it is shown.
				ContentRecommend.comeFrom = WhichView.VIEW_COVER;
				ActivityMain.mSlidingMenu.setSlidingEnabled(false);
				ActivityMain.switchRightFragment(new ContentRecommend(), true);

				UmengStatTool.getInstance(getActivity()).doCoverUiClick("推荐");
				// 设置为真
				ApplicationTalvoRa.getInstance().getData().setRecommend(true);
			}
		});

		// 扭蛋机
		sv = (ScrollView) viewCover.findViewById(R.id.sv);
		// Posted so that initScrollView runs after layout; before measuring, the heights it reads
		// are zero and the scroll would only be 10dp.
		sv.post(new Runnable() {
			@Override
			public void run() {
				initScrollView();
			}
		});
		sv.setOnTouchListener(new OnTouchListener() {

			// Raw Y of the last accepted ACTION_DOWN; it lives in this listener instance and
			// carries across the events of a gesture.
			private int oldY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are judged against 200dp, e.g. 400 px at density 2.
				int DELTA_Y = DensityTool.dip2px(getActivity(), 200);// 触发的高度误差

				// 按下位置超出触发高度时直接消费事件
				if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() > DELTA_Y) {
					return true;
				}

				int maxLogoY = viewCover.findViewById(R.id.cover_game_logo).getMeasuredHeight();
				int maxTopY = viewCover.findViewById(R.id.cover_top).getMeasuredHeight();
				final int DELTA_MAX = DensityTool.dip2px(getActivity(), 10);

				// Same resting offset as initScrollView, e.g. logo 300 px + top 120 px + 10dp (20
				// px at density 2) = 440.
				int convertY = maxLogoY + maxTopY + DELTA_MAX;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The pull is measured before the snap back, which may scroll at once.
					int pulledY = svScrollY - sv.getScrollY();
					// Snaps back to the resting offset whether or not a page is opened.
					if (sv.isSmoothScrollingEnabled()) {
						sv.smoothScrollTo(0, convertY);
					} else {
						sv.scrollTo(0, convertY);
					}

					// 下拉超过扭蛋机高度时进入游戏页面
					if (pulledY > viewCover.findViewById(R.id.cover_game_logo).getMeasuredHeight()) {
						Intent intent = new Intent(getActivity(), ActivityWebPage.class);
						intent.putExtra("start_page", "http://weixin.shop.example/member/secured/game/scratchNWin.jhtml");
						ApplicationTalvoRa.switchWebPage(getActivity(), intent);
					}
					// The release is consumed so the ScrollView does not fling on top of the snap
					// back.
					return true;
				}

				// Move过程中，只要经过DELTA_Y的高度就拦截，由父控件完成滚动
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					oldY = (int) event.getRawY();
				}
				// Only downward drags count here: moving up gives a negative difference, and the
				// event falls through to the ScrollView.
				if (event.getRawY() - oldY > DELTA_Y) {
					return true;
				}

				// Returning false lets the ScrollView handle the event normally.
				return false;
			}
		});
		viewCover.findViewById(R.id.cover_order_food).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//定餐直接进入，不需要定位了
				if (ApplicationTalvoRa.getInstance().getSettingAreaId() <= 0) {
					startActivity(new Intent(getActivity(), ActivityMoreCity.class));
				} else {
					startActivity(new Intent(getActivity(), ActivityOrderFood.class));
				}
			}
		});

		return viewCover;
	}

	/**
	 * 实现ScrollView初始位置，比较抢眼的扭蛋机
	 */
	public void initScrollView() {
		// Relies on measured heights, so it has to run after layout; both callers delay it for
		// that reason.
		int maxLogoY = viewCover.findViewById(R.id.cover_game_logo).getMeasuredHeight();
		int maxTopY = viewCover.findViewById(R.id.cover_top).getMeasuredHeight();
		final int DELTA_MAX = DensityTool.dip2px(getActivity(), 10);

		int convertY = maxLogoY + maxTopY + DELTA_MAX;

		sv.scrollTo(0, convertY);
		// The offset is read back instead of using convertY, because the ScrollView clamps
		// scrollTo to its scroll range and the pull measurement must start from the real position.
		svScrollY = sv.getScrollY();

		// 显示paper_layer
		viewCover.findViewById(R.id.paper_layer).setVisibility(View.VISIBLE);
	}

	/**
	 * 切回来时延迟还原ScrollView位置
	 */
	@Override
	public void onResume() {
		super.onResume();

		// The delay lets the returning view finish layout before the offset is reset; on first
		// show this runs alongside the call posted in onCreateView.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initScrollView();
			}
		}, 200);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Recycles the bitmaps decoded in onCreateView, using the views found through viewCover.
		ImageTools.recycleBackground(viewCover.findViewById(R.id.container));
		ImageTools.recycleImage(coverText);
		ImageTools.recycleImage(paperBox);
	}
}
