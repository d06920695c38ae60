/*
 * Adds a local row key and a validity text to the shared coupon fields for entries in the coupon
 * list, and defines the t_coupon_list cache table. The column constants feed both the fields array
 * and TABLE_CREATE in matching order. vip is an int in the object but is stored in a varchar
 * column named couponUseVip.
 */
package cn.talvora.easyanywhere.model;

/**
 * 卡券列表项
 */
public class CouponItem extends CouponBase {
	/** 缓存表名字 */
	public static final String TABLE_NAME = "t_coupon_list";

	// 以下为table field start
	/** 数据库主键名 */
	public static final String FIELD_ID = "ID";
	
	/** 编号 */
	public static final String FIELD_COUPONID = "couponId";
	/** 卡券介绍页面 - 带图片的介绍HTML */
	public static final String FIELD_COUPONIMAGE = "couponImage";
	/** 卡券名称 */
	public static final String FIELD_COUPONNAME = "couponName";
	/** 赞的个数存储于缓存 */
	public static final String FIELD_PRAISENUM = "praise";
	/** 优惠券有效时间 */
	public static final String FIELD_INDATE = "indate";
	/** 使用方式  取值4,6*/
	public static final String FIELD_COUPUN_USETYPE = "couponUseType";
	/** 优惠券适用VIP等级 */
	public static final String FIELD_COUPUN_VIP = "couponUseVip";
	
	/**
	 * Holds eight names that match the eight columns of TABLE_CREATE position by position, with
	 * FIELD_COUPUN_VIP last.
	 */
	public static final String[] fields = 
	{ FIELD_ID, FIELD_COUPONID, FIELD_COUPONNAME, FIELD_COUPONIMAGE,
		FIELD_INDATE, FIELD_PRAISENUM, FIELD_COUPUN_USETYPE,FIELD_COUPUN_VIP};
	// 以下为table field end
	
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ FIELD_COUPONID + " int, "+ FIELD_COUPONNAME + " varchar, "+  FIELD_COUPONIMAGE + " varchar, "
			+ FIELD_INDATE + " varchar, " +FIELD_PRAISENUM + " int, "+ FIELD_COUPUN_USETYPE + " int,"+FIELD_COUPUN_VIP+" varchar );";
			
	/**
	 * Empties the list cache while keeping its table, unlike TABLE_DROP.
	 */
	public static final String TABLE_TRUNCATE = "DELETE FROM " + TABLE_NAME;
	
	public static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

	/** 数据库主键ID */
	protected long id = 0;
	/** 有效时间 */
	protected String indate = "";
	
	/** 获取数据库标记ID */
	public long getId() {return this.id;}
	
	/** 获取有效时间 */
	public String getIndate() {return this.indate;}
	
	/** 设置数据库标记ID */
	public void setId(long id) {this.id = id;}
	
	/** 设置有效时间 */
	public void setIndate(String indate) {this.indate = indate;}
	
	/**
	 * Leaves out couponUseType, unlike CouponBase.toString, so two items that differ only in use
	 * type print the same.
	 */
	@Override
	public String toString()
	{
		String id = " id=" + this.id;
		String cid = " couponId=" + this.couponId;
		String url = " couponImg=" + this.couponImg;
		String name = " couponName=" + this.couponName;
		String time = " indate=" + this.indate;
		String praise = " praise=" + this.praise;
		String vip = " vip=" + this.vip;
		
		return "{COUPON_ITEM:" + id + cid + url + name + time + praise+vip+"}";
	}
}
