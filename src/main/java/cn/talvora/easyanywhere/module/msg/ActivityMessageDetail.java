/*
 * Shows one message in full: the back button closes the screen, the header title is set, and the
 * title, formatted creation time and body are filled from the UserCenterMessageItem passed in the
 * "data" extra.
 */
package cn.talvora.easyanywhere.module.msg;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.DateUtil;
import cn.talvora.easyanywhere.model.UserCenterMessageItem;
import cn.talvora.easyanywhere.module.ActivityBase;

public class ActivityMessageDetail extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_msg_detail);
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);
			btnBack.setImageResource(R.drawable.sys_header_back_btn);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					ActivityMessageDetail.this.finish();
				}
			});

		TextView tmpTextView;
		
			tmpTextView= (TextView)findViewById(R.id.sys_header_middle_title);
			tmpTextView.setVisibility(View.VISIBLE);
			tmpTextView.setText("消息");
		
			
			// AdapterMessage.onItemClick puts this extra; when it is missing, the three text views
			// keep whatever the layout gives them.
			UserCenterMessageItem data=(UserCenterMessageItem) getIntent().getSerializableExtra("data");
			if(data!=null){
				((TextView)findViewById(R.id.title)).setText(data.getTitle());
				
				((TextView)findViewById(R.id.time)).setText(DateUtil.getTimeFormat(data.getCreatdate()));
				((TextView)findViewById(R.id.content)).setText(data.getContents());
			}
		
	}
	/**
	 * No handler messages are consumed here; returning false leaves them unhandled.
	 */
	@Override
	protected boolean handleMessage(Message msg) {
		
		return false;
	}

}
