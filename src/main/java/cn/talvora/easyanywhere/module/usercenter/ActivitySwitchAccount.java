/*
 * Lets the user pick which of their accounts is the main one. onCreate requests the full account
 * list and shows a loading dialog. handleMessage receives the reply (what 1032), inflates one row
 * per account into container and ticks the row whose id matches the session's account id by
 * calling check(). Tapping a row also calls check(), which moves the tick, copies that account's
 * details into the summary views and records it in curSure and curAccount. onBackPressed sends a
 * set-main-account request when the chosen account differs from the session's, and the reply (what
 * 1033) then closes the screen.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.ImageTools;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.model.Account;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.ArrayList;

/**
 * 切换主账号
 */
public class ActivitySwitchAccount extends ActivityBase {
    private final static String TAG = "ActivitySwitchAccount";
    /**
     * Tick icon of the row last passed to check(); it is kept so the next selection can hide it,
     * leaving at most one visible tick.
     */
    private ImageView curSure;//表示当前账户被选中的背景的对象
    /**
     * Last account passed to check(); while it is null, back closes the screen without sending
     * anything.
     */
    private Account curAccount;//当前账户对象
    private ArrayList<Account> accounts;
    private ImageView bg;
    private LinearLayout container;//包含所有账户条目的容器

    //    以下属性属于当前选中账户的属性列
    private ImageView accountIcon;//表示当前账户的图标
    private TextView type;//表示当前账户的类型
    private TextView num;//表示当前账户的卡号，或者是手机号
    private TextView expireDate;//表示当前账户的到期时间


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_switch_account);
        // The dialog stays up until handleMessage gets message 1032 or 1033.
        showLoadingDialog("");
        // The reply is handled in handleMessage, which adds rows to container and fills the
        // summary views, so those views are looked up right after this call.
        NetManager.doGetAllAccount(
                ApplicationTalvoRa.getInstance().getUserToken(),
                ApplicationTalvoRa.getInstance().getLoginUserId() );
        initHead();
        initBg();
        initContainer();
    }

    /**
     * 初始化容器
     */
    private void initContainer() {
        container = (LinearLayout) findViewById(R.id.container);
        accountIcon = (ImageView) findViewById(R.id.account_icon);
        type = (TextView) findViewById(R.id.type);
        num = (TextView) findViewById(R.id.num);
        expireDate = (TextView) findViewById(R.id.expire_date);
    }

    private void initBg() {
        bg = (ImageView) findViewById(R.id.msg_bg);
        // The decoded bitmap is released in onDestroy through ImageTools.recycleImage(bg).
        bg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.msg_bg));
    }

    private void initHead() {
        ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
        btnBack.setImageResource(R.drawable.sys_header_back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView tmpTextView = (TextView) findViewById(R.id.sys_header_middle_title);
        tmpTextView.setVisibility(View.VISIBLE);
        tmpTextView.setText("切换主账户");

        TextView tv = (TextView) findViewById(R.id.sys_header_right_tv);
        tv.setVisibility(View.VISIBLE);
        tv.setText("帮助");
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivitySwitchAccountHelp.class);
            }
        });
    }

    /**
     * 点击一个账户时就要做的事情
     *
     * @param sure    该账户条目的对勾图标
     * @param account 记录被选中时的账户
     */
    private void check(ImageView sure, Account account) {
        System.out.println("check-" + sure + ":" + account);
        // The previous tick is hidden first, so only one row shows it; checking the same row again
        // hides its tick and then shows it again.
        if (curSure != null) {
            curSure.setVisibility(View.GONE);
        }
        //如果被选中的账户过期了，就不能显示对勾
        if (!account.isOutOfDate()) {
            sure.setVisibility(View.VISIBLE);
        }
        curSure = sure;
        curAccount = account;
        accountIcon.setImageResource(account.getIconResouceId());
        accountIcon.setVisibility(View.VISIBLE);
        type.setText(account.getStringAccountType());
        num.setText(account.getAccountNumber());
        expireDate.setText(account.getStringExpireDate());
        // The expiry row is shown by default and then hidden again for type 1 accounts, the same
        // rule the list rows follow.
        findViewById(R.id.expire_date_container).setVisibility(View.VISIBLE);
        if (account.getAccountType() == 1L) {
            findViewById(R.id.expire_date_container).setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean handleMessage(Message msg) {
        //接收到"获取所有账户List"或"设置主账户"消息
        if (msg.what == 1032
                || msg.what == 1033) {
            dismissLoadingDialog();
            LogControl.i(TAG, "收到消息了：msg = " + msg.what);
            Bundle lBundle = msg.getData();
            // For 1032, -1 gives a generic failure toast and -1000 the poor-network toast, and
            // nothing is added to the list.
            int retCode = lBundle.getInt("returnCode");
            switch (msg.what) {
                /*****************************************************************
                 **********************收到所有账户List消息*************************
                 *****************************************************************/
                case 1032:
                    if (retCode == -1) {
                        showToast("操作失败");
                        return true;
                    } else if (retCode == -1000) {
                        showToast("网络太差，操作失败");
                        return true;
                    }
                    // The list comes out of the bundle as a Serializable; a null list leaves the
                    // container empty.
                    accounts = (ArrayList<Account>) lBundle.getSerializable("list");
                    LogControl.i(TAG, "list = " + accounts);
                    if (accounts != null) {
                        for (int i = 0; i < accounts.size(); i++) {
                            final Account account = accounts.get(i);
                            //类型为1的账户过期的话就不显示该账号
                            if (account.isOutOfDate() && account.getAccountType() == 1L) {
                                continue;
                            }
                            View view = getLayoutInflater().inflate(R.layout.account_item, null);
                            ImageView icon = (ImageView) view.findViewById(R.id.icon);
                            final ImageView sure = (ImageView) view.findViewById(R.id.sure);
                            TextView type = (TextView) view.findViewById(R.id.type);
                            TextView num = (TextView) view.findViewById(R.id.num);
                            TextView expireDate = (TextView) view.findViewById(R.id.expire_date);
                            TextView numTitle = (TextView) view.findViewById(R.id.num_title);
                            TextView expireDateTitle = (TextView) view.findViewById(R.id.expire_date_title);
                            ImageView outOfDate = (ImageView) view.findViewById(R.id.out_of_date);
                            if (account.isOutOfDate() && account.getAccountType() != 1L) {
                                outOfDate.setVisibility(View.VISIBLE);
                            }
                            //默认进来是不打勾的
                            sure.setVisibility(View.GONE);
                            //如果如AccountId与session相等，就给当前账户打上对勾
                            if (account.getAccountId() == ApplicationTalvoRa.getInstance().getUserAccountId()) {
                                check(sure, account);
                            }

                            //类型为1的账户隐藏到期时间
                            if (account.getAccountType() == 1L) {
                                expireDate.setVisibility(View.GONE);
                                expireDateTitle.setVisibility(View.GONE);
                            }
                            // Each listener captures its own row's tick and account, so a tap
                            // checks exactly that row.
                            view.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    check(sure, account);
                                }
                            });

                            icon.setImageResource(account.getIconResouceId());
                            type.setText(account.getStringAccountType());
                            numTitle.setText(account.getStringAccountNumTitle());
                            num.setText(String.valueOf(account.getAccountNumber()));
                            expireDateTitle.setText(account.getStringExpireDateTitle());
                            expireDate.setText(account.getStringExpireDate());
                            container.addView(view);

                        }
                    }
                    break;

                /*****************************************************************
                 ***************************设置主账户结果***************************
                 *****************************************************************/
                case 1033:
                    // For 1033, both -1 and -1000 give the same retry toast.
                    if (retCode == -1
                            || retCode == -1000) {
                        showToast("设置主账户失败,请重试");
                    } else {
                        String resultCode = lBundle.getString("msg");
                        // Only msg "2000" counts as success and sets
                        // ContentUserCenter.isRefreshFromNet; other msg values close the screen
                        // without a toast.
                        if (resultCode.equals("2000")) {
                            showToast("设置主账户成功");
                            ContentUserCenter.isRefreshFromNet = true;
                        }
                    }
                    // Whatever the outcome, the screen closes through the base class's back
                    // handling. This skips this class's override, so no second request is sent.
                    super.onBackPressed();
                    break;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // When a different account is selected, the request is sent and the screen stays open
        // behind a loading dialog until the 1033 reply closes it; otherwise the screen closes at
        // once.
        if (curAccount != null) {
            if (curAccount.getAccountId() != ApplicationTalvoRa.getInstance().getUserAccountId()) {
                NetManager.setMainAccount(ApplicationTalvoRa.getInstance().getUserToken(),
                        ApplicationTalvoRa.getInstance().getLoginUserId(),
                        curAccount.getAccountId());
                showLoadingDialog("");
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the bitmap decoded in initBg.
        ImageTools.recycleImage(bg);
    }
}
