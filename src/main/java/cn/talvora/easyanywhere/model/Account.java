/*
 * Serializable account record whose getters and setters store raw values. The display helpers pick
 * a label, a number title, an icon and a grade by matching accountType against the three
 * ACCOUNT_TYPE_ constants. Expiry is held in two independent places: expireDate, which is only
 * formatted for display, and the state flag, which alone decides isOutOfDate. Setting one never
 * updates the other.
 */
package cn.talvora.easyanywhere.model;

import cn.talvora.easyanywhere.R;
import cn.talvora.easyanywhere.common.utils.DateUtil;

import java.io.Serializable;

/***
 * 账户类
 */
public class Account implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** 包月账户 */
	public static final int ACCOUNT_TYPE_MONTHLY_PAYAMENT = 1;
	/** Easy卡账户 */
	public static final int ACCOUNT_TYPE_EASY_CARD = 2;
	/** 线上账户 */
	public static final int ACCOUNT_TYPE_ON_LINE = 3;

	/** 账户编号 */
	private long accountId;
	/** 包月手机号码 */
	private String moblie;
	/** 账户类型：目前有3种：包月，easy卡，线上版.见ACCOUNT_TYPE_开头的常量，比如包月账户为：ACCOUNT_TYPE_MONTHLY_PAYAMENT */
	private long accountType;
	/***
	 * 注册时间
	 */
	private long registerTime;
	/***
	 * 账户卡号
	 */
	private String accountNumber;

	/**
	 * Passed as is to DateUtil.getTimeFormat with the pattern yyyy-MM-dd by getStringExpireDate.
	 */
	private long expireDate;

	private String loginName;

	private long memberId;

	private long memberRegisterTime;
	
	/** 账户状态：默认为1，0表示已过期 */
	private int state = 1;
	
	public long getExpireDate()
	{
		return expireDate;
	}

	public void setExpireDate(long date)
	{
		this.expireDate = date;
	}

	public long getAccountId()
	{
		return accountId;
	}

	public void setAccountId(long accountId)
	{
		this.accountId = accountId;
	}

	public String getMoblie()
	{
		return moblie;
	}

	public void setMoblie(String moblie)
	{
		this.moblie = moblie;
	}

	/**
	 * The type is a long while the constants are int, so each comparison widens the constant; a
	 * stored 2 still matches ACCOUNT_TYPE_EASY_CARD.
	 */
	public long getAccountType()
	{
		return accountType;
	}

	public void setAccountType(long accountType)
	{
		this.accountType = accountType;
	}

	public long getRegisterTime()
	{
		return registerTime;
	}

	public void setRegisterTime(long registerTime)
	{
		this.registerTime = registerTime;
	}

	public String getAccountNumber()
	{
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber)
	{
		this.accountNumber = accountNumber;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public long getMemberId()
	{
		return memberId;
	}

	public void setMemberId(long memberId)
	{
		this.memberId = memberId;
	}

	public long getMemberRegisterTime()
	{
		return memberRegisterTime;
	}

	public void setMemberRegisterTime(long memberRegisterTime)
	{
		this.memberRegisterTime = memberRegisterTime;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	/** 获得账户类型：目前有3种：包月，easy卡，线上版 */
	public String getStringAccountType()
	{
		// Any other type gives an empty string.
		return ACCOUNT_TYPE_MONTHLY_PAYAMENT == accountType ? "包月账户"
				: ACCOUNT_TYPE_EASY_CARD == accountType ? "EASY卡账户"
				: ACCOUNT_TYPE_ON_LINE == accountType ? "线上账户" : "";
	}

	/** 获得账号类型对应的号码标题，用于显示在主页 */
	public String getStringAccountNumTitle()
	{
		// Uses the same three-way match as getStringAccountType, so both return empty text for the
		// same unknown types.
		return ACCOUNT_TYPE_MONTHLY_PAYAMENT == accountType ? "包月手机："
				: ACCOUNT_TYPE_EASY_CARD == accountType ? "EASY卡号："
				: ACCOUNT_TYPE_ON_LINE == accountType ? "线上账户号：" : "";
	}

	/** 获得账号到期时间对应的标题，用于显示在主页 */
	public String getStringExpireDateTitle()
	{
		return "到期时间：";
	}

	/** 账户类型对应的icon图标 */
	public int getIconResouceId()
	{
		// An unknown type falls back to a colour resource instead of a drawable, so the caller
		// gets a transparent fill rather than an icon.
		return ACCOUNT_TYPE_MONTHLY_PAYAMENT == accountType ? R.drawable.icon_monthly_payment
				: ACCOUNT_TYPE_EASY_CARD == accountType ? R.drawable.icon_easy_card
						: ACCOUNT_TYPE_ON_LINE == accountType ? R.drawable.icon_on_line
								: R.color.transparent;
	}

	/** 返回账户到期时间字符串 yyyy-MM-dd 格式 */
	public String getStringExpireDate()
	{
		return DateUtil.getTimeFormat(expireDate, "yyyy-MM-dd");
	}

	/**获取用户卡的等级 0未知 1普通 2黄金 3白金*/
	public int getUserGrade()
	{
		// Type 1 (monthly) gives 2, type 2 (Easy card) gives 3, type 3 (online) gives 1, and any
		// other type gives 0. For example, accountType 2 returns grade 3.
		return ACCOUNT_TYPE_MONTHLY_PAYAMENT == accountType ? 2 : ACCOUNT_TYPE_EASY_CARD == accountType ? 3
				: ACCOUNT_TYPE_ON_LINE == accountType ? 1 : 0;
}

	/** 账户是否已过期 */
	public boolean isOutOfDate() 
	{
		// Only state 0 counts as expired. The default 1 and any other value, such as 2 or -1, read
		// as not expired whatever expireDate holds.
		return 0 == state ? true : false;
	}

	@Override
	public String toString()
	{
		// Prints only the id, with no separator; an accountId of 42 gives accountId42.
		return "accountId" + accountId;
	}

}
