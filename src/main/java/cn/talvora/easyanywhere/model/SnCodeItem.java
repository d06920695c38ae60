/*
 * Holds the formatted body of a response that returns an SN code: a result code, the code itself,
 * its expiry, the coupon name and a code image, all kept as strings.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

/**
 * 用于返回sn码 body 的数据格式化
 */
public class SnCodeItem implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * All five fields start as null and stay so until their setters run. The result code is text,
	 * so it has to be compared as a string, not as a number.
	 */
	private String mResultCode;
	private String mSnCode;
	private String mSnExpired;
	private String mCouponName;
	private String mSnCodeImage;

	public String getmSnCodeImage() {
		return mSnCodeImage;
	}

	public void setmSnCodeImage(String mSnCodeImage) {
		this.mSnCodeImage = mSnCodeImage;
	}

	public String getmResultCode() {
		return mResultCode;
	}

	public void setmResultCode(String mResultCode) {
		this.mResultCode = mResultCode;
	}

	public String getmSnCode() {
		return mSnCode;
	}

	public void setmSnCode(String mSnCode) {
		this.mSnCode = mSnCode;
	}

	public String getmSnExpired() {
		return mSnExpired;
	}

	public void setmSnExpired(String mSnExpired) {
		this.mSnExpired = mSnExpired;
	}

	public String getmCouponName() {
		return mCouponName;
	}
	
	public void setmCouponName(String mCouponName) {
		this.mCouponName = mCouponName;
	}
}
