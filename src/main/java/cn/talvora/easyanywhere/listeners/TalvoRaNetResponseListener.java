/*
 * Turns each kind of network result into an Android Bundle and passes it to the application
 * singleton's sendBroadcastTalvoRa, with an int code that is different for every callback here.
 * Every method follows one pattern: log the entry, build a fresh Bundle, store the task flag under
 * "taskFlag" when the callback has one, store the result under "returnCode", put the payload under
 * "list", "item" or "msg", log the bundle, then send it. The only field is the TAG constant, so no
 * state is carried between calls and callbacks may arrive in any order. Payload key and type vary
 * by method, so a receiver must pick what it reads from the code.
 */
package cn.talvora.easyanywhere.listeners;

import android.os.Bundle;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.common.TalvoRaContants;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.model.Account;
import cn.talvora.easyanywhere.model.CouponDetail;
import cn.talvora.easyanywhere.model.CouponItem;
import cn.talvora.easyanywhere.model.CouponQuickmark;
import cn.talvora.easyanywhere.model.ExchangeItem;
import cn.talvora.easyanywhere.model.MerchantDetail;
import cn.talvora.easyanywhere.model.MerchantItem;
import cn.talvora.easyanywhere.model.RecommendItem;
import cn.talvora.easyanywhere.model.RecommendTagItem;
import cn.talvora.easyanywhere.model.RecommendTopItem;
import cn.talvora.easyanywhere.model.TerminalItem;
import cn.talvora.easyanywhere.model.UsageHistoryCouponItem;
import cn.talvora.easyanywhere.model.UserCenterMessageItem;
import cn.talvora.easyanywhere.model.UserCouponItem;
import cn.talvora.easyanywhere.model.UserItem;
import cn.talvora.easyanywhere.model.VersionItem;
import cn.talvora.easyanywhere.model.WinItem;

import java.io.Serializable;
import java.util.ArrayList;

public class TalvoRaNetResponseListener implements TalvoRaContants {

	/**
	 * Log tag used by every callback in this class; it is the class's only field.
	 */
	private final String TAG = "TalvoRaNetResponseListener";
	
	/**
	 * Merchant list result: the ArrayList goes under "list" and is sent with code 1002. A null
	 * list is stored as a null value under the key, not left out.
	 */
	public void onGetMerchantList(String aTaskFlag, int aResult, ArrayList<MerchantItem> aList)
	{
		LogControl.d(TAG, "onGetMerchant()");
		// A new Bundle on each call, so no key from an earlier broadcast can carry over into this
		// one.
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		// ArrayList is Serializable, which lets the typed list travel in the bundle; its elements
		// are serialized along with it if the bundle is parceled.
		lBundle.putSerializable("list", aList);
		LogControl.i(TAG, "Data = ", lBundle);
		// Sending comes last, after every key is set, so the receiver gets a complete bundle.
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1002, lBundle);
	}

	/**
	 * Coupon list result, with the same keys as the merchant list, sent with code 1003.
	 */
	public void onGetCouponList(String aTaskFlag, int aResult, ArrayList<CouponItem> aList)
	{
		LogControl.d(TAG, "onGetCouponList()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putSerializable("list", aList);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1003, lBundle);
	}
	
	/**
	 * Single-object results use the key "item" instead of "list"; merchant detail is sent with
	 * code 1004.
	 */
	public void onGetMerchantDetail(String aTaskFlag, int aResult, MerchantDetail aItem)
	{
		LogControl.d(TAG, "onGetMerchantDetail()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putSerializable("item", aItem);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1004, lBundle);
	}
	
	/**
	 * Coupon detail, with the same "item" layout as merchant detail, code 1005.
	 */
	public void onGetCouponDetail(String aTaskFlag, int aResult, CouponDetail aItem)
	{
		LogControl.d(TAG, "onGetCoupontDetail()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putSerializable("item", aItem);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1005, lBundle);
	}
	
	/**
	 * Text-only results put the server message under "msg"; feedback uses code 1006.
	 */
	public void onFeedBack(String aTaskFlag, int aResult, String aMsg)
	{
		LogControl.d(TAG, "onFeedBack()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putString("msg", aMsg);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1006, lBundle);
	}
	
	/**
	 * Recommend list under "list", code 1009.
	 */
	public void onGetRecommendList(String aTaskFlag, int aResult, ArrayList<RecommendItem> aList)
	{
		LogControl.d(TAG, "onGetRecommendList()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putSerializable("list", aList);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1009, lBundle);
	}

	/**
	 * Favorite result, message layout, code 1011.
	 */
	public void onFavoriteBack(String aTaskFlag, int aResult, String aMsg)
	{
		LogControl.d(TAG, "onFavoriteBack()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putString("msg", aMsg);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1011, lBundle);
	}
	
	/**
	 * Password change result, message layout, code 1012.
	 */
	public void onChangedPassword(String aTaskFlag, int aResult, String aMsg)
	{
		LogControl.d(TAG, "onChangedPassword()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putString("msg", aMsg);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1012, lBundle);
	}
	
	/**
	 * Login puts the UserItem under "item" with code 1013. onGetUserInfo uses the same key and
	 * type with code 1035, so a receiver can only tell the two apart by the code.
	 */
	public void onLogin(String aTaskFlag, int aResult, UserItem user)
	{
		LogControl.d(TAG, "onLogin()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putSerializable("item", user);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1013, lBundle);
	}
	
	/**
	 * Registration result, message layout, code 1014.
	 */
	public void onRegister(String aTaskFlag, int aResult, String aMsg)
	{
		LogControl.d(TAG, "onRegister()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putString("msg", aMsg);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1014, lBundle);
	}
	
	/**
	 * Forgot-password result, message layout, code 1015.
	 */
	public void onForgotPassword(String aTaskFlag, int aResult, String aMsg)
	{
		LogControl.d(TAG, "onForgotPassword()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putString("msg", aMsg);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1015, lBundle);
	}
	
	/**
	 * QR code verify result, message layout, code 1016.
	 */
	public void onQrCodeVerify(String aTaskFlag, int aResult, String aMsg)
	{
		LogControl.d(TAG, "onQrCodeVerify()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putString("msg", aMsg);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1016, lBundle);
	}
	
	/**
	 * QR code login verify result, message layout, code 1017.
	 */
	public void onQrCodeLoginVerify(String aTaskFlag, int aResult, String aMsg)
	{
		LogControl.d(TAG, "onQrCodeLoginVerify()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putString("msg", aMsg);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1017, lBundle);
	}
	
	/**
	 * Uses code 1034, not 1018. Codes are not assigned in the order the methods appear in this
	 * class.
	 */
	public void onQrCodeVerifyNew(String aTaskFlag, int aResult, String aMsg)
	{
		LogControl.d(TAG, "onQrCodeVerifyNew()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putString("msg", aMsg);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1034, lBundle);
	}
	
	/**
	 * Merchants for a coupon, with the same "list" key and MerchantItem type as onGetMerchantList
	 * but sent with code 1018.
	 */
	public void onGetMerchantListByCouponId(String aTaskFlag, int aResult, ArrayList<MerchantItem> aSubMerchantList)
	{
		LogControl.d(TAG, "onGetMerchantListByCouponId()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putSerializable("list", aSubMerchantList);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1018, lBundle);
	}
	
	/**
	 * The payload is typed Object, so what it holds is decided by the caller.
	 */
	public void onGetDownloadSncode(String aTaskFlag, int aResult, Object aItem)
	{
		LogControl.d(TAG, "onGetDownloadSncode()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		// The cast throws ClassCastException when aItem is non-null and not Serializable, and then
		// nothing is broadcast. A null aItem passes the cast and is stored as null.
		lBundle.putSerializable("item", (Serializable) aItem);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1019, lBundle);
	}
	
	/**
	 * Wap pay result, code 1020.
	 */
	public void onWapPay(String aTaskFlag, int aResult, String aMsg)
	{
		LogControl.d(TAG, "onWapPay()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		// The message String is stored through putSerializable rather than putString, but it still
		// lands under "msg".
		lBundle.putSerializable("msg", aMsg);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1020, lBundle);
	}
	
	/**
	 * Usage history list under "list", code 1022.
	 */
	public void onLoadUserCou(String aTaskFlag, int aResult, ArrayList<UsageHistoryCouponItem> aHistoryList)
	{
		LogControl.d(TAG, "onLoadUserCou()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putSerializable("list", aHistoryList);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1022, lBundle);
	}
	
	/**
	 * Recommend top list under "list", code 1023.
	 */
	public void onGetRecommendTopList(String aTaskFlag, int aResult, ArrayList<RecommendTopItem> aRecommendTopList)
	{
		LogControl.d(TAG, "onGetRecommendTopList()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode",aResult);
		lBundle.putSerializable("list", aRecommendTopList);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1023, lBundle);
	}
	
	/**
	 * The template result is text under "msg", code 1024.
	 */
	public void onGetRecommendTopTemplate(String aTaskFlag, int aResult, String aMsg)
	{
		LogControl.d(TAG, "onGetRecommendTopTemplate()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode",aResult);
		lBundle.putString("msg", aMsg);

		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1024, lBundle);
	}
	
	/**
	 * User coupon list under "list", code 1025.
	 */
	public void onGetUserCouponList(String aTaskFlag, int aResult, ArrayList<UserCouponItem> aUserCouponList)
	{
		LogControl.d(TAG, "onGetUserCouponList()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode",aResult);
		lBundle.putSerializable("list", aUserCouponList);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1025, lBundle);
	}
	
	/**
	 * Carries a message and a long together: aState is stored under "invitecode", and the bundle
	 * is sent with code 1026.
	 */
	public void onGetInviteCode(String aTaskFlag, int aResult,long aState, String aMsg)
	{
		LogControl.d(TAG, "onGetRecommendTopTemplate()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode",aResult);
		lBundle.putString("msg", aMsg);
		// Stored with putLong, so a reader needs getLong on this key.
		lBundle.putLong("invitecode", aState);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1026, lBundle);
	}
	
	/**
	 * User merchant list under "list", code 1027.
	 */
	public void onGetUserMerchantList(String aTaskFlag, int aResult, ArrayList<MerchantItem> aUserMerchantList)
	{
		LogControl.d(TAG, "onGetUserMerchantList()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode",aResult);
		lBundle.putSerializable("list", aUserMerchantList);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1027, lBundle);
	}
	
	/**
	 * Update check: aItem is typed Object but has to be a VersionItem or null.
	 */
	public void onUpdateApp(String aTaskFlag, int aResult, Object aItem)
	{
		LogControl.d(TAG, "onUpdateApp()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		// The cast throws ClassCastException for any other non-null object before anything is
		// sent. For example, passing a String means no 1028 broadcast goes out.
		lBundle.putSerializable("item", (VersionItem) aItem);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1028, lBundle);
	}
	
	/**
	 * Terminal list under "list", code 1029.
	 */
	public void onGetTerminalList(String aTaskFlag, int aResult, ArrayList<TerminalItem> aTerminalList)
	{
		LogControl.d(TAG, "onGetTerminalList()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode",aResult);
		lBundle.putSerializable("list", aTerminalList);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1029, lBundle);
	}
	
    /**
     * User message list under "list", code 1030.
     */
    public void onGetUserMessageList(String aTaskFlag, int aResult, ArrayList<UserCenterMessageItem> aUserMessageList)
    {
    	LogControl.d(TAG, "onGetUserMessageList()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode",aResult);
		lBundle.putSerializable("list", aUserMessageList);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1030, lBundle);
    }
    
    /**
     * Name change result, message layout, code 1031.
     */
    public void onGetUserChangeName(String aTaskFlag, int aResult, String aMsg){
    	
    	LogControl.d(TAG, "onGetUserChangeName()");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode",aResult);
		lBundle.putString("msg", aMsg);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1031, lBundle);
    	
    }
    
    /**
     * This callback takes no task flag, so its bundle has no "taskFlag" key; sent with code 1032.
     */
    public void onGetAllAccount(int retCode, ArrayList<Account> accounts){
    	
    	LogControl.d(TAG, "onGetAllAccount()");
		Bundle lBundle = new Bundle();
		// retCode is boxed to Integer and stored via putSerializable, under the same "returnCode"
		// key that other callbacks fill with putInt.
		lBundle.putSerializable("returnCode",retCode);
		lBundle.putSerializable("list", accounts);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1032, lBundle);
    }
    
    /**
     * No task flag; the message goes under "msg" and returnCode is boxed, code 1033.
     */
    public void onSetMainAccount(int retCode, String msg){
    	
    	LogControl.d(TAG, "onSetAllAccount()");
		Bundle lBundle = new Bundle();
		lBundle.putSerializable("returnCode",retCode);
		lBundle.putString("msg", msg);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1033, lBundle);
    }
    
    /**
     * No task flag; the UserItem goes under "item", code 1035.
     */
    public void onGetUserInfo(int retCode, UserItem userInfo){
    	
    	LogControl.d(TAG, "onGetUserInfo()");
		Bundle lBundle = new Bundle();
		lBundle.putSerializable("returnCode",retCode);
		lBundle.putSerializable("item", userInfo);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1035, lBundle);
    }
    
    /**
     * No task flag; message layout with boxed returnCode, code 1036.
     */
    public void onSetUserInfo(int retCode, String msg){
    	
    	LogControl.d(TAG, "onSetUserInfo()");
		Bundle lBundle = new Bundle();
		lBundle.putSerializable("returnCode",retCode);
		lBundle.putString("msg", msg);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1036, lBundle);
    }
    
    /**
     * Head image upload: message layout with no task flag, code 1037.
     */
    public void onHeadImageUpload(int retCode, String msg){
    	
    	LogControl.d(TAG, "onHeadImageUpload()");
		Bundle lBundle = new Bundle();
		lBundle.putSerializable("returnCode",retCode);
		lBundle.putString("msg", msg);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1037, lBundle);
    }
    
    /**
     * Head image download: message layout with no task flag, code 1038.
     */
    public void onHeadImageDownload(int retCode, String msg){
    	
    	LogControl.d(TAG, "onHeadImageDownload()");
		Bundle lBundle = new Bundle();
		lBundle.putSerializable("returnCode",retCode);
		lBundle.putString("msg", msg);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1038, lBundle);
    }
    
    /**
     * Recommend tag list under "list", code 1039.
     */
    public void onGetRecommendTags(String aTaskFlag, int aResult, ArrayList<RecommendTagItem> aList)
    {
    	LogControl.d(TAG, "onGetRecommendTags()");
    	Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putSerializable("list", aList);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1039, lBundle);
		
    }
    
	/**
	 * Exchange list under "list", code 1041.
	 */
	public void onGetExchangeList(String aTaskFlag, int aResult, ArrayList<ExchangeItem> aList)
    {
    	LogControl.d(TAG, "onGetExchangeList()");
    	Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putSerializable("list", aList);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1041, lBundle);
		
    }
    
    /**
     * Win list under "list", code 1042.
     */
    public void onGetWinList(String aTaskFlag, int aResult, ArrayList<WinItem> aList)
    {
    	LogControl.d(TAG, "onGetWinList()");
    	Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putSerializable("list", aList);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1042, lBundle);
		
    }
    
    /**
     * The score arrives as a String and is stored under "msg" like a message; code 1043.
     */
    public void onGetUserScore(String aTaskFlag, int aResult, String aScore)
    {
    	LogControl.d(TAG, "onGetUserScore");
    	Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode", aResult);
		lBundle.putString("msg", aScore);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1043, lBundle);
    }
    
    /**
     * The bundle holds only "returnCode", with no task flag or payload; code 1044.
     */
    public void onUserLoginScore(int aResult)
    {
    	LogControl.d(TAG, "onUserLoginScore");
    	Bundle lBundle = new Bundle();
		lBundle.putInt("returnCode", aResult);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1044, lBundle);
    }
    
    /**
     * Same bare layout, holding only the result code; code 1046.
     */
    public void onGetAreaIDInfo(int aResult)
    {
    	LogControl.d(TAG, "onGetAreaIDInfo");
    	Bundle lBundle = new Bundle();
		lBundle.putInt("returnCode", aResult);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1046, lBundle);
    }
    
    /**
     * Quickmark item under "item" with code 1045, which is lower than the 1046 of the method
     * defined before it.
     */
    public void onGetQuickmarkUrl(String aTaskFlag, int aResult, CouponQuickmark item)
    {
    	LogControl.d(TAG, "onGetQuickmarkUrl");
		Bundle lBundle = new Bundle();
		lBundle.putString("taskFlag", aTaskFlag);
		lBundle.putInt("returnCode",aResult);
		lBundle.putSerializable("item", item);
		LogControl.i(TAG, "Data = ", lBundle);
		ApplicationTalvoRa.getInstance().sendBroadcastTalvoRa(1045, lBundle);
    }
}
