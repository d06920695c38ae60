/*
 * Reports named user-interface events to Umeng analytics through MobclickAgent. Callers get the
 * shared instance with getInstance, which also replaces the static context that every later event
 * is sent with. Each event method logs the call and sends a fixed event id, most with a one-entry
 * attribute map whose key names the dimension: city, area, category or use type.
 */
package cn.talvora.easyanywhere.service;

import android.content.Context;

import cn.talvora.easyanywhere.common.utils.LogControl;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UmengStatTool {
	
	private static UmengStatTool instance = null;
	/**
	 * This field is static and overwritten on every getInstance call, so events use the most
	 * recently passed context, not the one from creation.
	 */
	private static Context mContext = null; 
	private final String TAG = "UmengStatTool";
		
	public UmengStatTool() {
	}
	
	/**
	 * Lazily creates the single instance. The constructor is public, so other instances can exist,
	 * but they all share the static context.
	 */
	public static UmengStatTool getInstance(Context aContext) {
		if (instance == null) {
			instance = new UmengStatTool();
		}
		mContext = aContext;
		return instance;
	}
	
	/**
	 * 搜索-用户帮助
	 */
	public void doUserHelp() {
		LogControl.i(TAG, "doUserHelp");
		MobclickAgent.onEvent(mContext, "user_helper");
	}
	

	/**
	 * 搜索-手动地区-统计用户选择的城市名
	 */
	public void doUserManualArea(String aCityName) {
		LogControl.i(TAG, "doUserManualArea-"+aCityName);
		// A null city sends no event; doUserGPSArea has no such check and sends its event whatever
		// the name.
		if (aCityName != null) {
			HashMap<String, String> citys = new HashMap<String, String>();
			citys.put("城市", aCityName);
		    MobclickAgent.onEvent(mContext, "use_manual_area", citys);

		}
	}
	
	/**
	 * 搜索-定位按钮-统计用户定位到的城市名
	 */
	public void doUserGPSArea(String aName) {
		LogControl.i(TAG, "doUserGPSArea-"+aName);
		HashMap<String, String> citys = new HashMap<String, String>();
		citys.put("城市", aName);
	    MobclickAgent.onEvent(mContext, "use_gps_area", citys);
	}
	
	/**
	 * 商户详情-多门店-统计多门店
	 */
	public void doSubMerchant() {
		LogControl.i(TAG, "doSubMerchant");
	    MobclickAgent.onEvent(mContext, "coupon_detail_branch");
	}

	/**
	 * 打折优惠-二级分类
	 * 
	 * @param aUseType 
	 * 0-全部
	 * 1-打印使用
	 * 2-到店使用
	 */
	public void doCompanyCouponKind(int aUseType) {
		LogControl.i(TAG, "doCompanyCouponKind-"+aUseType);
		HashMap<String, String> useType = new HashMap<String, String>();
		// Values 0, 1 and 2 map to the all, print-use and in-store-use labels. Any other value
		// still sends the event, with an empty attribute map.
		switch(aUseType) {
			case 0:
				useType.put("使用方式", "全部");
				break;
			case 1:
				useType.put("使用方式", "打印使用");
				break;
			case 2:
				useType.put("使用方式", "到店使用");
				break;
			default:
				break;		
		}
	    MobclickAgent.onEvent(mContext, "company_coupon_kind", useType);
	}

	/**
	 * 商户列表-地区
	 */
	public void doCompanyListArea(String aAreaName) {
		LogControl.i(TAG, "doCompanyListArea-"+aAreaName);
		HashMap<String, String> areas = new HashMap<String, String>();
		areas.put("地区", aAreaName);
	    MobclickAgent.onEvent(mContext, "company_list_area", areas);
	}

	/**
	 * 商户列表-分类
	 */
	public void doCompanyListCategory(long parentId, String aChooseService) {
		LogControl.i(TAG, "doCompanyListCategory-"+parentId+":"+aChooseService);
		HashMap<String, String> category = new HashMap<String, String>();
		category.put("分类", aChooseService);
		// Parent ids 0, 4, 8, 6, 5 and 7 each select their own event id (all, eat, drink,
		// recreation, shopping and service). Any other id sends nothing.
		if (parentId == 0) {
			MobclickAgent.onEvent(mContext, "company_list_category_all", category);
		}
		else if (parentId == 4) {
		    MobclickAgent.onEvent(mContext, "company_list_category_eat", category);
		}
		else if (parentId == 8) {
		    MobclickAgent.onEvent(mContext, "company_list_category_drink", category);
		}
		else if (parentId == 6) {
		    MobclickAgent.onEvent(mContext, "company_list_category_recreation", category);
		}
		else if (parentId == 5) {
		    MobclickAgent.onEvent(mContext, "company_list_category_shopping", category);
		}
		else if (parentId == 7) {
			MobclickAgent.onEvent(mContext, "company_list_category_service", category);
		}
	}

	/**
	 * 首页广告点击
	 */
	public void doHomeAdsClick() {
		// The event is sent without attributes, as in doUserHelp and doSubMerchant.
		LogControl.i(TAG, "doHomeAdsClick");
	    MobclickAgent.onEvent(mContext, "home_ads_click");
	}
	
	
	/**
	 * 进入打折优惠-分类
	 */
	public void doHomeRootCategory(String category) {
		LogControl.i(TAG, "doHomeRootCategory-"+category);
		HashMap<String, String> categorys = new HashMap<String, String>();
		// Uses its own attribute key, distinct from the category key that the click events below
		// share.
		categorys.put("大分类", category);
	    MobclickAgent.onEvent(mContext, "home_root_category", categorys);
	}
	
	
	/**
	 * 点击更多-UI
	 */
	public void doMoreUiClick(String category) {
		LogControl.i(TAG, "doMoreUiClick-"+category);
		HashMap<String, String> categorys = new HashMap<String, String>();
		categorys.put("分类", category);
	    // The UI-click methods from here on send the given text under the same category key and
	    // differ only in event id.
	    MobclickAgent.onEvent(mContext, "more_ui", categorys);
	}
	
	/**
	 * 热卖打折-UI
	 */
	public void doHotDiscountUiClick(String category) {
		LogControl.i(TAG, "doHotDiscountUiClick-"+category);
		HashMap<String, String> categorys = new HashMap<String, String>();
		categorys.put("分类", category);
	    MobclickAgent.onEvent(mContext, "hot_discount_ui", categorys);
	}
	
	/**
	 * 搜索-UI
	 */
	public void doSearchDiscountUiClick(String category) {
		LogControl.i(TAG, "doSearchDiscountUiClick-"+category);
		HashMap<String, String> categorys = new HashMap<String, String>();
		categorys.put("分类", category);
	    MobclickAgent.onEvent(mContext, "search_discount_ui", categorys);
	}
	
	
	/**
	 * 热门标签
	 */
	public void doHotTagClick(String category) {
		LogControl.i(TAG, "doHotTagClick-"+category);
		HashMap<String, String> categorys = new HashMap<String, String>();
		categorys.put("分类", category);
	    MobclickAgent.onEvent(mContext, "hot_tag", categorys);
	}
	
	/**
	 * 滑动聚焦图
	 */
	public void doSlidingUiClick(String category) {
		LogControl.i(TAG, "doSlidingUiClick-"+category);
		HashMap<String, String> categorys = new HashMap<String, String>();
		categorys.put("分类", category);
	    MobclickAgent.onEvent(mContext, "sliding_ui", categorys);
	}
	
	
	/**
	 * 封面展示
	 */
	public void doCoverUiClick(String category) {
		LogControl.i(TAG, "doCoverUiClick-"+category);
		HashMap<String, String> categorys = new HashMap<String, String>();
		categorys.put("分类", category);
	    MobclickAgent.onEvent(mContext, "cover_ui", categorys);
	}
	
	
	/**
	 * 注册-渠道
	 */
	public void doRegisterChannel(String category) {
		LogControl.i(TAG, "doRegisterChannel-"+category);
		HashMap<String, String> categorys = new HashMap<String, String>();
		categorys.put("分类", category);
	    // Registration channel, OS type and version are reported as three separate events rather
	    // than one event with three attributes.
	    MobclickAgent.onEvent(mContext, "register_channel", categorys);
	}
	
	/**
	 * 注册-系统
	 */
	public void doRegisterOsType(String category) {
		LogControl.i(TAG, "doRegisterOsType-"+category);
		HashMap<String, String> categorys = new HashMap<String, String>();
		categorys.put("分类", category);
	    MobclickAgent.onEvent(mContext, "register_os_type", categorys);
	}
	
	/**
	 * 注册-版本号
	 */
	public void doRegisterVersion(String category) {
		LogControl.i(TAG, "doRegisterVersion-"+category);
		HashMap<String, String> categorys = new HashMap<String, String>();
		categorys.put("分类", category);
	    MobclickAgent.onEvent(mContext, "register_version", categorys);
	}

}
