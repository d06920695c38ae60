/*
 * Shows a dialog of four share targets and sends a status text to whichever one the user taps. The
 * constructor builds the click listener, the send callback and the dialog once. share() then
 * stores the text and shows the dialog, and the click listener reads that stored text when a
 * button is pressed. Three targets go through UMSnsService, whose results come back to one shared
 * callback and are reported as short toasts naming the platform. The fourth opens a messaging app
 * through an intent.
 */
package cn.talvora.easyanywhere.module.discount;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.LogControl;

import com.umeng.api.sns.UMSNSException;
import com.umeng.api.sns.UMSnsService;

public class ClassShare {

    private Context mContext = null;
    private Dialog dialog = null;  
    private View.OnClickListener myOnClickListener = null;
    private UMSnsService.DataSendCallbackListener sendLister = null;
    private String shareStatus = "";
    
    /**
     * Order matters here: the click listener must exist before initShare attaches it to the four
     * buttons, or the buttons would be given a null listener.
     */
    public ClassShare(Context mContext) {
        this.mContext = mContext;
        initOnClickListener();
        initSendLister();
        initShare();
    }
    
    /**
     * The text is only read when a button is clicked, so the latest call decides what is sent;
     * before the first call the stored text is empty.
     */
    public void share(String shareStatus) {
        this.shareStatus = shareStatus;
        dialog.show();
    }

    private void initShare() {
        View vContent = LayoutInflater.from(mContext).inflate(R.layout.tool_share_shareto, null);
        vContent.findViewById(R.id.tools_share_btn_sina).setOnClickListener(myOnClickListener);
        vContent.findViewById(R.id.tools_share_btn_renren).setOnClickListener(myOnClickListener);
        vContent.findViewById(R.id.tools_share_btn_tencent).setOnClickListener(myOnClickListener);
        vContent.findViewById(R.id.tools_share_btn_sms).setOnClickListener(myOnClickListener);
        // One dialog is built per instance and reused by every share() call, so the layout is
        // inflated only once.
        dialog = new Dialog(mContext, R.style.share_dialog_ContentOverlay);
        dialog.setContentView(vContent);
    }

    private void initOnClickListener() {
        this.myOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭分享选择界面
                dialog.dismiss();
                // A view id matching none of the cases only closes the dialog and sends nothing.
                switch (v.getId()) {
                    case R.id.tools_share_btn_tencent: // 腾讯微博分享
                        UMSnsService.shareToTenc(mContext,shareStatus, sendLister);
                        break;
                    case R.id.tools_share_btn_sina:   // 新浪分享
                        UMSnsService.shareToSina(mContext, shareStatus,sendLister);
                        break;
                    case R.id.tools_share_btn_renren:  //人人分享
                        UMSnsService.shareToRenr(mContext, shareStatus, sendLister);
                        break;
                    case R.id.tools_share_btn_sms:   // Messaging短信分享
                        // An smsto: URI with no number leaves the recipient to the user, while the
                        // sms_body extra pre-fills the message; this path never reaches
                        // sendLister, so no result toast follows.
                        Intent mIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"));
                        mIntent.putExtra("sms_body", shareStatus);
                        mContext.startActivity(mIntent);
                        break;
                }
            }
        };
    }
    
    private void initSendLister() {
        this.sendLister = new UMSnsService.DataSendCallbackListener() {
            
            @Override
            public void onDataSendFinished(UMSnsService.RETURN_STATUS returnStatus,
                    UMSnsService.SHARE_TO userPlatform) {// returnStatus:表示回调结果状态,userPlatform:表示上次使用的平台信息
                LogControl.d("onDataSendFinished(): returnStatus=" + returnStatus + "userPlatform="
                        + userPlatform, "Class_Share");

                // Only UPDATED is reported as success; the network and unknown outcomes use string
                // resources and leave out the platform name.
                switch (returnStatus) {
                    case UPDATED:
                        showToast(getShareTo(userPlatform) + " 分享成功.");
                        break;
                    case REPEATED:
                        showToast(getShareTo(userPlatform) + " 分享失败:重复发送.");
                        break;
                    case NETWORK_UNAVAILABLE:
                        showToast(R.string.sys_dialog_error_network);
                        break;
                    case SEND_TIME_EXTENDS_LIMIT:
                        showToast(getShareTo(userPlatform) + " 分享失败:发送次数超过单位时间的限制.");
                        break;
                    default:
                        showToast(R.string.sys_dialog_error_unknow);
                        break;
                }

            }

            // 发送失败时会执行该回掉，exception表示当前分享失败时的异常，userPlatform表示上次最后一次分享时的所用平台
            @Override
            public void onDataSendFailedWithException(UMSNSException exception,
                    UMSnsService.SHARE_TO userPlatform) {
                LogControl.e("onDataSendFailedWithException(): exception=" + exception
                        + " userPlatform=" + userPlatform, "Class_Share");
                showToast(getShareTo(userPlatform) + " 分享失败:\n" + exception.getMessage());
            }
        };
    }


    /**
     * Maps the three network platforms to display names; any other value, null included, gives an
     * empty name, so the toast then begins with its separating space.
     */
    private String getShareTo(UMSnsService.SHARE_TO userPlatform) {
        String shareTo = "";
        if (UMSnsService.SHARE_TO.SINA.equals(userPlatform)) {
            shareTo = "新浪微博";
        } else if (UMSnsService.SHARE_TO.TENC.equals(userPlatform)) {
            shareTo = "腾讯微博";
        } else if (UMSnsService.SHARE_TO.RENR.equals(userPlatform)) {
            shareTo = "人人网";
        }
        return shareTo;
    }
    
    private void showToast(String aText) {
        Toast.makeText(mContext, aText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Overload for messages kept as string resources, passed by resource id instead of text.
     */
    private void showToast(int aResId) {
        Toast.makeText(mContext, aResId, Toast.LENGTH_SHORT).show();
    }
}
