/*
 * Plain serializable record for one exchanged gift or coupon entry. It is filled either field by
 * field through the setters or all at once through the twelve-argument constructor. It holds no
 * logic: every getter returns its field as stored, and nothing checks or converts values. couponId
 * is kept as text here, whereas CouponBase holds its couponId as a long.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

public class ExchangeItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private int id;// 对应数据库id
	private String snCode;// 编码
	private String giftName;// 礼品名称
	private String exchangeDate;// 领取时间
	private String giftCode;// 兑换码



	private String logoPic;// 商家logo
	private int types;// 类型
	private int pageCount;// 总条数
	private String mobile;// 电话
	private String title;
	private String brandName;
	/**
	 * Stored as a String, so it cannot be passed straight to CouponBase.setCouponId, which takes a
	 * long.
	 */
	private String couponId;// 优惠券id



	/**
	 * Leaves every String field null and every int 0 until the setters run.
	 */
	public ExchangeItem() {
		super();
	}



	/**
	 * Arguments are assigned in field order. Neighbouring parameters often share a type: five
	 * Strings follow id, then the two ints types and pageCount. Swapped arguments of the same type
	 * still compile and land in the wrong field.
	 */
	public ExchangeItem(int id, String snCode, String giftName, String exchangeDate,
			String giftCode, String logoPic, int types, int pageCount,
			String mobile, String title, String brandName, String couponId) 
	{
		super();
		this.id = id;
		this.snCode = snCode;
		this.giftName = giftName;
		this.exchangeDate = exchangeDate;
		this.giftCode = giftCode;
		this.logoPic = logoPic;
		this.types = types;
		this.pageCount = pageCount;
		this.mobile = mobile;
		this.title = title;
		this.brandName = brandName;
		this.couponId = couponId;
	}


	/**优惠券在列表的需要显示这个字段*/
	public String getTitle() {
		return title;
	}



	public void setTitle(String title) {
		this.title = title;
	}



	/**充值类型的需要显示这个，其他卡券类型不用显示*/
	public String getBrandName() {
		return brandName;
	}



	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}



	/**优惠券编号*/
	public String getCouponId() {
		return couponId;
	}



	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}





	/**
	 * Stored as given; nothing in this class limits it to a fixed set of values.
	 */
	public int getTypes() {
		return types;
	}



	public void setTypes(int types) {
		this.types = types;
	}



	public int getId() {
		return id;
	}



	public void setId(int id) {
		this.id = id;
	}




	public String getSnCode() {
		return snCode;
	}



	public void setSnCode(String snCode) {
		this.snCode = snCode;
	}



	public String getGiftName() {
		return giftName;
	}



	public void setGiftName(String giftName) {
		this.giftName = giftName;
	}



	public String getExchangeDate() {
		return exchangeDate;
	}



	public void setExchangeDate(String exchangeDate) {
		this.exchangeDate = exchangeDate;
	}



	public String getGiftCode() {
		return giftCode;
	}



	public void setGiftCode(String giftCode) {
		this.giftCode = giftCode;
	}



	public String getLogoPic() {
		return logoPic;
	}



	public void setLogoPic(String logoPic) {
		this.logoPic = logoPic;
	}



	public int getPageCount() {
		return pageCount;
	}



	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}



	public String getMobile() {
		return mobile;
	}



	public void setMobile(String mobile) {
		this.mobile = mobile;
	}



	/**
	 * Prints all twelve fields in the same order as the constructor parameters.
	 */
	@Override
	public String toString() {
		return "ExchangeItem [id=" + id + ", snCode=" + snCode
				+ ", giftName=" + giftName + ", exchangeDate=" + exchangeDate
				+ ", giftCode=" + giftCode + ", logoPic=" + logoPic + ", types="
				+ types + ", pageCount=" + pageCount + ", mobile=" + mobile+
				", title=" + title + ", brandName=" + brandName + ", couponId="
				+ couponId + "]";
	}

}
