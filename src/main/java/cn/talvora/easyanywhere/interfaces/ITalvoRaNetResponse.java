package cn.talvora.easyanywhere.interfaces;

import cn.talvora.easyanywhere.model.CouponDetail;
import cn.talvora.easyanywhere.model.CouponItem;
import cn.talvora.easyanywhere.model.MerchantDetail;
import cn.talvora.easyanywhere.model.MerchantItem;
import cn.talvora.easyanywhere.model.RecommendItem;
import cn.talvora.easyanywhere.model.RecommendTopItem;
import cn.talvora.easyanywhere.model.TerminalItem;
import cn.talvora.easyanywhere.model.UserCenterMessageItem;
import cn.talvora.easyanywhere.model.UserCouponItem;
import cn.talvora.easyanywhere.model.UserHistoryCouponItem;
import cn.talvora.easyanywhere.model.UserItem;

import java.util.ArrayList;

/**
 * 业务接口
 */
@SuppressWarnings("ALL")
public interface ITalvoRaNetResponse {


    // 用户登陆的处理方法
    public abstract void onLogin(String aTaskFlag, int aReturnCode, UserItem aUserItem);

    // 用户注册的处理方法
    public abstract void onRegister(String aTaskFlag, int aReturnCode, String aString);

    // 忘记密码的处理方法
    public abstract void onForgotPassword(String aTaskFlag, int aReturnCode, String aString);

    // 更改用户密码的处理方法
    public abstract void onChangedPassword(String aTaskFlag, int aReturnCode, String aString);

    // 用户更改昵称的处理方法
    public abstract void onGetUserChangeName(String aTaskFlag, int aReturnCode, String aResult);

    // 获取商家列表方法的处理
    public abstract void onGetMerchantList(String aTaskFlag, int aReturnCode, ArrayList<MerchantItem> aList);

    // 获取商户详情的处理方法
    public abstract void onGetMerchantDetail(String aTaskFlag, int aReturnCode, MerchantDetail aDetail);

    // 受够卷列表的处理方法
    public abstract void onGetCouponList(String aTaskFlag, int aReturnCode, ArrayList<CouponItem> aList);

    // 受够卷详情的处理方法
    public abstract void onGetCouponDetail(String aTaskFlag, int aReturnCode, CouponDetail aDetail);

    // 受够卷想对应的列表的处理方法
    public abstract void onGetMerchantListByCouponId(String aTaskFlag, int aReturnCode, ArrayList<MerchantItem> aList);

    // 获取POS机列表的方法的处理方法
    public abstract void onGetTerminalList(String aTaskFlag, int aReturnCode, ArrayList<TerminalItem> aList);

    // 获取我的消息列表的方法的处理方法
    public abstract void onGetUserMessageList(String aTaskFlag, int aReturnCode, ArrayList<UserCenterMessageItem> aList);

    // 获取推荐商户列表的方法的处理方法
    public abstract void onGetRecommendList(String aTaskFlag, int aReturnCode, ArrayList<RecommendItem> aList);

    // 提交意见反馈的方法的处理
    public abstract void onFeedBack(String aTaskFlag, int aReturnCode, String aString);

    //用户收藏/取消收藏的方法的处理方法
    public abstract void onFavoriteBack(String aTaskFlag, int aReturnCode, String aString);

    // 获取用户领取与使用过的优惠卷列表
    public abstract void onGetUserCouponList(String aTaskFlag, int aReturnCode, ArrayList<UserCouponItem> aList);

    // 获取推荐商户列表中的banner条的列表
    public abstract void onGetRecommendTopList(String aTaskFlag, int aReturnCode, ArrayList<RecommendTopItem> aList);

    // 获取邀请码的方法的处理
    public abstract void onGetInviteCode(String aTaskFlag, int aReturnCode, long aState, String aString);

    // 检测app是否更新的方法
    public abstract void onUpdateApp(String aTaskFlag, int aReturnCode, Object aObject);

    // 用户登陆的二维码扫码校验
    public abstract void onQrCodeLoginVerify(String aTaskFlag, int aReturnCode, String aString);

    // 二维码扫码校验
    public abstract void onQrCodeVerify(String aTaskFlag, int aReturnCode, String aString);

    //用户登陆后，获取用户的历史优惠卷列表
    public abstract void onLoadUserCou(String aTaskFlag, int aReturnCode, ArrayList<UserHistoryCouponItem> aList);

    //获取需要下载APP的url的方法的处理方法
    public abstract void onGetDownloadSncode(String aTaskFlag, int aReturnCode, Object aObject);

    /**
     * 获取个人优惠劵的商户id和商户名
     *
     * @param aTaskFlag 任务码
     * @param aReturnCode  错误码
     * @param aList  每个列表项
     */
    public abstract void onGetUserMerchantList(String aTaskFlag,int aReturnCode, ArrayList<MerchantItem> aList);

    /**
     * 获取推荐模块的模板url
     * @param aTaskFlag   任务码
     * @param aReturnCode  错误码
     * @param aStr     模板url地址
     */
    public abstract void onGetRecommendTopTemplate(String aTaskFlag, int aReturnCode, String aStr);

    /**
     * 报名页面的字符串
     * @param aTaskFlag  任务码
     * @param aReturnCode    错误码
     * @param aStr    网页字符串路径
     */
    public abstract void onWapPay(String aTaskFlag,int aReturnCode,String aStr);
}
