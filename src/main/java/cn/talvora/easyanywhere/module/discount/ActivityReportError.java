/*
 * One form screen for three kinds of merchant error report, chosen by the int extra "errType"
 * (ERROR_NOT_EXCUTE, ERROR_MAP or ERROR_OTHER). The header title and the submit action both switch
 * on that value. A missing or unknown type, read as -1, leaves the title unset and makes submit do
 * nothing. Each report method builds a fresh ErrorReport from the coupon and merchant id extras,
 * the contact field and the free-text field. It refuses an empty contact, then sends through
 * NetManager, shows "submitted" and closes.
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

public class ActivityReportError extends ActivityBase  {
	/**
	 * 商家执行报错
	 */
	public static final int ERROR_NOT_EXCUTE = 0;
	/**
	 * 商家地图报错
	 */
	public static final int ERROR_MAP = 1;
	/**
	 * 商家其他问题报错
	 */
	public static final int ERROR_OTHER = 2;
	
	
	@Override
	protected boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_report_error);
		this.initHeaderView();
		
		EditText contact_ways = (EditText) findViewById(R.id.contact_ways);
		contact_ways.setText(ApplicationTalvoRa.getInstance().getUserPhoneNum());
		
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The type is read from the intent on every tap; -1 matches no case.
				switch (getIntent().getIntExtra("errType", -1)) {
				
				case ERROR_NOT_EXCUTE:
					
					reportNotExcuteErr();
					
					break;
					
				case ERROR_MAP:
					
					reportMapErr();
					
					break;

				case ERROR_OTHER:
					reportOtherErr();
					break;
					
				default:
					break;
				}
				
			}

		});
		
		
	}
	
	
	/**
	 * The free-text content goes into both the remake and rests fields.
	 */
	protected  void reportOtherErr() {
		ErrorReport  e = new ErrorReport();
		e.setCompanyAddress("");
		e.setCompanyCoord("");
		e.setCompanyName("");
		e.setCompanyNoExecute("");
		e.setCompanyPhone("");
		e.setCouponId(getStrExtra("couponId"));
		e.setMerchantId(getStrExtra("merchantId"));
		e.setMobile(getStr(R.id.contact_ways));
		e.setRemake(getStr(R.id.content));
		e.setRests(getStr(R.id.content));
		e.setSource("1");
		if(getStr(R.id.contact_ways).equals("")){
			showToast("联系方式不能为空！");
			return;
		}
		NetManager.doGetReportError(e);
		showToast("已提交！");
		ActivityReportError.this.finish();
	}


	protected  void reportMapErr() {
		// Unlike the ids, the coordinate extra is passed as read, without defaulting to "".
		String coord = getIntent().getStringExtra("coord");
		ErrorReport  e = new ErrorReport();
		e.setCompanyAddress("");
		e.setCompanyCoord(coord);
		e.setCompanyName("");
		e.setCompanyNoExecute("");
		e.setCompanyPhone("");
		e.setCouponId(getStrExtra("couponId"));
		e.setMerchantId(getStrExtra("merchantId"));
		e.setMobile(getStr(R.id.contact_ways));
		e.setRemake(getStr(R.id.content));
		e.setRests("");
		e.setSource("1");
		
		if(getStr(R.id.contact_ways).equals("")){
			showToast("联系方式不能为空！");
			return;
		}
		
		NetManager.doGetReportError(e);
		
		showToast("已提交！");
		
		ActivityReportError.this.finish();
	}


	/**
	 * The content is sent both as the not-executed description and as the remark.
	 */
	protected  void reportNotExcuteErr() {
		ErrorReport  e = new ErrorReport();
		e.setCompanyAddress("");
		e.setCompanyCoord("");
		e.setCompanyName("");
		e.setCompanyNoExecute(getStr(R.id.content));
		e.setCompanyPhone("");
		e.setCouponId(getStrExtra("couponId"));
		e.setMerchantId(getStrExtra("merchantId"));
		e.setMobile(getStr(R.id.contact_ways));
		e.setRemake(getStr(R.id.content));
		e.setRests("");
		e.setSource("1");
		
		if(getStr(R.id.contact_ways).equals("")){
			showToast("联系方式不能为空！");
			return;
		}
		
		NetManager.doGetReportError(e);
		showToast("已提交！");
		ActivityReportError.this.finish();
	}
	
	
	private String getStrExtra(String key){
		String ret =  getIntent().getStringExtra(key);
		// A missing extra becomes "", so the report never carries null ids.
		return ret==null?"":ret;
	}
	
	private String getStr(int id){
		// Trimming makes a contact field holding only spaces count as empty.
		return ((TextView)findViewById(id)).getText().toString().trim();
	}
	
	private void initHeaderView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.sys_header_left_btn);//returnIMG
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityReportError.this.finish();
			}
		});
		
		TextView tmpTextView = (TextView) this.findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		
		// Same type switch as submit, so the title always names the kind of report that will be
		// sent.
		switch (getIntent().getIntExtra("errType", -1)) {
		
		case ERROR_NOT_EXCUTE:
			
			tmpTextView.setText("商家执行报错");
			break;
			
		case ERROR_MAP:
			
			tmpTextView.setText("地图坐标报错");
			break;

		case ERROR_OTHER:
			tmpTextView.setText("其他问题报错");
			break;
			
		default:
			break;
		}
	}

}
