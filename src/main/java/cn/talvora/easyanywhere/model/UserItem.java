/*
 * Serializable user record that holds both the login result and the editable profile. Every field
 * has a getter and setter that store values as given. getDateBirthday turns the birthday string
 * into a Date with a fixed fallback, and toString prints the account fields with the login
 * message.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用户信息：登录结果(msg、token、等级、到期时间ms、id)和个人资料(sex 0：未设置 1：男 2：女，birthday为yyyy-MM-dd)
 */
public class UserItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private String msg = "";
	private long id;
	private long accountId;
	private String mobile = "";
	private String token = "";
	private int usergrade;
	/**
	 * A long holding the expiry in milliseconds, defaulting to 0 until set.
	 */
	private long expiredate;
	private String userName = "";
	/**
	 * Defaults to 0, which means not set.
	 */
	private int sex;
	private String birthday = "";
	private String email = "";
	private String address = "";

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getUsergrade() {
		return usergrade;
	}

	public void setUsergrade(int usergrade) {
		this.usergrade = usergrade;
	}

	public long getExpiredate() {
		return expiredate;
	}

	public void setExpiredate(long expiredate) {
		this.expiredate = expiredate;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	/**
	 * 生日转为Date，未设置或格式不对时为1988-08-08
	 */
	@SuppressWarnings("deprecation")
	public Date getDateBirthday() {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(birthday);
		} catch (Exception e) {
			// The deprecated constructor counts years from 1900 and months from 0, so these
			// arguments give the fallback day.
			return new Date(88, 7, 8);
		}
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String toString() {
		return "UserItem [id=" + id + ", accountId=" + accountId + ", mobile=" + mobile + ", userName=" + userName
				+ ", usergrade=" + usergrade + ", expiredate=" + expiredate + ", msg=" + msg + "]";
	}
}
