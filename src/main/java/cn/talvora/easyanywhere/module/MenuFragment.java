/*
 * Builds and drives the app's sliding left menu: it inflates the menu view, works out which entry
 * matches the content pane, and swaps that pane or starts activities when entries are tapped. The
 * shared state is mWhichView, the entry currently drawn as selected. changeCurWhichViewState
 * paints an entry as pressed and recoverPreWhichViewState paints it back to normal, so every
 * switch restores the old entry, then assigns mWhichView, then highlights the new one. The
 * framework runs onCreate before onCreateView, which needs the block size built there, and
 * onCreateView before onActivityCreated, which attaches listeners to the buttons found there. Pane
 * swaps go through ActivityMain, and the menu opens and closes through ActivityMain.mSlidingMenu.
 */
package cn.talvora.easyanywhere.module;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.DensityTool;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.module.cover.ContentCover;
import cn.talvora.easyanywhere.module.discount.ContentDiscount;
import cn.talvora.easyanywhere.module.more.ActivityMoreCity;
import cn.talvora.easyanywhere.module.quickmark.ContentQrCode;
import cn.talvora.easyanywhere.module.recommend.ContentRecommend;
import cn.talvora.easyanywhere.module.usagerecord.ContentUsageRecord;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.module.usercenter.ContentUserCenter;
import cn.talvora.easyanywhere.module.web.ActivityOrderFood;
import cn.talvora.easyanywhere.module.web.ActivityWebPage;

/**
 * @Description: 菜单Fragment
 * 
 */
public class MenuFragment extends Fragment implements View.OnClickListener {

	public static boolean isRefreshRecommendData=true;//是否需要刷新推荐数据
	/**
	 * Static, so one value is shared by every instance; onResume acts on it only while the
	 * discount entry is selected and clears it on every resume, so a true value set while another
	 * entry is selected is dropped.
	 */
	public static boolean isChangeSettindArea=false;//更改了设定的地区
	private View mMenuView;
	private Button corverButton,discountButton,recommendButton,qrcodeButton,userCenterButton,usageRecordButton,
	moreButton,gameButton,shopButton,orderFoodButton;//所有按钮
	private RelativeLayout discountLayout,recommendLayout,gameLayout,qrcodeLayout;//优惠推荐游戏二维码按钮
	/**
	 * Fragment that onClick hands to switchRightFragment at its end; each handled tap replaces it,
	 * and null means no pane swap.
	 */
	private Fragment mContentFragment = null;
	/**
	 * Entry drawn as selected. It stays null until the first onCreateView, which uses that to tell
	 * a first build from a rebuild of a retained instance.
	 */
	private WhichView mWhichView;
	/**
	 * Size shared by both block rows, computed once in onCreate and applied to each newly inflated
	 * view.
	 */
	private LinearLayout.LayoutParams params;
	/**
	 * Content fragment that onCreateView matches against to pick the highlighted entry; given by
	 * setFragment or read from the fragment manager.
	 */
	private Fragment curFragment;//右边显示的当前Fragment
	
	public MenuFragment() {
	}
	
	/**
	 * Lets the host name the shown content before the menu view is built; on a rebuild
	 * onCreateView replaces this value with the fragment found in content_frame.
	 */
	public void setFragment(Fragment aContentFragment) {
		curFragment = aContentFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained fragment survives configuration changes without onCreate running again, so
		// params and mWhichView carry over while the view is rebuilt.
		setRetainInstance(true);
		int width = DensityTool.getScreenWidth(getActivity());
		// Blocks take four fifths of the screen width and half that as height, e.g. a 1080 px wide
		// screen gives 864 by 432.
		width = width * 4 / 5;
		params = new LinearLayout.LayoutParams(width, width / 2);
	}
	
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mMenuView=inflater.inflate(R.layout.sliding_menu_leftview, null);
		corverButton=(Button)mMenuView.findViewById(R.id.leftview_cover_button);
		discountButton=(Button)mMenuView.findViewById(R.id.leftview_discount_button);
		recommendButton=(Button)mMenuView.findViewById(R.id.leftview_recommend_button);
		qrcodeButton=(Button)mMenuView.findViewById(R.id.leftview_qrcode_button);
		userCenterButton=(Button)mMenuView.findViewById(R.id.leftview_user_center_button);
		usageRecordButton=(Button)mMenuView.findViewById(R.id.leftview_usage_record_button);
		moreButton=(Button)mMenuView.findViewById(R.id.leftview_more_button);
		gameButton=(Button)mMenuView.findViewById(R.id.leftview_game_button);
		shopButton=(Button)mMenuView.findViewById(R.id.leftview_shop_button);
		orderFoodButton = (Button) mMenuView.findViewById(R.id.leftview_order_food_button);
		discountLayout=(RelativeLayout)mMenuView.findViewById(R.id.leftview_discount_layout);
		recommendLayout=(RelativeLayout)mMenuView.findViewById(R.id.leftview_recommend_layout);
		gameLayout=(RelativeLayout)mMenuView.findViewById(R.id.leftview_game_layout);
		qrcodeLayout=(RelativeLayout)mMenuView.findViewById(R.id.leftview_qrcode_layout);
		
		((LinearLayout)mMenuView.findViewById(R.id.leftview_block_layout1)).setLayoutParams(params);
		((LinearLayout)mMenuView.findViewById(R.id.leftview_block_layout2)).setLayoutParams(params);
		
		// A retained menu makes its view anew after a configuration change: the content showing decides.
		if (mWhichView != null) {
			// Ask the fragment manager which fragment content_frame holds, since a value passed
			// through setFragment may be stale after the rebuild.
			curFragment = getFragmentManager().findFragmentById(R.id.content_frame);
		}
        //设一个默认的Fragment
		mContentFragment = new ContentCover();
		// Cover is the fallback; it stays when curFragment is null or matches none of the checks
		// below.
		mWhichView=WhichView.VIEW_COVER;
		/*
		 * 判断当前右边显示的是哪一个Fragment,对应在菜单上标记哪一个button为高亮状态
		 */
		if(curFragment instanceof ContentCover){
			mWhichView=WhichView.VIEW_COVER;
		}else if(curFragment instanceof ContentDiscount){
			mWhichView=WhichView.VIEW_DISCOUNT;
		}else if(curFragment instanceof ContentRecommend){
			mWhichView=WhichView.VIEW_RECOMMEND;
		}else if(curFragment instanceof ContentQrCode){
			mWhichView=WhichView.VIEW_QR_CODE;
		}else if(curFragment instanceof ContentUserCenter){
			mWhichView=WhichView.VIEW_USER_CENTER;
		}else if(curFragment instanceof ContentUsageRecord){
			mWhichView=WhichView.VIEW_USAGE_RECORD;
		}
		// A freshly inflated view has every entry in its normal state, so only the highlight is
		// applied and nothing needs restoring.
		changeCurWhichViewState(mWhichView); 
		return mMenuView;
	}


	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every listed button routes to onClick below; the location button gets its own listener
		// instead.
		corverButton.setOnClickListener(this);
		discountButton.setOnClickListener(this);
		recommendButton.setOnClickListener(this);
		qrcodeButton.setOnClickListener(this);
		userCenterButton.setOnClickListener(this);
		usageRecordButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		gameButton.setOnClickListener(this);
		shopButton.setOnClickListener(this);
		orderFoodButton.setOnClickListener(this);
		
		mMenuView.findViewById(R.id.leftview_location_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActivityMoreCity.class);
				// Tells ActivityMoreCity that the menu started it, by the simple class name
				// "MenuFragment".
				intent.putExtra("class_name", MenuFragment.class.getSimpleName());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
			}
		});
	}
	
	@Override
	public void onResume() {
		// Each resume relabels the location button with the stored area name, falling back to
		// "设置地区" when that name is empty, so a city picked in another activity shows at once.
		super.onResume();
		((Button)mMenuView.findViewById(R.id.leftview_location_btn)).setText(StringUtils.isEmpty(ApplicationTalvoRa.getInstance().getSettingAreaName())?"设置地区":ApplicationTalvoRa.getInstance().getSettingAreaName());
		//判断是否改变了区域,改变了需要更新优惠搜索界面的区域
		if(mWhichView==WhichView.VIEW_DISCOUNT&&isChangeSettindArea){
			// Cleared before the update so the change is applied once.
			isChangeSettindArea=false;
			// The discount pane may have no view yet, in which case only the search item below is
			// updated.
			if(mContentFragment.getView()!=null){
				((TextView)mContentFragment.getView().findViewById(R.id.discount_area))
				.setText(ApplicationTalvoRa.getInstance().getSettingAreaName());
			}
			// Copies the chosen area id and name into the shared search item so the next discount
			// search uses the new area.
			ApplicationTalvoRa.getInstance().getData().getSearchItem().setAreaId(ApplicationTalvoRa.getInstance()
					.getSettingAreaId());
			ApplicationTalvoRa.getInstance().getData().getSearchItem().setAreaName(ApplicationTalvoRa.getInstance()
					.getSettingAreaName());
		}
		isChangeSettindArea=false;
		// With the recommend entry selected, returning to this screen shows the content pane
		// rather than the open menu.
		if(mWhichView==WhichView.VIEW_RECOMMEND)ActivityMain.mSlidingMenu.showContent();
	}


	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
		// Entries that swap the content pane end at the switchRightFragment call below; entries
		// that start another activity or only toggle the menu return early.
		switch (v.getId()) {
		case R.id.leftview_cover_button:
			// Tapping the entry already selected only opens or closes the menu, so the shown
			// fragment keeps its state.
			if(mWhichView==WhichView.VIEW_COVER){
				ActivityMain.mSlidingMenu.toggle();
				return;
			}
			mContentFragment = new ContentCover();
			// The old entry must be restored before mWhichView is overwritten, or two entries
			// would be drawn as selected.
			recoverPreWhichViewState(mWhichView);
			mWhichView=WhichView.VIEW_COVER;
			changeCurWhichViewState(mWhichView);
			break;
		case R.id.leftview_discount_button:
			if(mWhichView==WhichView.VIEW_DISCOUNT){
				ActivityMain.mSlidingMenu.toggle();
				return;
			}
			mContentFragment = new ContentDiscount();
			recoverPreWhichViewState(mWhichView);
			mWhichView=WhichView.VIEW_DISCOUNT;
			changeCurWhichViewState(mWhichView);
			break;
		case R.id.leftview_recommend_button:
			// Set before the same-entry check, so even a tap that only toggles the menu marks the
			// menu as the origin.
			ContentRecommend.comeFrom=WhichView.VIEW_RECOMMEND;
			if(mWhichView==WhichView.VIEW_RECOMMEND){
				ActivityMain.mSlidingMenu.toggle();
				return;
			}
			mContentFragment = new ContentRecommend();
			recoverPreWhichViewState(mWhichView);
			mWhichView=WhichView.VIEW_RECOMMEND;
			changeCurWhichViewState(mWhichView);
			break;
		case R.id.leftview_qrcode_button:
			if(mWhichView==WhichView.VIEW_QR_CODE){
				ActivityMain.mSlidingMenu.toggle();
				return;
			}
			mContentFragment = new ContentQrCode();
			recoverPreWhichViewState(mWhichView);
			mWhichView=WhichView.VIEW_QR_CODE;
			changeCurWhichViewState(mWhichView);
			break;
		case R.id.leftview_game_button://打开网页
			// Web entries open ActivityWebPage with a start_page extra and leave the selection and
			// the pane unchanged.
			Intent i=new Intent(getActivity(),ActivityWebPage.class);
			i.putExtra("start_page", "http://portal.example/member/secured/game/scratchNWin.jhtml");
			ApplicationTalvoRa.switchWebPage(getActivity(), i);
			return;
		case R.id.leftview_order_food_button:
			// A non-positive area id means no area has been set, so the user picks a city before
			// ordering food.
			if (ApplicationTalvoRa.getInstance().getSettingAreaId() <= 0) {
				startActivity(new Intent(getActivity(), ActivityMoreCity.class));
			} else {
				startActivity(new Intent(getActivity(), ActivityOrderFood.class));
			}
			return;
		case R.id.leftview_user_center_button://打开网页
			i=new Intent(getActivity(),ActivityWebPage.class);
			i.putExtra("start_page", "http://portal.example/member/secured/index.jhtml");
			ApplicationTalvoRa.switchWebPage(getActivity(), i);
			return;
		case R.id.leftview_shop_button://打开网页
			i=new Intent(getActivity(),ActivityWebPage.class);
			i.putExtra("start_page", "http://portal.example/member/secured/jifeng/shopHome.jhtml");
			ApplicationTalvoRa.switchWebPage(getActivity(), i);
			return;
		case R.id.leftview_usage_record_button:
			// A positive login id counts as logged in; otherwise the user is sent to log in and
			// the selection stays as it was.
			if(ApplicationTalvoRa.getInstance().getLoginUserId()>0){//已登录用户
				ContentUsageRecord.comeFrom=WhichView.VIEW_USAGE_RECORD;
				if(mWhichView==WhichView.VIEW_USAGE_RECORD){
					ActivityMain.mSlidingMenu.toggle();
					return;
				}
				mContentFragment = new ContentUsageRecord();
				recoverPreWhichViewState(mWhichView);
				mWhichView=WhichView.VIEW_USAGE_RECORD;
				changeCurWhichViewState(mWhichView);
			}else{//没有登录
				Toast.makeText(getActivity(), "你还未登录，请先登录！", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(getActivity(),ActivityUserCenterLogin.class));
				getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
				return ;
			}
			break;
		case R.id.leftview_more_button:
			/**
			 * more button
			 */
			if(ApplicationTalvoRa.getInstance().getLoginUserId()>0){
				// Passing true for aAuto skips the menu open/close adjustment at the end of
				// jumpMenuFragment.
				jumpMenuFragment(WhichView.VIEW_USER_CENTER, true, false);	
				// jumpMenuFragment has switched the content already; switching the same fragment again
				// below would remove it.
				mContentFragment = null;
			}else{//没有登录
				Toast.makeText(getActivity(), "你还未登录，请先登录！", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(getActivity(),ActivityUserCenterLogin.class));
				getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
				return;
			}
			break; 
		default:
			break;
		}
		// Reached only through break, so mContentFragment holds the fragment picked above or null,
		// which is skipped.
		switchRightFragment(mContentFragment);
	}
	
	private void switchRightFragment(Fragment aContentFragment) {
		if (aContentFragment != null) {
			FragmentActivity fr = this.getActivity();
			// Only an ActivityMain host can swap the pane; under any other activity, or once
			// detached, the call does nothing.
			if (fr != null && fr instanceof ActivityMain) {
				ActivityMain.switchRightFragment(aContentFragment,
						true);
			}
		}
	}
	
	/**
	 * Row entries (cover, user center, usage record, more, shop, order food) get the pressed
	 * background on the button itself plus a left icon and right arrow; block entries (discount,
	 * recommend, QR code, game) get it on their enclosing layout plus a top icon.
	 */
	private void changeCurWhichViewState(WhichView aCurWhichView) {
		switch (aCurWhichView) {
		case VIEW_COVER:// 封面
			corverButton
					.setBackgroundResource(R.drawable.leftview_row_bg_pressed);
			corverButton
					.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.leftview_row_cover_pressed),
							null, getResources().getDrawable(R.drawable.leftview_row_arrow_pressed), null);
			break;
		case VIEW_DISCOUNT:// 优惠
			discountLayout
					.setBackgroundResource(R.drawable.leftview_block_bg_pressed);
			discountButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources()
									.getDrawable(
											R.drawable.leftview_row_discount_pressed),
							null, null);
			break;
		case VIEW_RECOMMEND:// 推荐
			recommendLayout
					.setBackgroundResource(R.drawable.leftview_block_bg_pressed);
			recommendButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources()
									.getDrawable(
											R.drawable.leftview_row_recommend_pressed),
							null, null);
			break;
		case VIEW_QR_CODE:// 二维码
			qrcodeLayout
					.setBackgroundResource(R.drawable.leftview_block_bg_pressed);
			qrcodeButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources().getDrawable(
									R.drawable.leftview_row_qrcode_pressed),
							null, null);
			break;
		case VIEW_USER_CENTER:// 个人中心
			userCenterButton
					.setBackgroundResource(R.drawable.leftview_row_bg_pressed);
			userCenterButton
					.setCompoundDrawablesWithIntrinsicBounds(
							getResources()
									.getDrawable(
											R.drawable.leftview_row_user_center_pressed),
							null, getResources().getDrawable(R.drawable.leftview_row_arrow_pressed), null);
			break;
		case VIEW_USAGE_RECORD:// 使用记录
			usageRecordButton
					.setBackgroundResource(R.drawable.leftview_row_bg_pressed);
			usageRecordButton
					.setCompoundDrawablesWithIntrinsicBounds(
							getResources()
									.getDrawable(
											R.drawable.leftview_row_usage_record_pressed),
							null, getResources().getDrawable(R.drawable.leftview_row_arrow_pressed), null);
			break;
		case VIEW_MORE:// 更多
			moreButton.setBackgroundResource(R.drawable.leftview_row_bg_pressed);
			moreButton
					.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.leftview_row_more_pressed),
							null, getResources().getDrawable(R.drawable.leftview_row_arrow_pressed), null);
			break;
		case VIEW_GAME:// 游戏
			gameLayout
					.setBackgroundResource(R.drawable.leftview_block_bg_pressed);
			gameButton
					.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
											R.drawable.leftview_row_game_pressed), null,
							null);
			break;
		case VIEW_SHOP:// 商店
			shopButton
					.setBackgroundResource(R.drawable.leftview_row_bg_pressed);
			shopButton
					.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(
											R.drawable.leftview_row_shop_pressed),
							null, getResources().getDrawable(R.drawable.leftview_row_arrow_pressed), null);
			break;
		case VIEW_ORDER_FOOD:// 订餐
			orderFoodButton
					.setBackgroundResource(R.drawable.leftview_row_bg_pressed);
			orderFoodButton
					.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(
									R.drawable.cove_order_food_pass),
							null, getResources()
									.getDrawable(R.drawable.leftview_row_arrow_pressed), null);
			break;
		default:
			break;
		}
	}

	// 恢复至上次的状态
	private void recoverPreWhichViewState(WhichView aPreWhichView) {

		// Undoes changeCurWhichViewState for one entry, putting back the selector drawables and
		// the normal block background so the entry again reacts to touch. The row and block split
		// matches that method, and callers must pass the old mWhichView before it is reassigned.
		switch (aPreWhichView) {
		case VIEW_COVER:// 首页
			corverButton
					.setBackgroundResource(R.drawable.leftview_row_bg_selector);
			corverButton
					.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(
									R.drawable.leftview_row_cover_selector), null, getResources()
									.getDrawable(R.drawable.leftview_row_arrow_selector),
							null);
			break;
		case VIEW_DISCOUNT:// 优惠
			discountLayout
					.setBackgroundResource(R.drawable.leftview_block_bg_normal);
			discountButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources().getDrawable(
									R.drawable.leftview_row_discount_selector),
							null, null);
			break;
		case VIEW_RECOMMEND:// 推荐
			recommendLayout
					.setBackgroundResource(R.drawable.leftview_block_bg_normal);
			recommendButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources()
									.getDrawable(
											R.drawable.leftview_row_recommend_selector),
							null, null);
			break;
		case VIEW_QR_CODE:// 二维码
			qrcodeLayout
					.setBackgroundResource(R.drawable.leftview_block_bg_normal);
			qrcodeButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources().getDrawable(
									R.drawable.leftview_row_qrcode_selector),
							null, null);
			break;
		case VIEW_USER_CENTER:// 个人中心
			userCenterButton
					.setBackgroundResource(R.drawable.leftview_row_bg_selector);
			userCenterButton
					.setCompoundDrawablesWithIntrinsicBounds(
							getResources()
									.getDrawable(
											R.drawable.leftview_row_user_center_selector),
							null, getResources()
									.getDrawable(R.drawable.leftview_row_arrow_selector), null);
			break;
		case VIEW_USAGE_RECORD:// 使用记录
			usageRecordButton
					.setBackgroundResource(R.drawable.leftview_row_bg_selector);
			usageRecordButton
					.setCompoundDrawablesWithIntrinsicBounds(
							getResources()
									.getDrawable(
											R.drawable.leftview_row_usage_record_selector),
							null, getResources()
									.getDrawable(R.drawable.leftview_row_arrow_selector), null);
			break;
		case VIEW_MORE:// 更多
			moreButton.setBackgroundResource(R.drawable.leftview_row_bg_selector);
			moreButton
					.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(
									R.drawable.leftview_row_more_selector),
							null, getResources()
									.getDrawable(R.drawable.leftview_row_arrow_selector), null);
			break;
		case VIEW_GAME:// 游戏
			gameLayout
					.setBackgroundResource(R.drawable.leftview_block_bg_normal);
			gameButton
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources().getDrawable(
									R.drawable.leftview_row_game_selector),
							null, null);
			break;
		case VIEW_SHOP:// 商店
			shopButton.setBackgroundResource(R.drawable.leftview_row_bg_selector);
			shopButton
					.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(
									R.drawable.leftview_row_shop_selector),
							null, getResources()
									.getDrawable(R.drawable.leftview_row_arrow_selector), null);
			break;
		case VIEW_ORDER_FOOD:// 订餐
			orderFoodButton.setBackgroundResource(R.drawable.leftview_row_bg_selector);
			orderFoodButton
					.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(
									R.drawable.leftview_row_order_food_selector),
							null, getResources()
									.getDrawable(R.drawable.leftview_row_arrow_selector), null);
			break;
		default:
			break;
		}
	}

	/**
	 * 根据Which页面的枚举跳转到相应的Menu Fragment
	 * 
	 * @param aJumpView：将要跳到的页面
	 * @param aAuto
	 *            : 是否需要自动恢复
	 * @param aIsOpen
	 *            :执行完操作后Menu的状态:打开or关闭
	 */
	public void jumpMenuFragment(WhichView aJumpView, boolean aAuto,
			boolean aIsOpen) {
		// Only VIEW_USER_CENTER yields a fragment; for any other value the highlight moves but
		// switchRightFragment gets null and the pane stays as it is.
		mContentFragment = getContentFragment(aJumpView);
		// Jumping to the entry already selected behaves like tapping it: the menu toggles and
		// nothing is swapped.
		if (mWhichView == aJumpView) {
			ActivityMain.mSlidingMenu.toggle();
		} else {
			recoverPreWhichViewState(mWhichView);
			mWhichView = aJumpView;
			changeCurWhichViewState(mWhichView);
			switchRightFragment(mContentFragment);
		}
		// 恢复Menu的打开或关闭状态
		if (!aAuto) {
			// When aAuto is false, the menu is forced into the state aIsOpen asks for, toggling
			// only if isMenuShowing disagrees; e.g. aIsOpen false with the menu showing leads to
			// one toggle.
			if (aIsOpen && !ActivityMain.mSlidingMenu.isMenuShowing()) {
				ActivityMain.mSlidingMenu.toggle(false);
			} else if (!aIsOpen && ActivityMain.mSlidingMenu.isMenuShowing()) {
				ActivityMain.mSlidingMenu.toggle(false);
			}
		}
	}

	/**
	 * Maps a menu entry to a new content fragment for jumpMenuFragment; it returns a new
	 * ContentUserCenter for VIEW_USER_CENTER and null for every other value, so callers must
	 * handle null.
	 */
	public Fragment getContentFragment(WhichView aJumpView) {
		Fragment fg = null;
		if (aJumpView == WhichView.VIEW_USER_CENTER) {
			fg = new ContentUserCenter();
		} // 在此处增加else if,添加不同的Fragment
		return fg;
	}

	
	
}
