/*
 * Shows the logged-in user's profile (nickname, sex, birthday, email, city) and lets the user edit
 * it through dialogs, a date picker and a city chooser activity, then send only the fields that
 * changed. onCreate requests the profile over the network. The reply arrives in handleMessage,
 * which fills the widgets and stores two snapshots: lastUserInfo, which each accepted edit
 * refreshes from the widgets, and oldUserInfo, the baseline. preSumbit compares the two and puts
 * the differences into submitUserInfo; the submit button sends that object, and back navigation
 * checks it before leaving. A successful save reply makes the current values the new baseline.
 */
package cn.talvora.easyanywhere.module.usercenter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.talvora.easyanywhere.ApplicationTalvoRa;
import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.LogControl;
import cn.talvora.easyanywhere.common.utils.StringUtils;
import cn.talvora.easyanywhere.model.UserItem;
import cn.talvora.easyanywhere.module.ActivityBase;
import cn.talvora.easyanywhere.service.NetManager;

import java.util.Date;

public class ActivityUserCenterPersonalInfo extends ActivityBase {

	private static final String TAG = "ActivityUserCenterPersonalInfo";

	private TextView name;
	
	private TextView birthday;
	
	private TextView email;
	
	private CheckBox male;
	private CheckBox female;
	
	private TextView city;
	
	/**
	 * Mirror of what the widgets currently show; updateLastUserInfo rewrites it after every
	 * accepted edit.
	 */
	private UserItem lastUserInfo = new UserItem();
	
	/**
	 * Baseline as last loaded or saved; compared against lastUserInfo to find edits.
	 */
	private UserItem oldUserInfo = new UserItem(); 
	
	/**
	 * Holds only the fields that differ from the baseline; preSumbit rebuilds it on every check,
	 * and the submit button sends it as is.
	 */
	private UserItem submitUserInfo = new UserItem();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_usercenter_personal_info);
		this.initview();
		this.showLoadingDialog("请稍等...");
		// The reply comes back through handleMessage, which dismisses the loading dialog and fills
		// the form.
		NetManager.doGetUserInfo(ApplicationTalvoRa.getInstance().getLoginUserId()); 
	}
	
	private void initview()
	{
		ImageButton btnBack = (ImageButton) this.findViewById(R.id.sys_header_left_btn);
		btnBack.setImageResource(R.drawable.sys_header_back_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityUserCenterPersonalInfo.this.onBackPressed();
			}
		});
		TextView tmpTextView = (TextView) this.findViewById(R.id.sys_header_middle_title);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText("个人信息");
		
		name = (TextView) this.findViewById(R.id.name);
		this.findViewById(R.id.name_container).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityUserCenterPersonalInfo.this.setName();
			}
		});
		
		male = (CheckBox) this.findViewById(R.id.male);
		female = (CheckBox) this.findViewById(R.id.female);
		male.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The two boxes act as one exclusive choice: check clears both and then sets the
				// tapped one, so tapping an already checked box leaves it checked.
				ActivityUserCenterPersonalInfo.this.check(male);
				ActivityUserCenterPersonalInfo.this.updateLastUserInfo();
			}
		});
		female.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				ActivityUserCenterPersonalInfo.this.check(female);
				ActivityUserCenterPersonalInfo.this.updateLastUserInfo();
			}
		});

		birthday = (TextView) this.findViewById(R.id.birthdate);
		this.findViewById(R.id.birthdate_container).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUserCenterPersonalInfo.this.setBirthdate();
			}
		});

		email = (TextView) this.findViewById(R.id.email);
		this.findViewById(R.id.email_container).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityUserCenterPersonalInfo.this.setEmail();
			}
		});

		city = (TextView) this.findViewById(R.id.city);
		this.findViewById(R.id.city_container).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityUserCenterPersonalInfo.this.setCity();
			}
		});
		
		this.findViewById(R.id.submit).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isUserInfoChange also rebuilds submitUserInfo, so the object passed below always
				// holds the current differences.
				if(ActivityUserCenterPersonalInfo.this.isUserInfoChange())
				{
					ActivityUserCenterPersonalInfo.this.showLoadingDialog("请稍等...");
					NetManager.setUserInfo(ApplicationTalvoRa.getInstance().getUserToken(),
							ApplicationTalvoRa.getInstance().getLoginUserId(), 
							ActivityUserCenterPersonalInfo.this.submitUserInfo);
				}
				else
				{
					ActivityUserCenterPersonalInfo.this.showToast("请先修改个人信息");
				}
			}
		});
	}
	
	private void setName()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入昵称");
		
		final EditText input = new EditText(this);
		
		// The filter stops typing past 10 characters; the length test in the OK handler applies
		// the same limit to the trimmed text.
		InputFilter[] filters = {new InputFilter.LengthFilter(10)};
		input.setFilters(filters);

		if(this.lastUserInfo != null) input.setText(this.lastUserInfo.getUserName());
		builder.setView(input);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String str = getStr(input);
						// The text is trimmed first, so input made only of spaces counts as empty
						// and is rejected, leaving the old name shown.
						if (StringUtils.isEmpty(str)) {
							showToast("昵称不能为空或空格");
						} 
						else if(str.length() > 10)
						{
							showToast("昵称不能超过10个字符");
						}
						else {
							name.setText(str);
							
							updateLastUserInfo();
						}
					}
				});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}
	
	public final static int REQUEST_CODE_SET_CITY = 1;
	
	private void setCity()
	{
		Intent intent = new Intent(this, ActivityCityChoose.class);
		// The current city goes to the chooser under the key "city", and onActivityResult reads
		// the result back under the same key.
		if(this.lastUserInfo != null) intent.putExtra("city", this.lastUserInfo.getAddress());
		this.startActivityForResult(intent, REQUEST_CODE_SET_CITY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("data-"+data+":rc-"+requestCode);
		// A null data means the chooser returned nothing, so the city stays unchanged.
		if(data != null)
		{
			switch (requestCode) {
				case REQUEST_CODE_SET_CITY:
					{
						// The widget is written before updateLastUserInfo runs because that method
						// reads every value from the widgets.
						city.setText(data.getStringExtra("city"));
						this.updateLastUserInfo();
					}
					break;
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void setEmail()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入邮箱");
		
		final EditText input = new EditText(this);
		if(this.lastUserInfo != null) input.setText(this.lastUserInfo.getEmail());
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		builder.setView(input);
		
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String str = getStr(input);
						if(false == str.matches("^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w+)+)$"))
						{
							showToast("邮箱格式不正确");
						}
						else
						{
							email.setText(str);
							updateLastUserInfo();
						}
					}
				});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}
	
	private void setBirthdate()
	{
		Date date = null;
		if(this.lastUserInfo != null)
			date = this.lastUserInfo.getDateBirthday();
		else
			date = new Date(88, 7, 8);
		// Date counts years from 1900 and months from zero, and DatePickerDialog also takes a
		// zero-based month, so only the year is shifted.
		int year = date.getYear()+1900;
		int month = date.getMonth();
		int day = date.getDate();
		DatePickerDialog dlg = new DatePickerDialog(this,
				new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based: picking 5 March 2000 gives 2, and the text
						// becomes "2000-03-05".
						birthday.setText(String.format("%04d-%02d-%02d", year, monthOfYear+1, dayOfMonth));
						updateLastUserInfo();
					}
				}, year, month, day);
		dlg.setTitle("选择出生日期");
		dlg.show();
		// The dialog's buttons exist only once it has been shown, so the label is replaced after
		// show.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setText("确定");
	}
	
	@Override
	protected boolean handleMessage(Message msg)
	{
		// Only messages 1035 and 1036 are handled here: 1035 carries the loaded profile under
		// "item", and 1036 carries the save outcome under "msg".
		if(msg.what == 1035  || msg.what == 1036)
		{			
			LogControl.i(TAG, "收到消息了：msg = "+msg.what);
			Bundle lBundle = msg.getData();
			
			LogControl.i(TAG, "lBundle.getString(KEY_TASK_FLAG) = "+lBundle.getString("taskFlag"));
			
			// A missing returnCode reads as -1, which falls through to the generic failure toast.
			int lRetCode = lBundle.getInt("returnCode", -1);
			
			//总码的msg字段 可以告诉操作结果
			String aMsg = lBundle.getString("msg");
			
			switch (msg.what) {
			case 1035:
				{
					this.dismissLoadingDialog();
					
					if(lRetCode == 0)
					{
						UserItem userInfo = (UserItem)lBundle.get("item");
						ApplicationTalvoRa.getInstance().setUserName(userInfo.getUserName());
						this.refresh(userInfo);
						if(userInfo != null)
						{	
							// Two separate copies keep later edits to lastUserInfo from changing
							// the baseline; right after loading they are equal, so nothing counts
							// as changed.
							this.lastUserInfo = this.copy(userInfo);
							this.oldUserInfo = this.copy(this.lastUserInfo);
						}
					}
					else if(lRetCode == -1000)
					{
						showToast("网络太差，操作失败");
					}
					else
					{
						showToast("操作失败");
					}
				}
				break;
			case 1036:
				{
					this.dismissLoadingDialog();
					
					if(lRetCode == 0)
					{
						// With returnCode 0 the msg field still decides the outcome: only "2000"
						// is treated as success, and the other listed values each show their own
						// error toast.
						if("2000".equals(aMsg))
						{
							showToast("个人信息修改成功");
							ApplicationTalvoRa.getInstance().setUserName(getStr(name));
							this.name.setText(ApplicationTalvoRa.getInstance().getUserName());
							// Resetting the baseline to the submitted values makes
							// isUserInfoChange false again, so back no longer asks for
							// confirmation.
							this.oldUserInfo = this.copy(this.lastUserInfo);
						}
						else 
						{
							if(aMsg.equals("0002")) showToast("用户尚未注册");
							else if(aMsg.equals("0009")) showToast("此登录名已被他人用");
							else if(aMsg.equals("0010")) showToast("此邮箱已被他人绑定");
						}
					}
					else if(lRetCode == -1000)
					{
						showToast("网络太差，操作失败");
					}
					else
					{
						showToast("操作失败");
					}
				}
				break;
			}
		}
		
		return false;
	}

	private String getStr(TextView v)
	{
		// Every value read from the form is trimmed, so stored and compared fields carry no
		// leading or trailing spaces.
		return v.getText().toString().trim();
	}
	
	private void check(CheckBox v)
	{
		female.setChecked(false);
		male.setChecked(false);
		
		v.setChecked(true);
	}
	
	private void refresh(UserItem userInfo)
	{
		this.name.setVisibility(View.VISIBLE);
		this.birthday.setVisibility(View.VISIBLE);
		this.email.setVisibility(View.VISIBLE);
		this.city.setVisibility(View.VISIBLE);
		
		this.name.setText(userInfo.getUserName());
		// Sex 1 checks male and 2 checks female; any other value leaves both boxes as they are.
		if(userInfo.getSex() == 1) check(male);
		else if(userInfo.getSex() == 2) check(female);
		this.birthday.setText(userInfo.getBirthday());
		this.email.setText(userInfo.getEmail());
		this.city.setText(userInfo.getAddress());
	}
	
	private void updateLastUserInfo()
	{
		// All fields are read back from the widgets, so the TextViews, not the dialog inputs, are
		// the source of truth for edits.
		this.lastUserInfo.setUserName(this.getStr(name));
		// If neither box is checked, the previous sex value is kept.
		if(female.isChecked())
		{
			this.lastUserInfo.setSex(2);
		}
		else if(male.isChecked())
		{
			this.lastUserInfo.setSex(1);
		}
		
		this.lastUserInfo.setBirthday(this.getStr(birthday));
		
		this.lastUserInfo.setEmail(this.getStr(this.email));
		this.lastUserInfo.setAddress(this.getStr(city));
	}
	
	private UserItem preSumbit()
	{
		this.submitUserInfo = new UserItem();
		
		if(!this.lastUserInfo.getUserName().equals(this.oldUserInfo.getUserName()))
		{
			this.submitUserInfo.setUserName(this.lastUserInfo.getUserName());
		}
		
		if(this.lastUserInfo.getSex() != this.oldUserInfo.getSex())
		{
			this.submitUserInfo.setSex(this.lastUserInfo.getSex());
		}
		
		if(!this.lastUserInfo.getBirthday().equals(this.oldUserInfo.getBirthday()))
		{
			this.submitUserInfo.setBirthday(this.lastUserInfo.getBirthday());
		}
		
		if(!this.lastUserInfo.getEmail().equals(this.oldUserInfo.getEmail()))
		{
			this.submitUserInfo.setEmail(this.lastUserInfo.getEmail());
		}
		
		if(!this.lastUserInfo.getAddress().equals(this.oldUserInfo.getAddress()))
		{
			this.submitUserInfo.setAddress(this.lastUserInfo.getAddress());
		}
		
		return this.submitUserInfo;
	}
	
	private boolean isUserInfoChange()
	{
		this.preSumbit();
		// True when any string field of the differences is non-empty or sex is nonzero.
		return !(
				StringUtils.isEmpty(this.submitUserInfo.getUserName()) &&
				this.submitUserInfo.getSex() == 0 &&
				StringUtils.isEmpty(this.submitUserInfo.getBirthday()) &&
				StringUtils.isEmpty(this.submitUserInfo.getEmail()) &&
				StringUtils.isEmpty(this.submitUserInfo.getAddress())
				);
	}
	
	private UserItem copy(UserItem userItem)
	{
		// Copies the five edited fields into a new item so the snapshots never share one object.
		UserItem ret = new UserItem();
		
		ret.setUserName(userItem.getUserName());
		ret.setSex(userItem.getSex());
		ret.setBirthday(userItem.getBirthday());
		ret.setEmail(userItem.getEmail());
		ret.setAddress(userItem.getAddress());
		
		return ret;
	}

	@Override
	public void onBackPressed()
	{
		// Leaving with unsent edits asks for confirmation; OK finishes the activity, and cancel
		// keeps the page open.
		if(this.isUserInfoChange())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("确认");
			TextView tv = new TextView(this);
			tv.setText("个人信息未提交，确定要退出吗？");
			builder.setView(tv);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							ActivityUserCenterPersonalInfo.this.finish();
						}
					});
			builder.setNegativeButton("取消", null);
			builder.create().show();
		}
		else
			super.onBackPressed();
	}
}
