/*
 * Form for reporting wrong merchant details. The contact field starts with the user's stored phone
 * number. On submit, the trimmed name, address, phone and contact fields, plus the "couponId" and
 * "merchantId" extras, go into one ErrorReport. A report with an empty contact is refused.
 * Otherwise it is sent through NetManager, "submitted" is shown and the screen closes without
 * waiting for a reply.
 */
package cn.talvora.easyanywhere.module.discount;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.model.ErrorReport;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.service.NetManager;

/**
 * 商家详情报错
 * 
 */
public class ActivityMerchantDetailReportError extends ActivityBase  {

	/**
	 * Reused across submit taps; each tap overwrites every field before sending.
	 */
	protected  ErrorReport  errorReport = new ErrorReport();
	@Override
	protected boolean handleMessage(Message msg) {
		// No network reply is handled here; the screen closes right after sending.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_mechant_detail_report_error);
		this.initHeaderView();
		
		EditText contact_ways = (EditText) findViewById(R.id.contact_ways);
		contact_ways.setText(ApplicationTalvoRa.getInstance().getUserPhoneNum());
		
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorReport.setCompanyAddress(getStr(R.id.merchant_address));
				errorReport.setCompanyCoord("");
				errorReport.setCompanyName(getStr(R.id.merchant_name));
				errorReport.setCompanyNoExecute("");
				errorReport.setCompanyPhone(getStr(R.id.merchant_phone));
				errorReport.setCouponId(getStrExtra("couponId"));
				errorReport.setMerchantId(getStrExtra("merchantId"));
				errorReport.setMobile(getStr(R.id.contact_ways));
				errorReport.setRemake("");
				errorReport.setRests("");
				errorReport.setSource("1");
				// The check runs after the report is filled, so a refused tap leaves it filled but
				// unsent.
				if(getStr(R.id.contact_ways).equals("")){
					showToast("联系方式不能为空！");
					return;
				}
				NetManager.doGetReportError(errorReport);
				showToast("已提交！");
				ActivityMerchantDetailReportError.this.finish();
			}
		});
		
	}
	
	
	private String getStrExtra(String key){
		String ret =  getIntent().getStringExtra(key);
		// A missing extra becomes "", so the report never carries null ids.
		return ret==null?"":ret;
	}
	
	private String getStr(int id){
		// Works for EditText, which is a TextView subclass; trimming makes a whitespace-only entry
		// count as empty.
		return ((TextView)findViewById(id)).getText().toString().trim();
	}
	
	private void initHeaderView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);//returnIMG
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMerchantDetailReportError.this.finish();
			}
		});
		
		TextView tmpTextView = (TextView) this.findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("商家详情报错");
	}

}
