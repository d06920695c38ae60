/*
 * Static help screen opened from the switch-account header: it loads its layout, sets the header
 * title and makes the back button act like the system back key.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.module.ActivityBase;

public class ActivitySwitchAccountHelp extends ActivityBase{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_switch_account_help);
        initHead();
    }

    private void initHead(){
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
        tmpTextView.setText("帮助");
    }
    @Override
    protected boolean handleMessage(Message msg) {
        // Returns false for every message, so this screen consumes none.
        return false;
    }
}
