/*
 * Plain holder for an error report on a merchant or coupon. Every field is a String that starts
 * empty, so a report with only some fields set carries empty strings, not nulls, for the rest. The
 * ids couponId and merchantId are kept as strings, while other models hold ids as long. It does
 * not implement Serializable.
 */
package cn.talvora.easyanywhere.model;

/**
 * 商家/优惠券报错信息
 */
public class ErrorReport {

	private String companyAddress = "";
	/**
	 * The coordinates are one string, not split into longitude and latitude as SingleMapItem has
	 * them.
	 */
	private String companyCoord = "";
	private String companyName = "";
	private String companyNoExecute = "";
	private String companyPhone = "";
	private String couponId = "";
	private String merchantId = "";
	private String mobile = "";
	private String remake = "";
	private String rests = "";
	private String source = "";

	public String getCompanyAddress() {
		return companyAddress;
	}

	/**
	 * The setters store whatever is passed, null included, so the empty defaults hold only until a
	 * setter runs.
	 */
	public void setCompanyAddress(String companyAddress) {
		this.companyAddress = companyAddress;
	}

	public String getCompanyCoord() {
		return companyCoord;
	}

	public void setCompanyCoord(String companyCoord) {
		this.companyCoord = companyCoord;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyNoExecute() {
		return companyNoExecute;
	}

	public void setCompanyNoExecute(String companyNoExecute) {
		this.companyNoExecute = companyNoExecute;
	}

	public String getCompanyPhone() {
		return companyPhone;
	}

	public void setCompanyPhone(String companyPhone) {
		this.companyPhone = companyPhone;
	}

	public String getCouponId() {
		return couponId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getRemake() {
		return remake;
	}

	public void setRemake(String remake) {
		this.remake = remake;
	}

	public String getRests() {
		return rests;
	}

	public void setRests(String rests) {
		this.rests = rests;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
