/*
 * Turns broadcasts from the Baidu push service into notifications and screen launches. onReceive
 * dispatches on the intent action. MESSAGE and RECEIVE only log their extras. SHOW posts a
 * notification whose click sends a TURN broadcast back to this app, carrying a type and id parsed
 * from the message text. TURN then either starts ActivityInit with those values or calls
 * pushIntent to open a detail screen. The action field is the shared link between the SHOW and
 * TURN branches.
 */
package com.baidu.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.talvora.easyanywhere.ActivityInit;
import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.module.discount.ActivityCouponDetail;
import cn.talvora.easyanywhere.module.discount.ActivityMerchantDetail;
import cn.talvora.easyanywhere.module.recommend.ActivityRecommendDetail;

import com.baidu.android.pushservice.message.PublicMsg;

/**
 * 接收百度推送广播：显示通知，并在点击通知后跳转到对应的详情界面。
 */
public class PushMessageReceiver extends BroadcastReceiver {
    /**
     * TAG to Log
     */
    private static final String TAG = "PushMessageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogControl.i(TAG, ">>> Receive intent: \r\n" + intent);
        if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
            // 获取消息内容
            String message = intent.getExtras().getString(
                    "message_string");
            LogControl.i(TAG, "onMessage: " + message);
        } else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
            // 处理绑定等方法的返回数据

            String method = intent
                    .getStringExtra("method");
            // 方法
            int result = intent.getIntExtra("error_msg",
                    0); // 返回码
            // The byte array extra is decoded with the platform default charset.
            String content = new String(intent
                    .getByteArrayExtra("content")); // 返回内容

            LogControl.i(TAG, "onMessage: method : " + method);
            LogControl.i(TAG, "onMessage: result : " + result);
            LogControl.i(TAG, "onMessage: content : " + content);
        } else if ("com.baidu.android.pushservice.action.notification.SHOW".equals(intent
                .getAction())) {

            LogControl.i(TAG, "notification.SHOW");

            PublicMsg msg = intent
                    .getParcelableExtra("public_msg");
            NotificationManager nManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification();
            notification.defaults = Notification.DEFAULT_SOUND;
            try {
                Intent clickIntent = new Intent(action);
                // Limiting the click broadcast to this package means only this app's receivers,
                // including the TURN branch below, can receive it.
                clickIntent.setPackage(context.getPackageName());

                notification.icon = R.drawable.app_icon;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;

                String title = msg.c;
                String content = msg.d;

                LogControl.i(TAG, "title = " + title + " content = " + content);
                // The truncated timestamp serves as both the PendingIntent request code and the
                // notification id. Each notification therefore gets its own id, and its click
                // intent is not matched with an earlier one that carries different extras.
                int requestCode = (int) System.currentTimeMillis();
                // 标题中'+'后为类型，内容中'+'后为ID
                int typeSplitIndex = title.indexOf('+');
                int type = -1;
                if (typeSplitIndex != -1) {
                    // The text after the first '+' must be an integer. Otherwise
                    // NumberFormatException jumps to the catch block and no notification is
                    // posted.
                    type = Integer.parseInt(title.substring(typeSplitIndex + 1));
                    title = title.substring(0, typeSplitIndex);
                    int idSplitIndex = content.indexOf('+');
                    LogControl.i(TAG, "index = " + idSplitIndex + " type = " + type);
                    if (idSplitIndex != -1) {
                        int alertId = Integer.parseInt(content.substring(idSplitIndex + 1));
                        content = content.substring(0, idSplitIndex);
                        clickIntent.putExtra("type", type);
                        clickIntent.putExtra("id", alertId);
                    }
                }
                System.out.println("clickIntent = " + clickIntent);
                clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The click fires a broadcast rather than starting an activity, so the TURN branch
                // decides the target at click time.
                PendingIntent contentIntent = PendingIntent.getBroadcast(
                        context, requestCode, clickIntent, 0);

                notification.setLatestEventInfo(context, title, content,
                        contentIntent);
                nManager.notify(requestCode, notification);
            } catch (Exception e) {
                e.printStackTrace();

                System.out.println("解析出错了~");
            }
        }else if(action.equals(intent.getAction())){
            LogControl.i(TAG, "0notification.TURN 11111111");
            System.out.println("0notification.TURN");
            // A default of 0 marks a missing extra. The checks below treat 0 as "no target".
            int type =  intent.getIntExtra("type",0);
            int id = intent.getIntExtra("id",0);
            System.out.println("2type = " + type + ", 2id = " + id);
            // If isRunningBefore returns false, ActivityInit is started instead of a detail
            // screen. The push values are forwarded under the keys pushtype and pushid, and only
            // when both are nonzero.
            if(!ApplicationTalvoRa.getInstance().isRunningBefore()){

                Intent toInit = new Intent(context,ActivityInit.class);

                if(type!=0&&id!=0) {
                    toInit.putExtra("pushtype", type);
                    toInit.putExtra("pushid", id);
                    System.out.println("type = " + type + ", id = " + id);
                }
                toInit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(toInit);
            }else {
                // If type or id is 0, the click opens nothing.
                if(type!=0&&id!=0){
                    pushIntent(context,type,id);
                }
            }
        }
    }

    /**
     * TURN is both the action of the click intent built in SHOW and the action matched in
     * onReceive.
     */
    private String action = "com.baidu.android.pushservice.action.notification.TURN";
    /**
     * 用于点击百度推送之后的跳转
     */
    private void pushIntent(Context context, int type, long id) {

        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        switch (type){

            case 1:
//                弹出优惠详情界面
                bundle.putInt("cn.talvora.easyanywhere.model_item_type", 4);
                bundle.putLong("cn.talvora.easyanywhere.model_item_id", id);
                intent.setClass(context, ActivityCouponDetail.class);
                intent.putExtras(bundle);
                // FLAG_ACTIVITY_NEW_TASK is needed because the context here is not an Activity,
                // and Android requires this flag to start an activity from such a context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            case 2:

//                弹出商户详情界面
                bundle.putInt("cn.talvora.easyanywhere.model_item_type", 3);
                bundle.putLong("cn.talvora.easyanywhere.model_item_id", id);

                intent.setClass(context, ActivityMerchantDetail.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(bundle);
                context.startActivity(intent);
                break;
            case 3:
//                推荐详情
                bundle.putLong("topicId", id);
                intent.setClass(context, ActivityRecommendDetail.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(bundle);
                context.startActivity(intent);
                break;
        }

    }
}
