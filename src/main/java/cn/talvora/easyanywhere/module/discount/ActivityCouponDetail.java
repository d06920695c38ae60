/*
 * Shows the detail page of one coupon and lets a logged-in user obtain, refresh and display its
 * redemption code. getBundleData picks the coupon id from the launch extras. Each onResume then
 * reads the detail from the local table, or requests it from NetManager when no row exists, and
 * renders it into mHead. mHead is the only row of a pull-to-refresh list, so pulling the list
 * fetches a code or refreshes it. Every network request stamps the static mTaskFlag with the
 * current time, and handleMessage acts only on replies that carry that same flag, dispatching on
 * the message code. Code, favorite and detail results are written back to local tables, so the
 * next resume shows them without a network call.
 */
package cn.talvora.easyanywhere.module.discount;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.AppHelper;
import cn.talvora.easyanywhere.common.utils.DateUtil;
import cn.talvora.easyanywhere.common.utils.DensityTool;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.SDTool;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.common.view.DialogEx;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshBase;
import cn.talvora.easyanywhere.common.view.pull_refresh_views.PullToRefreshListView;
import cn.talvora.easyanywhere.db.DBCouponDetail;
import cn.talvora.easyanywhere.db.DBCouponList;
import cn.talvora.easyanywhere.db.DBUseHistoryCoupon;
import cn.talvora.easyanywhere.db.DBUserCoupon;
import cn.talvora.easyanywhere.interfaces.INetManagerDownload;
import cn.talvora.easyanywhere.listeners.PullToRefreshUseConfig;
import cn.talvora.easyanywhere.model.CouponBase;
import cn.talvora.easyanywhere.model.CouponDetail;
import cn.talvora.easyanywhere.model.CouponQuickmark;
import cn.talvora.easyanywhere.model.MerchantBase;
import cn.talvora.easyanywhere.model.SingleMapItem;
import cn.talvora.easyanywhere.model.SnCodeItem;
import cn.talvora.easyanywhere.model.UsageHistoryCouponItem;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.module.ActivityMain;
import cn.talvora.easyanywhere.module.UmengShare;
import cn.talvora.easyanywhere.module.more.ActivityMoreTerminals;
import cn.talvora.easyanywhere.module.more.ActivityReportErrorMap;
import cn.talvora.easyanywhere.module.usercenter.ActivityUserCenterLogin;
import cn.talvora.easyanywhere.module.usercenter.ActivityUsercenterUpgrade;
import cn.talvora.easyanywhere.service.NetManager;
import cn.talvora.easyanywhere.service.UmengStatTool;

import java.util.ArrayList;

/**
 * Holds UI references, launch state and the current coupon detail. The detail is read from a local
 * table or the network, and handleMessage mutates it as replies arrive.
 */
public class ActivityCouponDetail extends ActivityBase {
    private UmengShare share;
    private static String TAG = "ActivityCouponDetail";

    /**
     * Index of the selected coupon in mDataForCouponBase; -1 means no coupon matched, and
     * getBundleData then reports failure.
     */
    private int mDefaultIndex = -1;
    private PullToRefreshListView mPullToRefreshMsgListView;
    /**
     * Timestamp string of the newest request. Because it is static, every instance of this
     * activity shares it, and handleMessage and downloadQuickMark drop any reply whose flag
     * differs from it.
     */
    private static String mTaskFlag = "";
    private ListView mListView;

    /**
     * Candidate coupons built by getBundleData; it is only used to decide whether a coupon was
     * found.
     */
    private ArrayList<CouponBase> mDataForCouponBase;
    /**
     * Current coupon detail. It starts as an empty object from initData, is replaced by a table
     * read in loadCouponDetail, and is replaced again by a network reply with code 1005.
     */
    private CouponDetail mDataCouponDetail;
    /**
     * Merchant from the extras. It supplies the company name for the share text and the company id
     * for saved history rows and use-info requests. When the extras carry no merchant it stays the
     * empty object from initData.
     */
    private MerchantBase mBundleMerchant;
    private long couponId;
    private long topicId;

    /**
     * Values of the item_type extra; any other value matches no case in getBundleData, so the
     * screen closes.
     */
    private final static int COME_TYPE_COLLECT = 1;
    private final static int COME_TYPE_MERCHANT_DETAIL = 2;
    private final static int COME_TYPE_RECOMMEND = 3;
    private final static int COME_TYPE_WEIXIN = 4;

    private int comeType;
    /**
     * Sent as 1 or 0 with favorite and unfavorite requests; it is set only by the merchant-detail
     * launch path.
     */
    private boolean isInScan = false;
    private boolean isLogin = false;
    /**
     * Phone number of the logged-in user, set only in onResume. It keys the history lookups and
     * appears in the code block.
     */
    private String userId;

    private TextView couponTitle, couponInfo, couponCollect, useRule, couponUseCode, couponUsePhone, couponUseDate, couponOriginalprice, couponSaleprice;
    private  TextView couponUseRefresh,couponUseTextView;
    private TextView useWay, useTip, useDetail, useTitle,useDetailNew,useWayNew,useTipNew;
    private LinearLayout useLayout;
    private ImageView couponLogo, couponVip,quickmark;
    private Button couponSubbranch;

    private DBCouponList mDBCouponList;
    private DBCouponDetail mDBCouponDetail;
    private DBUseHistoryCoupon mDBMyUseHistoryCoupon;

    private UsageHistoryCouponItem mDataUserHistoryCoupon;

    /**
     * Header layout inflated on its own. It is attached only when the list adapter returns it, so
     * the findViewById override also searches it.
     */
    private View mHead;

    /**
     * Message code that ends a pull-to-refresh without a request; it differs from the reply codes
     * 1005, 1011, 1019 and 1045 handled in handleMessage.
     */
    private static final int CANCEL_REFRESH = 444;

    // sncode
    private final int SNCODE_FLAG_GET = 1;
    /**
     * Passed to refreshSnCode and to the code download: 1 obtains a first code, 2 replaces an
     * existing one.
     */
    private final int SNCODE_FLAG_REFRESH = 2;
    /**
     * Last flag given to refreshSnCode. It stays 0 until one is sent, and in that case
     * doGetSnCodeSuccess shows no toast and stores nothing.
     */
    private int intCouponSncodeState = 0;

    /**
     * Time the share popup was last dismissed. The header touch listener compares against it so
     * the tap that closes the popup does not reopen it.
     */
    private Long mPopupDismissTime = 0l;
    private View mPopupView;
    private PopupWindow mPopup;
    /**
     * Target display width of the coupon image: screen width minus 50dp, set in initData.
     */
    private int width;
    /**
     * Last downloaded coupon image, recycled in onDestroy.
     */
    private Bitmap mCouponLogoBitmap;

    /**
     * Read only from recommend launches. When set, code fetching and refreshing are blocked, and
     * onResume shows the code passed in snCode and snExpired instead.
     */
    private boolean notRefresh=false;
    private String snCode="";
    private String snExpired = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData must run before getBundleData, because getBundleData appends to the list and
        // reads the tables that initData creates. mHead must exist before the view lookups, since
        // findViewById falls back to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_coupon_detail);
        mHead = getLayoutInflater().inflate(R.layout.act_coupon_detail_head, null);
        initData();
        if (!getBundleData()) {
            // finish only schedules the close, so the view setup below still runs when no coupon
            // is found.
            finish();
        }
        initHeaderView();
        initOtherView();
        initListView();
    }

    // 初始化数据
    private void initData() {
        mBundleMerchant = new MerchantBase();
        mDataForCouponBase = new ArrayList<CouponBase>();
        mDataUserHistoryCoupon = new UsageHistoryCouponItem();
        mDataCouponDetail = new CouponDetail();

        mDBCouponList = new DBCouponList(this);
        mDBCouponDetail = new DBCouponDetail(this);
        mDBMyUseHistoryCoupon = new DBUseHistoryCoupon(this);
        // Example: on a 1080px-wide screen at density 3, 50dp is 150px, so width is 930px.
        width= DensityTool.getScreenWidth(ActivityCouponDetail.this)-AppHelper.dipTopx(ActivityCouponDetail.this,50);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the usage layout against the detail held from the previous load; on the first
        // resume that is the empty detail from initData.
        controlShowLocal();
        // Either renders the cached detail at once, or starts the detail request whose reply
        // arrives as code 1005.
        loadCouponDetail();
        isLogin = ApplicationTalvoRa.getInstance().getLoginUserId() > 0;
        if (isLogin) {
            userId = ApplicationTalvoRa.getInstance().getUserPhoneNum();
            // A stored history row means this user already holds a code for this coupon; the
            // lookup may return null.
            mDataUserHistoryCoupon = mDBMyUseHistoryCoupon.getOne(couponId,userId);
            LogControl.i(TAG, "mDataUserHistoryCoupon = " + mDataUserHistoryCoupon);
            if (mDataUserHistoryCoupon != null && mDataUserHistoryCoupon.getCouponId() > 0) {
                showUseInfo(mDataUserHistoryCoupon.getSnCode(), mDataUserHistoryCoupon.getSnExpire());
                LogControl.i(TAG, mTaskFlag + "优惠卷下拉过");
                // Reuses the current mTaskFlag, so the URL reply (code 1045) is accepted only if
                // no newer request replaced the flag first.
                NetManager.doGetQuickmarkUrl(mTaskFlag, mDataUserHistoryCoupon.getSnCode());
            }
            else if(notRefresh){
                // Recommend launches with notRefresh show the code and expiry that came in the
                // extras, without any lookup.
                showUseInfo(snCode, snExpired);
            }
            else {
                // No code yet: shows the use button and hides the code block. The pull-to-refresh
                // handler checks this visibility to choose between getting and refreshing a code.
                couponUseTextView.setVisibility(View.VISIBLE);
                useLayout.setVisibility(View.GONE);

            }
            if(mDataCouponDetail!=null){
                refresh(mDataCouponDetail.isTypeForPrint());
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bitmap was handed over by the download callback; recycling it here releases its
        // pixels once the screen is gone.
        if (mCouponLogoBitmap != null && !mCouponLogoBitmap.isRecycled()) {
            mCouponLogoBitmap.recycle();
        }
    }

    private void loadCouponDetail() {
        LogControl.i(TAG, "couponId = " + couponId);
        mDataCouponDetail = mDBCouponDetail.getOne(couponId);
        LogControl.i(TAG, "mDataCouponDetail = " + mDataCouponDetail);
        // A table row with a positive id counts as cached. Anything else triggers a network fetch,
        // with a new task flag and a loading dialog that the 1005 reply dismisses.
        if (mDataCouponDetail != null && mDataCouponDetail.getCouponId() > 0) {
            refreshView();
        } else {
            mTaskFlag = String.valueOf(System.currentTimeMillis());
            showLoadingDialog("请稍等...");
            NetManager.doGetCouponDetail(mTaskFlag, couponId);
        }

    }


    /**
     * This method is to read the coupon data passed in the intent extras
     * 
     * @return true if a coupon to show was found
     */
    private boolean getBundleData() {
        // Returns true only when a coupon id was resolved and the candidate list is non-empty. It
        // sets couponId, comeType, mBundleMerchant, topicId and the notRefresh fields as side
        // effects.
        boolean ret = false;
        Bundle oBundle = getIntent().getExtras();
        if (oBundle == null) {
            showToast("该优惠券已过期或不存在.");
            ret = false;
        } else {
            // Defaults to 0, which matches no case. The list then stays empty and the method
            // returns false.
            comeType = oBundle.getInt("cn.talvora.easyanywhere.model_item_type", 0);
            switch (comeType) {
            case COME_TYPE_COLLECT:
                // From the collect list the coupon comes in as a serialized CouponBase; an item
                // that is missing or has a non-positive id leaves mDefaultIndex at -1.
                CouponBase item = (CouponBase) oBundle.getSerializable("COUPON_BASE");
                mBundleMerchant = (MerchantBase) oBundle.getSerializable("cn.talvora.easyanywhere.model_item_data");
                if (item != null && item.getCouponId() > 0) {
                    mDataForCouponBase.add(item);
                    mDefaultIndex = 0;
                    this.couponId = item.getCouponId();
                }
                break;
           case COME_TYPE_MERCHANT_DETAIL:
                // Replaces the list with every row of the local coupon list table, then searches
                // it for the id in the extras. With no match, couponId stays 0 and the method
                // fails.
                mDataForCouponBase = mDBCouponList.getRowWithBase();
                // 是否扫描进来
                isInScan = oBundle.getBoolean("cn.talvora.easyanywhere.model_item_extend", false);
                long couponId = oBundle.getLong("cn.talvora.easyanywhere.model_item_id", 0);
                mBundleMerchant = (MerchantBase) oBundle.getSerializable("cn.talvora.easyanywhere.model_item_data");
                if (mDataForCouponBase.size() > 0 && couponId > 0) {
                    for (int i = 0, len = mDataForCouponBase.size(); i < len; i++) {
                        if (couponId == mDataForCouponBase.get(i).getCouponId()) {
                            mDefaultIndex = i;
                            this.couponId = mDataForCouponBase.get(mDefaultIndex).getCouponId();
                            break;
                        }
                    }
                }
                break;
           case COME_TYPE_RECOMMEND:
                // The id is taken straight from the extras, and a CouponBase holding only that id
                // is appended so the list is non-empty even when the table has no rows.
                mDataForCouponBase = mDBCouponList.getRowWithBase();
                this.couponId = oBundle.getLong("cn.talvora.easyanywhere.model_item_id");
                topicId=oBundle.getLong("cn.talvora.easyanywhere.topic_id");
            // Only this launch type reads notRefresh and the preset code fields. getString returns
            // null when a key is absent.
            notRefresh=oBundle.getBoolean("notRefresh");
                snCode=oBundle.getString("snCode");
                snExpired=oBundle.getString("snExpired");
                if (this.couponId > 0) {
                    CouponBase iBase = new CouponBase();
                    iBase.setCouponId(this.couponId);
                    mDataForCouponBase.add(iBase);
                    mDefaultIndex = 0;
                }
                break;
            case COME_TYPE_WEIXIN:
                // Same as the recommend path, but without the preset code fields, so notRefresh
                // keeps its default of false.
                mDataForCouponBase = mDBCouponList.getRowWithBase();
                this.couponId = oBundle.getLong("cn.talvora.easyanywhere.model_item_id");
                topicId=oBundle.getLong("cn.talvora.easyanywhere.topic_id");
                if (this.couponId > 0) {
                    CouponBase iBase = new CouponBase();
                    iBase.setCouponId(this.couponId);
                    mDataForCouponBase.add(iBase);
                    mDefaultIndex = 0;
                }
                break;
            }
            // Covers every failure path: a null item, an unmatched id, a non-positive id, or an
            // unknown comeType.
            if (mDataForCouponBase.size() < 1 || mDefaultIndex < 0) {
                showToast("该优惠券已过期或不存在.");
                ret = false;
            } else {
                // 获取数据成功
                ret = true;
            }
        }
        return ret;
    }

    /**
     * This method is to init HeaderView
     */
    private void initHeaderView() {
        ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
        btnBack.setImageResource(R.drawable.sys_header_back_btn);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
        tmpTextView.setVisibility(View.VISIBLE);
        tmpTextView.setText("优惠劵详情");

        ImageButton rightBtn = (ImageButton) findViewById(R.id.sys_header_right_btn);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setImageResource(R.drawable.sys_header_more_btn);
        // A popup opens only on ACTION_UP, and only when the press began more than 100ms after the
        // last dismiss. This stops the touch that closed the popup from reopening it.
        rightBtn.setOnTouchListener(new OnTouchListener() {
            private Long time = 0l;
            private Long timeSpace = 0l;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    time = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // timeSpace is updated after this check, so on UP it holds the time from the
                    // press to the event before UP. Example: down at 1000, move at 1100 (timeSpace
                    // 100), up at 1200; 100 < 250, so the popup shows.
                    if (time - mPopupDismissTime > 100 && timeSpace < 250) {
                        initPopupWindow();
                        mPopup.showAsDropDown(v);
                    }
                }
                timeSpace = System.currentTimeMillis() - time;
                // Returning false lets the button keep its normal touch handling.
                return false;
            }
        });
    }

    /**
     * 初始化shader分享内容弹窗<BR>
     * 
     */
    public void initPopupWindow() {
        // A fresh popup is built on each open, so the collect label always reflects the current
        // favorite state.
        mPopupView = LayoutInflater.from(getApplication()).inflate(R.layout.act_popup_view, null);
        mPopup = new PopupWindow(mPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        mPopup.setOutsideTouchable(true);
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Recorded for the header touch listener's 100ms guard.
                mPopupDismissTime = System.currentTimeMillis();
            }
        });
        mPopupView.findViewById(R.id.popup_up).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPopup.dismiss();
                startActivity(new Intent(ActivityCouponDetail.this, ActivityMoreTerminals.class));
            }
        });

        TextView collectPopupTextView = (TextView) mPopupView.findViewById(R.id.popup_middle);
        // The label toggles with the favorite state; initFavorite sends the matching request.
        if (mDataCouponDetail.isFavorite()) {
            collectPopupTextView.setText("取消收藏");
        } else {
            collectPopupTextView.setText("收藏");
        }
        mPopupView.findViewById(R.id.popup_middle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPopup.dismiss();
                initFavorite();
            }
        });
        mPopupView.findViewById(R.id.popup_bottom).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPopup.dismiss();
                if (share == null)
                    share = new UmengShare(ActivityCouponDetail.this);
                // Fills the placeholders {CompanyName} and {CouponName} in the string resource
                // with the merchant and coupon names.
                String shareStatus = getString(R.string.act_prompt_merchant_coupon_share_msg).replace(
                        "{CompanyName}", mBundleMerchant.getCompanyName()).replace("{CouponName}",
                        mDataCouponDetail.getCouponName());
                share.setShareContent(shareStatus);
                share.run();
            }
        });
        mPopupView.findViewById(R.id.report_error).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPopup.dismiss();
                showReportErrDialog();
            }
        });
    }

    /**
     * Four report choices each start a report screen with the coupon id passed as a string, then
     * close the dialog; cancel only closes it.
     */
    private void showReportErrDialog() {

        View view = getLayoutInflater().inflate(R.layout.dia_merchant_detail_report_error, null);
        final Dialog dialog = new DialogEx(mContext);
        dialog.setContentView(view);
        dialog.show();
        // get views
        view.findViewById(R.id.info_error).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports wrong coupon information.
                Intent intent = new Intent(ActivityCouponDetail.this,
                        ActivityMerchantDetailReportError.class);
                intent.putExtra("couponId", String.valueOf(mDataCouponDetail.getCouponId()));
                startActivity(intent);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.map_error).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 当前位置为添加的位置
                SingleMapItem itemData = new SingleMapItem();
                // The map report starts from the device's current location, read from the
                // application object.
                itemData.setTitle("地图");
                itemData.setLongitude(ApplicationTalvoRa.getInstance().getLongitude());
                itemData.setLatitude(ApplicationTalvoRa.getInstance().getLatitude());
                Bundle oBundle = new Bundle();
                oBundle.putSerializable("cn.talvora.easyanywhere.model_item_data", itemData);
                oBundle.putSerializable("couponId", String.valueOf(mDataCouponDetail.getCouponId()));
                startActivity(ActivityReportErrorMap.class, oBundle, false);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.not_excute).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 优惠不存在
                Intent intent = new Intent(ActivityCouponDetail.this, ActivityReportError.class);
                // The two ActivityReportError choices differ only in the errType extra.
                intent.putExtra("errType", ActivityReportError.ERROR_NOT_EXCUTE);
                intent.putExtra("couponId", String.valueOf(mDataCouponDetail.getCouponId()));
                startActivity(intent);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.other).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityCouponDetail.this, ActivityReportError.class);
                intent.putExtra("errType", ActivityReportError.ERROR_OTHER);
                intent.putExtra("couponId", String.valueOf(mDataCouponDetail.getCouponId()));
                startActivity(intent);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * 考虑到Head设置后不能直接findViewById
     */
    @Override
    public View findViewById(int id) {
        // The header rows live in mHead, which is not part of the content view until the list
        // shows it, so lookups that fail on the activity are retried there. This applies to every
        // lookup in this class, the header bar included.
        View ret = super.findViewById(id);
        if (ret == null)
            ret = mHead.findViewById(id);
        return ret;
    }

    /**
     * This method is to init otherView except header
     */
    private void initOtherView() {
        couponLogo = (ImageView) findViewById(R.id.act_coupon_logo);
        couponVip = (ImageView) findViewById(R.id.act_coupon_vip);
        couponTitle = (TextView) findViewById(R.id.act_coupon_title);
        couponInfo = (TextView) findViewById(R.id.act_coupon_info);
        couponCollect = (TextView) findViewById(R.id.act_coupon_collect);
        useRule = (TextView) findViewById(R.id.use_rule);
        useLayout = (LinearLayout) findViewById(R.id.act_coupon_use_layout);
        couponUseCode = (TextView) findViewById(R.id.act_coupon_use_code);
        couponUsePhone = (TextView) findViewById(R.id.act_coupon_use_phone);
        couponUseDate = (TextView) findViewById(R.id.act_coupon_use_date);
        couponUseRefresh = (TextView) findViewById(R.id.coupon_refresh_iv);
        // Refreshing replaces an existing code; coupons launched with notRefresh only get a toast.
        couponUseRefresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notRefresh) {
                    showToast("这张券不能刷新优惠码哦");
                }
                else {
                    refreshSnCode(SNCODE_FLAG_REFRESH);
                }


            }
        });

        couponUseTextView = (TextView) findViewById(R.id.coupon_use_tv);
        // Shown only while the user holds no code. It goes through use(), which checks login and
        // VIP before fetching.
        couponUseTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (notRefresh) {
                    showToast("这张券不能刷新优惠码哦");
                }
                else {
                    use();
                }

            }
        });
        couponSubbranch = (Button) findViewById(R.id.act_coupon_subbranch);
        couponSubbranch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends 0 when no detail is held; the branch list screen receives the id under the
                // key couponId.
                long couponId = 0;
                if (mDataCouponDetail != null) {
                    couponId = mDataCouponDetail.getCouponId();
                }
                Bundle bundle = new Bundle();
                bundle.putLong("couponId", couponId);
                startActivity(ActivityMerchantCouponSub.class, bundle, false);
                UmengStatTool.getInstance(ActivityCouponDetail.this).doSubMerchant();
            }
        });
        useWay = (TextView) findViewById(R.id.use_way);
        useTip = (TextView) findViewById(R.id.use_tip);
        useDetail = (TextView) findViewById(R.id.use_rule_detail);
        // The rule dialog is reachable from both the before-use and after-use description rows.
        useDetail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRuleDialog();
            }
        });

        /*
        收到用户优惠卡后的用法描述
         */
        useWayNew = (TextView) findViewById(R.id.use_way_2);
        useTipNew = (TextView) findViewById(R.id.use_tip_2);
        useDetailNew = (TextView) findViewById(R.id.use_rule_detail_2);
        useTitle = (TextView) findViewById(R.id.act_coupon_use_title);
        useDetailNew.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRuleDialog();
            }
        });
        // Filled by downloadQuickMark and cleared in showUseInfo until a new image arrives.
        quickmark = (ImageView) findViewById(R.id.act_coupon_quickmark);
        


        couponOriginalprice = (TextView) findViewById(R.id.act_coupon_originalprice);
        couponSaleprice = (TextView) findViewById(R.id.act_coupon_saleprice);
    }

    private void initListView() {
        mPullToRefreshMsgListView = (PullToRefreshListView) findViewById(R.id.list_view);
        // The config must be set before init, and the listener is attached afterwards.
        mPullToRefreshMsgListView.setPullToRefreshConfig(PullToRefreshUseConfig.getInstance());
        mPullToRefreshMsgListView.init();
        mPullToRefreshMsgListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Even a blocked refresh must end the pull animation, which happens when the
                // CANCEL_REFRESH message reaches handleMessage.
                if(notRefresh){
                 mHandler.sendEmptyMessage(CANCEL_REFRESH);
                }
                else {
                    // A visible use button means no code is held yet. Pulling then obtains a first
                    // code; otherwise it replaces the current one.
                    if (couponUseTextView.getVisibility() != View.GONE) {
                        use();
                    }
                    else {
                        refreshSnCode(SNCODE_FLAG_REFRESH);
                    }

                }
            }
        });
        mListView = mPullToRefreshMsgListView.getRefreshableView();
        configListView(mListView);
        mListView.setDivider(new ColorDrawable(0));
        mListView.setHeaderDividersEnabled(false);
        // A single-row adapter whose only view is mHead. This makes the whole coupon page one list
        // item that can be pulled to refresh.
        mListView.setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return mHead;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return 1;
            }
        });
    }

    /**
     * 配置ListView, 通用方法
     * 
     * @param aListView
     */
    private void configListView(ListView aListView) {
        aListView.setScrollingCacheEnabled(false);
        aListView.setSelector(R.drawable.color_transparent);
        aListView.setFadingEdgeLength(0);
        aListView.setScrollBarStyle(200);
        aListView.setBackgroundColor(Color.TRANSPARENT);
        aListView.setFastScrollEnabled(true);
    }

    // 刷新优惠码
    private void refreshSnCode(int flag) {
        // Both cases stamp a new task flag, show a loading dialog and request a code; the reply
        // arrives as code 1019. They differ only in the flag sent.
        switch (flag) {
        case SNCODE_FLAG_GET:
            mTaskFlag = String.valueOf(System.currentTimeMillis());
            showLoadingDialog("请稍等...");

            // When the application data marks the session as recommended, the use is also recorded
            // with the topic id, under the same task flag.
            if (ApplicationTalvoRa.getInstance().getData().isRecommend()) {
                NetManager.doSaveCouponUseInfo(mTaskFlag, mDataCouponDetail.getCouponId(),
                        mBundleMerchant.getCompanyId(), topicId, 1);
            }
            NetManager.doGetDownloadSncode(mTaskFlag, mDataCouponDetail.getCouponId(), SNCODE_FLAG_GET);
            break;
        case SNCODE_FLAG_REFRESH:
            mTaskFlag = String.valueOf(System.currentTimeMillis());
            showLoadingDialog("请稍等...");
            if (ApplicationTalvoRa.getInstance().getData().isRecommend()) {
                NetManager.doSaveCouponUseInfo(mTaskFlag, mDataCouponDetail.getCouponId(),
                        mBundleMerchant.getCompanyId(), topicId, 1);
            }
            NetManager.doGetDownloadSncode(mTaskFlag, mDataCouponDetail.getCouponId(), SNCODE_FLAG_REFRESH);
            break;
        }
        // Recorded after the request, for doGetSnCodeSuccess to choose its toast and storage.
        intCouponSncodeState = flag;
    }

    /**
     * This method is used to check if you are VIP
     * @return true if the current user may use this coupon
     */
    private boolean isCanUse(){
        // A coupon with vip 0 is always usable. For other coupons: grade below 2 shows the upgrade
        // dialog and returns false; grade exactly 2 passes without an expiry check; grade above 2
        // passes unless compareToTime of the expiry against now is negative, which shows the
        // renewal dialog and returns false.
        boolean isCanUse=true;
        if(mDataCouponDetail.getVip()!=0){
            if(ApplicationTalvoRa.getInstance().getUserGrade()>=2){
               if(ApplicationTalvoRa.getInstance().getUserGrade()>2){
                   long expired = ApplicationTalvoRa.getInstance().getUserExpiredate();
                   long currentTime = System.currentTimeMillis();
                   int result = DateUtil.compareToTime(expired, currentTime);
                   if (result < 0) {
                       showExpireUserPoPDialog();
                       isCanUse=false;
                   }
               }
           }
            else {
               showPoPDialog();
                isCanUse=false;
           }


        }
        return isCanUse;
    }

    /**
     *
     * 升级弹窗
     *
     */
    private void showPoPDialog() {
        // Upgrade prompt: the confirm button opens the upgrade screen and closes the dialog.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View convertView = inflater.inflate(R.layout.act_coupon_meber_upgrade_pop_view, null);
        Button cancel_btn = (Button) convertView.findViewById(R.id.act_usercenter_upgrade_pop_cancel);
        Button shareuse_btn = (Button) convertView.findViewById(R.id.act_usercenter_upgrade_pop_shareuse_btn);
        final Dialog dialog = new Dialog(mContext, R.style.menber_upgrade_dialog_ContentOverlay);
        dialog.setContentView(convertView);
        dialog.show();
        cancel_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        shareuse_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityUsercenterUpgrade.class);
                dialog.dismiss();
            }
        });

    }

    /**
     *
     * vip到期弹窗
     *
     */
    private void showExpireUserPoPDialog() {
        // Uses the same layout as showPoPDialog, but replaces the message and button text with
        // renewal wording; the confirm button also leads to the upgrade screen.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View convertView = inflater.inflate(R.layout.act_coupon_meber_upgrade_pop_view, null);
        TextView describleTV=(TextView)convertView.findViewById(R.id.act_usercenter_upgrade_pop_content_tv);
        Button cancel_btn = (Button) convertView.findViewById(R.id.act_usercenter_upgrade_pop_cancel);
        Button shareuse_btn = (Button) convertView.findViewById(R.id.act_usercenter_upgrade_pop_shareuse_btn);
        describleTV.setText("亲，您的会员已经过期");
        shareuse_btn.setText("立即续费");
        final Dialog dialog = new Dialog(mContext, R.style.menber_upgrade_dialog_ContentOverlay);
        dialog.setContentView(convertView);
        dialog.show();
        cancel_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        shareuse_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityUsercenterUpgrade.class);
                dialog.dismiss();
            }
        });

    }




    private void refreshView() {


        // The VIP badge is only ever made visible here, never hidden.
        if (mDataCouponDetail.getVip() == 1) {
            couponVip.setVisibility(View.VISIBLE);
        }
        couponTitle.setText(mDataCouponDetail.getCouponName());

        // The price block is shown only when both prices are non-empty and the original price is
        // not "0" after trimming; otherwise the whole container is hidden.
        if (!StringUtils.isEmpty(mDataCouponDetail.getSaleprice())
                && !StringUtils.isEmpty(mDataCouponDetail.getOriginalprice()) && !"0".equals(mDataCouponDetail.getOriginalprice().trim())) {
            findViewById(R.id.act_coupon_price_container).setVisibility(View.VISIBLE);
            couponSaleprice.setText(mDataCouponDetail.getSaleprice());
            couponOriginalprice
                    .setText(new StringBuilder(getResources().getString(R.string.act_coupon_detail_price))
                            .append(mDataCouponDetail.getOriginalprice())
                            .append(getResources().getString(R.string.act_coupon_detail_price_unit)).toString());
            // setFlags replaces all paint flags with the strike-through flag alone.
            couponOriginalprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            findViewById(R.id.act_coupon_price_container).setVisibility(View.GONE);
        }
        // The rule HTML is flattened to plain text. Text before the marker 使用规则 goes to couponInfo
        // with its newlines removed, and the marker and everything after it go to useRule.
        String describleString = Html.fromHtml(mDataCouponDetail.getRule()).toString().trim();

        int end = describleString.indexOf("使用规则");
        if (end != -1) {
            couponInfo.setText(describleString.substring(0, end).replaceAll("\n", "").trim());
            useRule.setText(describleString.subSequence(end, describleString.length()));
        } else {
            // Without the marker the whole text goes to useRule, and couponInfo keeps whatever
            // text it held before.
            useRule.setText(describleString);
        }
        if (mDataCouponDetail.isFavorite()) {
            couponCollect.setVisibility(View.VISIBLE);
        } else {
            couponCollect.setVisibility(View.GONE);
        }
        // The default image shows until the download callback replaces it.
        couponLogo.setImageResource(R.drawable.coupon_detail_default);
        String fileurl = mDataCouponDetail.getCouponImg();
        String filepath = SDTool.getInstance().getCouponDir(mDataCouponDetail.getCouponId(), fileurl);
        NetManager.doGetTalvoRaImage(fileurl, filepath, mHandler, -1, -1, new INetManagerDownload() {
            @Override
            public void onError() {

            }

            @Override
            public void onEnd(String aTaskFlag, String aFilePath, Bitmap bm) {
                couponLogo.setImageBitmap(bm);
                mCouponLogoBitmap = bm;
                // Keeps the aspect ratio at the fixed width; the multiplication happens before the
                // integer division. Example: a 600x300 bitmap with width 930 gives 300*930/600 =
                // 465.
                int height=bm.getHeight()*width/ bm.getWidth();
                RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(width,height);
                params.topMargin= AppHelper.dipTopx(ActivityCouponDetail.this, 12f);
                couponLogo.setLayoutParams(params);
            }
        });
        // Restyles the usage rows for print or in-store use once the detail is rendered.
        if(mDataCouponDetail!=null){
            refresh(mDataCouponDetail.isTypeForPrint());
        }
    }

    // 获取优惠码成功或者刷新优惠码成功
    private void doGetSnCodeSuccess(String snCode, String snExpired, String couponName, String snCodeImage) {
        // A reply missing either the code or the expiry changes nothing on screen or in storage.
        if (snCode != null && snCode.length() > 0 && snExpired != null && snExpired.length() > 0) {
            // Copies the detail and merchant fields into a history row, so later resumes find the
            // code locally without a request.
            UsageHistoryCouponItem item = new UsageHistoryCouponItem();
            item.setSnCode(snCode);
            item.setSnExpire(snExpired);
            item.setCouponName(couponName);
            item.setCouponId(mDataCouponDetail.getCouponId());
            item.setCouponImg(mDataCouponDetail.getCouponImg());
            item.setCouponUseType(mDataCouponDetail.getCouponUseType2Db());
            item.setPraise(mDataCouponDetail.getPraise());
            item.setRule(mDataCouponDetail.getRule());
            item.setFavoriteFromDb(mDataCouponDetail.isFavorite2Db());
            item.setExpiredFromDb(mDataCouponDetail.isExpired2Db());
            item.setMerchantId(mBundleMerchant.getCompanyId());
            item.setMerchantName(mBundleMerchant.getCompanyName());
            item.setUserId(ApplicationTalvoRa.getInstance().getUserPhoneNum());
            item.setSnCodeImage(snCodeImage);
            // Both flags store the row but show different toasts. With neither flag set (state 0),
            // nothing is stored.
            if (intCouponSncodeState == SNCODE_FLAG_REFRESH) {
                LogControl.i(TAG, "item = " + item);
                showToast(R.string.act_prompt_usercenter_coupon_sncode_refresh_success);
                mDBMyUseHistoryCoupon.insert(item);
            }
            if (intCouponSncodeState == SNCODE_FLAG_GET) {
                showToast(getString(R.string.act_prompt_merchant_couponshow_use));
                LogControl.i(TAG, "item = " + item);
                mDBMyUseHistoryCoupon.insert(item);
            }

            showUseInfo(snCode, snExpired);
            // Requests the quickmark URL under the current task flag; the reply arrives as code
            // 1045.
            NetManager.doGetQuickmarkUrl(mTaskFlag, snCode);
            if(mDataCouponDetail!=null){
                refresh(mDataCouponDetail.isTypeForPrint());
            }
        }
    }

    /**
     * Swaps the use button for the code block, showing phone, code and expiry.
     */
    private void showUseInfo(String snCode, String snExpired) {
        couponUseTextView.setVisibility(View.GONE);
        findViewById(R.id.coupon_use_refresh_down_iv).setVisibility(View.GONE);
        useLayout.setVisibility(View.VISIBLE);
        couponUsePhone.setText("用户手机" + userId);
        couponUseCode.setText("优惠码 " + snCode);
        // Clears any quickmark left from an earlier code until downloadQuickMark delivers the new
        // one.
        quickmark.setImageBitmap(null);
        try {
            // snExpired is parsed as epoch milliseconds; a non-numeric or null value is caught and
            // the old date text stays.
            couponUseDate.setText("有效期至" + DateUtil.getTimeFormat(Long.parseLong(snExpired), "yyyy-MM-dd"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //根据是否是打印来改变样式
    private  void refresh(boolean isPrintUse){
        // controlShowLocal first sets which rows are visible, then this method sets their icon and
        // text.
        controlShowLocal();
        // The print branch only updates useWay and useTip, so the second set of rows keeps its
        // earlier text.
        if (isPrintUse) {
            if(useWay!=null&&useTip!=null){
                useWay.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.drawable.usercenter_coupon_print_img), null, null, null);

                useWay.setText(getResources().getString(R.string.usage_printer));
                useTip.setText(getResources().getString(R.string.act_coupon_detail_print_remark));
            }

        } else {
            if(useWay!=null&&useTip!=null){
                useWay.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.drawable.usercenter_coupon_show_img), null, null, null);
                useWay.setText(getResources().getString(R.string.usage_show));
                useTip.setText(getResources().getString(R.string.act_coupon_detail_in_store_remark));
            }
            if(useWayNew!=null&&useTipNew!=null){
                useWayNew.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.drawable.usercenter_coupon_show_img), null, null, null);
                useWayNew.setText(getResources().getString(R.string.usage_show));
                useTipNew.setText(getResources().getString(R.string.act_coupon_detail_in_store_remark));
            }


        }
        if(useWay!=null){
            useWay.setCompoundDrawablePadding(4);
        }
        if(useWayNew!=null){
            useWayNew.setCompoundDrawablePadding(4);
        }


    }

    // 获取优惠码或者刷新优惠码失败
    private void doGetSnCodeFailed(String resultCode) {
        // Maps the server result code to a toast. Several codes share a message, and unknown
        // numbers get a generic retry text.
        String errMsg = "";
        try {
            // A non-numeric code throws here and is caught below, so no toast is shown.
            switch (Integer.parseInt(resultCode)) {
            case 0:
                errMsg = "哎呀，出错了，我们再试一次吧";
                break;
            case 4:
                errMsg = "登录过期，请重新登录吧";
                break;
            case 7:
                errMsg = "店面不存在";
                break;
            case 1000:
                errMsg = "打印出错";
                break;
            case 1001:
                errMsg = "终端名称不正确";
                break;
            case 1002:
                errMsg = "这张券抢光了，换张试试吧";
                break;
            case 1004:
                errMsg = "这张券抢光了，换张试试吧";
                break;
            case 1005:
                errMsg = "只有高级会员才能使用哦";
                break;
            case 1006:
                errMsg = "不是特殊卡用户";
                break;
            case 1007:
                errMsg = "这张券抢光了，明天再来试试吧";
                break;
            case 1008:
                errMsg = "这张券抢光了，明天再来试试吧";
                break;
            case 1009:
                errMsg = "这张券抢光了，下周再来试试吧";
                break;
            case 1010:
                errMsg = "这张券抢光了，下周再来试试吧";
                break;
            case 1011:
                errMsg = "这张券抢光了，下个月准时开抢哦";
                break;
            case 1012:
                errMsg = "优惠券月下载限制";
                break;
            case 1013:
                errMsg = "用户被禁用";
                break;
            case 1015:
                errMsg = "优惠券出错";
                break;
            case 1016:
                errMsg = "这张券已经用过了哦";
                break;
            case 1017:
                errMsg = "超过日使用量限制，明天在用吧";
                break;
            case 1019:
                errMsg = "这张券抢光了，换张试试吧";
                break;
            case 1020:
                errMsg = "这张券过期了，换张试试吧";
                break;
            case 1024:
                errMsg = "会员已经到期，续费即可享用";
                break;
            case 1052:
                errMsg = "只有高级会员才能使用哦";
                break;
            case 4000:
                errMsg = "终端机缺纸";
                break;
            default:
                errMsg = "出错了，再试一次吧";
                break;
            }
            showToast(errMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 收藏优惠券
    private void initFavorite() {
        // Not logged in: opens the login screen instead. Logged in: sends unfavorite or favorite
        // according to the current state; the reply arrives as code 1011.
        if (ApplicationTalvoRa.getInstance().getLoginUserId() <= 0) {
            showToast(R.string.act_prompt_usercenter_not_login);
            startActivity(new Intent(mContext, ActivityUserCenterLogin.class));
            overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
        } else if (mDataCouponDetail != null) {
            if (mDataCouponDetail.isFavorite()) {
                mTaskFlag = String.valueOf(System.currentTimeMillis());
                showLoadingDialog("请稍等...");
                // The isInScan flag is sent to the server as 1 or 0.
                NetManager.doUnFavoriteCoupon(mTaskFlag, mDataCouponDetail.getCouponId(), isInScan ? 1 : 0);
            } else {
                mTaskFlag = String.valueOf(System.currentTimeMillis());
                showLoadingDialog("请稍等...");
                NetManager.doFavoriteCoupon(mTaskFlag, mDataCouponDetail.getCouponId(), isInScan ? 1 : 0);
            }
        }

    }

    @Override
    protected boolean handleMessage(Message msg) {
        boolean ret = false;
        LogControl.i(TAG, "收到消息了：msg = " + msg.what);
        // CANCEL_REFRESH is local and carries no task flag, so it is handled before the flag
        // check.
        if(msg.what==CANCEL_REFRESH){
            mPullToRefreshMsgListView.onRefreshComplete(false);
            showToast("这张券不能刷新优惠码哦");

        }
        else {
            Bundle lBundle = msg.getData();
            LogControl.i(TAG, "mTaskFlag = " + mTaskFlag + " 回包的mTaskFlag = " + lBundle.getString("taskFlag"));
            // A reply for an older request only ends any running pull refresh as failed.
            if (!mTaskFlag.equals(lBundle.getString("taskFlag"))) {
                mPullToRefreshMsgListView.onRefreshComplete(false);
            } else {
                ret = true;
                int lRetCode = lBundle.getInt("returnCode", -1);
                switch (msg.what) {
                    // Code download reply. A returnCode of 0 means transport success, and the
                    // item's result code then decides the outcome: an empty result code is
                    // success. -1000 is reported as a network failure.
                    case 1019:
                        dismissLoadingDialog();
                        if (lRetCode == 0) {
                            mPullToRefreshMsgListView.onRefreshComplete(true);
                            SnCodeItem item = (SnCodeItem) lBundle.getSerializable("item");
                            // 成功返回
                            if ("".equals(item.getmResultCode())) {
                                doGetSnCodeSuccess(item.getmSnCode(), item.getmSnExpired(), item.getmCouponName(), item.getmSnCodeImage());
                            } else { // 失败返回
                                doGetSnCodeFailed(item.getmResultCode());
                            }
                        } else if (lRetCode == -1000) {
                            showToast("网络太差，操作失败");
                            mPullToRefreshMsgListView.onRefreshComplete(false);
                        } else {
                            showToast("操作失败");
                            mPullToRefreshMsgListView.onRefreshComplete(false);
                        }

                        break;

                    // Favorite or unfavorite reply. The values 2000, 1050 and 1051 in msg count as
                    // success and flip the stored favorite flag; 1052 has its own failure text.
                    case 1011:
                        dismissLoadingDialog();

                        if (lRetCode == 0) {
                            String msgString = lBundle.getString("msg");
                            if ("2000".equals(msgString) || "1050".equals(msgString) || "1051".equals(msgString)) {
                                if (mDataCouponDetail.isFavorite()) {
                                    showToast("取消收藏成功.");
                                    couponCollect.setVisibility(View.GONE);
                                    new DBUserCoupon(this).delete(mDataCouponDetail.getCouponId());
                                    // Leaving from the collect list: the flag and the detail row
                                    // are stored first, as below.
                                    if (comeType == COME_TYPE_COLLECT) {
                                        mDataCouponDetail.setFavorite(false);
                                        mDBCouponDetail.update(mDataCouponDetail);
                                        finish();
                                        break;
                                    }
                                }
                                else { // 本地收藏
                                    showToast(getString(R.string.act_prompt_merchant_couponshow_collect));
                                    couponCollect.setVisibility(View.VISIBLE);

                                }
                                // Flips the flag that decided the branch above and persists it, so
                                // the popup label and the collect mark agree on the next resume.
                                mDataCouponDetail.setFavorite(mDataCouponDetail.isFavorite() ? false : true);
                                mDBCouponDetail.update(mDataCouponDetail);
                            }
                            else if ("1052".equals(msgString)) {
                                showToast(R.string.act_prompt_merchant_favorite_coupon_failed);
                            } else {
                                showToast("操作失败");
                            }
                        }
                        else if (lRetCode == -1000) {
                            showToast("网络太差，操作失败");
                        } else {
                            showToast("操作失败");


                        }
                        break;

                    // Detail reply. A missing item or an id below 1 closes the screen. A valid
                    // item is stored in the detail table, so later resumes read it locally, and is
                    // then rendered.
                    case 1005:
                        dismissLoadingDialog();
                        if (lRetCode == 0) {
                            mDataCouponDetail = (CouponDetail) lBundle.getSerializable("item");
                            if (mDataCouponDetail == null || mDataCouponDetail.getCouponId() < 1) {
                                showToast("该优惠券已过期或不存在.");
                                finish();
                                break;
                            }
                            if (mDBCouponDetail != null) {
                                mDBCouponDetail.insert(mDataCouponDetail);
                                refreshView();
                            }
                        } else if (lRetCode == -1000) {
                            showToast("网络太差，操作失败");
                            finish();
                        } else {
                            showToast("操作失败");
                            finish();
                        }
                        break;

                    // Quickmark URL reply. The image is downloaded only when the status is "OK"
                    // and the URL is non-empty. The current mTaskFlag equals the reply's flag
                    // here, which passed the check above.
                    case 1045:
                        if (lRetCode == 0) {
                            CouponQuickmark info = (CouponQuickmark) lBundle.get("item");
                            String status = info.getMsg();
                            String fileUrl = info.getUrl();
                            if ("OK".equals(status)) {
                                if (!"".equals(fileUrl)) {
                                    downloadQuickMark(mTaskFlag, fileUrl);
                                }
                            }

                        }
                        break;

                    default:
                        break;
                }// end switch
            }
        }
        return false;
    }


    /**
     * Posted to the handler so the check runs on the main thread after the current event. Every
     * failure path ends the pull refresh, and an unlogged user is sent to login.
     */
    private void use() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ApplicationTalvoRa.getInstance().getLoginUserId() > 0) {
                    if(isCanUse()){

                        refreshSnCode(SNCODE_FLAG_GET);
                    }
                    else {
                        mPullToRefreshMsgListView.onRefreshComplete(false);
                    }

                } else {
                    mPullToRefreshMsgListView.onRefreshComplete(false);
                    showToast(R.string.act_prompt_usercenter_not_login);
                    startActivity(new Intent(mContext, ActivityUserCenterLogin.class));
                    overridePendingTransition(R.anim.push_up_in, R.anim.push_keep_background_out);
                }

            }
        });
    }
    public void showRuleDialog(){
        // The dialog is 90% of the screen width, with a y offset of 20% of the screen height.
        // Example: on a 1920px-tall screen, lp.y is 384.
        Dialog selectorDialog = new Dialog(this, R.style.selectorDialog);
        selectorDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater
                .inflate(R.layout.dlg_coupon_detail_rule, null);
        selectorDialog.setContentView(view);
        selectorDialog.setCanceledOnTouchOutside(true);
        selectorDialog.setCancelable(true);
        LinearLayout dialogLayout= (LinearLayout) view.findViewById(R.id.coupon_detail_dlg);
        dialogLayout.setBackgroundResource(R.drawable.sys_radius_angle_white_bg);
        WindowManager.LayoutParams lp = selectorDialog.getWindow()
                .getAttributes();

        int width = (int) (DensityTool.getScreenWidth(this) * 0.9);
        float height = DensityTool.getScreenHeight(this);
        float  lY = (float) (height*0.2);
        lp.y = (int)lY;
        lp.width = width;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        selectorDialog.getWindow().setAttributes(lp);
        selectorDialog.show();


    }

//本地控制用法的描述
    public void controlShowLocal(){
        // Chooses which usage rows are visible from two facts: whether the coupon is print-type,
        // and whether this user has a stored history row for it.
        if(mDataCouponDetail==null){
            LogControl.i(TAG, "mDataCouponDetail is null");
        }
        else {
            // userId is null before a logged-in resume, and the lookup still runs with it.
            UsageHistoryCouponItem lDataUserHistoryCoupon =mDBMyUseHistoryCoupon.getOne(mDataCouponDetail.getCouponId(),userId);
            if(!mDataCouponDetail.isTypeForPrint()){
                // In-store coupon with a code: shows the second row set and hides the first.
                if(lDataUserHistoryCoupon!=null&&lDataUserHistoryCoupon.getCouponId()>0){
                    LogControl.i(TAG, "到店即用(已使用)");
                    useTitle.setVisibility(View.GONE);
                    useWayNew.setVisibility(View.VISIBLE);
                    useDetailNew.setVisibility(View.VISIBLE);
                    useTipNew.setVisibility(View.VISIBLE);
                    useWay.setVisibility(View.GONE);
                    useDetail.setVisibility(View.GONE);
                    useTip.setVisibility(View.GONE);
                }
                else {
                    // In-store coupon without a code: shows the first row set and hides the
                    // second.
                    LogControl.i(TAG, "到店即用(未使用)");
                    useTitle.setVisibility(View.GONE);
                    useWayNew.setVisibility(View.GONE);
                    useDetailNew.setVisibility(View.GONE);
                    useTipNew.setVisibility(View.GONE);
                    useWay.setVisibility(View.VISIBLE);
                    useDetail.setVisibility(View.VISIBLE);
                    useTip.setVisibility(View.VISIBLE);
                }
            }
            else {
                // Both print-type cases produce the same layout: the title, way and tip rows are
                // shown, and the detail link and the second set are hidden.
                if(lDataUserHistoryCoupon!=null&&lDataUserHistoryCoupon.getCouponId()>0){
                    LogControl.i(TAG, "打印使用(已使用)");
                    useTitle.setVisibility(View.VISIBLE);
                    useWayNew.setVisibility(View.GONE);
                    useDetailNew.setVisibility(View.GONE);
                    useTipNew.setVisibility(View.GONE);
                    useWay.setVisibility(View.VISIBLE);
                    useDetail.setVisibility(View.GONE);
                    useTip.setVisibility(View.VISIBLE);
                }
                else {
                    LogControl.i(TAG, "打印使用(未使用)");
                    useTitle.setVisibility(View.VISIBLE);
                    useWayNew.setVisibility(View.GONE);
                    useDetailNew.setVisibility(View.GONE);
                    useTipNew.setVisibility(View.GONE);
                    useWay.setVisibility(View.VISIBLE);
                    useDetail.setVisibility(View.GONE);
                    useTip.setVisibility(View.VISIBLE);
                }
            }

        }
        
    }

    
    public void downloadQuickMark(String taskFlag, String fileurl){
        LogControl.i(TAG, "("+taskFlag+")下载二维码图片 fileurl = "+fileurl);
        // A millisecond timestamp makes each download path distinct, so a new code never
        // overwrites an earlier image file.
        String sdFilepath = SDTool.getInstance().getSdFullPath(
                "talvora.cn/image/coupon/"+System.currentTimeMillis());
        // The image is requested at 200 by 200.
        NetManager.doQuickmarkImage(taskFlag, fileurl, sdFilepath,  mHandler, 200, 200, new INetManagerDownload() {
            
            @Override
            public void onError() {

            }
            
            @Override
            public void onEnd(String aTaskFlag, String aFilePath, Bitmap bm) {
                // Compares the flag captured at request time with the current one, so an image for
                // a superseded request is dropped rather than shown.
                if(mTaskFlag.equals(taskFlag)){
                    LogControl.i(TAG, "("+taskFlag+")下载成功");
                    quickmark.setImageBitmap(bm);
                }
                else {
                    LogControl.i(TAG, "("+taskFlag+")下载任务失效");
                }
            }
        });
    }
    public void finish() {
        // When the launch extras set isNeedBackToMain, the main screen is started before this one
        // closes. This applies to every finish call in this class, including the ones on failure
        // paths.
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.getBoolean("isNeedBackToMain")){
            startActivity(ActivityMain.class);
        }
        super.finish();
    };

}
