/*
 * Holds the coupon fields shared by the list-item and detail subclasses. The fields are protected,
 * so those subclasses read them directly in their own toString. couponUseType keeps the raw code 4
 * or 6, exposed for storage by getCouponUseType2Db and tested by the two isTypeFor methods.
 * Defaults are 0 for numbers, empty strings for text and 6 for the use type.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

/**
 * 卡券基本信息
 * */
public class CouponBase implements Serializable
{
	protected static final long serialVersionUID = 1L;
	/** 编号 */
	protected long couponId = 0;
	/** 卡券介绍页面 - 带图片的介绍HTML */
	protected String couponImg = "";
	/** 卡券名称 */
	protected String couponName = "";
	/***
	 * 赞的个数
	 */
	protected int praise = 0;
	/***
	 * 使用卡券方式 取值4 ,6
	 * 
	 * <pre>
	 * 说明
	 * 4 - 出示卡券给司机；6 - 点触“使用”按钮        
	 * </pre>
	 */
	protected int couponUseType = 6;
	/** 优惠券适用vip等级,如其值为2，3代表黄金和白金卡可用,0为普通用户 */
	protected int vip;

	public long getCouponId()
	{
		return couponId;
	}

	public String getCouponImg()
	{
		return couponImg;
	}

	public String getCouponName()
	{
		return couponName;
	}

	public int getPraise()
	{
		return praise;
	}
	
	/** 获得存库的类型：4 - 出示卡券给司机；6 - 点触“使用”按钮 */
	public int getCouponUseType2Db() 
	{
		// Returns the stored code unchanged for writing to the couponUseType column.
		return couponUseType;
	}
	
	/** 是否为出示卡券给司机方式 */
	public boolean isTypeForPrint() 
	{
		// A code other than 4 or 6 set through setCouponUseType makes both this method and
		// isTypeForShow return false.
		return 4 == couponUseType;
	}

	/** 是否为点触“使用”按钮方式 */
	public boolean isTypeForShow()
	{
		return 6 == couponUseType;
	}
	/**获取优惠券vip等级
	 * 取值为0，2，3 */
	public int getVip() {
		return vip;
	}

	public void setCouponId(long couponId)
	{
		this.couponId = couponId;
	}

	public void setCouponImg(String couponUrl)
	{
		this.couponImg = couponUrl;
	}

	public void setCouponName(String name)
	{
		this.couponName = name;
	}

	public void setPraise(int praise)
	{
		this.praise = praise;
	}

	public void setCouponUseType(int type)
	{
		this.couponUseType = type;
	}
	/**设置
	 * 优惠券vip等级
	 * 取值为0,2,3 */
	public void setVip(int vip) 
	{
		this.vip = vip;
	}

	/**
	 * The output omits the serialVersionUID and labels each value with its field name.
	 */
	public String toString()
	{
		String id = " couponId=" + couponId;
		String url = " couponImg=" + couponImg;
		String praise = " praise=" + this.praise;
		String type = " couponUseType=" + couponUseType;
		String name = " couponName=" + couponName;
		String vip = " vip=" + this.vip;
		return "{COUPON_BASE:" + id + url + praise + type + name + vip+"}";
	}

}
