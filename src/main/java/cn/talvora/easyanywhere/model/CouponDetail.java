/*
 * Adds the rule texts, favourite flag, expiry flag, prices and cache insert time to the shared
 * coupon fields, and defines the t_coupon_detail cache table that stores them. Some values have a
 * separate form for the database: favourite as 1 or 0, expiry as its raw int, and insert time as
 * whole seconds. The constructor stamps the insert time and blanks the prices, so a new object is
 * ready to cache without further setup.
 */
package cn.talvora.easyanywhere.model;

/**
 * 卡券详细信息类别（用在卡券详情界面）.
 */
public class CouponDetail extends CouponBase {
	/** 缓存表名字 */
	public static final String TABLE_NAME = "t_coupon_detail";
	
	// 以下为table field start
	/** 数据库主键名 */
	public static final String FIELD_ID = "ID";
	/** 编号 */
	public static final String FIELD_COUPONID = "couponId";
	/** 卡券名称 */
	public static final String FIELD_COUPONNAME = "couponName";
	/** 卡券图片 */
	public static final String FIELD_COUPONIMAGE = "couponImage";
	/** 使用规则 */
	public static final String FIELD_COUPONRULE = "couponRule";
	/** 赞的个数存储于缓存 */
	public static final String FIELD_PRAISENUM = "praise";
	/** 是否收藏 存储于缓存 1 - 收藏 0 - 未收藏 */
	public static final String FIELD_FAVORITE = "favorite";
    /** 使用规则说明 */
    public static final String FIELD_EXPLAIN = "explain";
    /** 使用规则备注说明 */
    public static final String FIELD_REMARK = "remark";
    /** 缓存插入时间 */
    public static final String FIELD_INSERT_DT = "insert_dt";
    /** 使用方式 （4 - 出示卡券给司机；6 - 点触“使用”按钮 ） */
    public static final String FIELD_COUPUN_USETYPE = "couponUseType";
    /** 使用VIP （2 黄金；3白金）， 0为普通用户*/
    public static final String FIELD_VIP = "vip";
    /** 优惠券原价 */
    public static final String FIELD_ORIGINALPRICE = "originalprice";
    /** 优惠券卖价 */
    public static final String FIELD_SALEPRICE = "saleprice";
	
	/**
	 * Holds fourteen names in the same order as the columns of TABLE_CREATE, beginning with the
	 * auto-increment ID.
	 */
	public static final String[] fields = { FIELD_ID, FIELD_COUPONID, FIELD_COUPONNAME, FIELD_COUPONIMAGE, FIELD_COUPONRULE,
			FIELD_PRAISENUM, FIELD_FAVORITE, FIELD_EXPLAIN, FIELD_REMARK, FIELD_INSERT_DT, FIELD_COUPUN_USETYPE, FIELD_VIP, FIELD_ORIGINALPRICE, FIELD_SALEPRICE};
	// 以下为table field end
	
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ FIELD_COUPONID + " int, " + FIELD_COUPONNAME + " varchar, " +  FIELD_COUPONIMAGE + " varchar, " 
			+ FIELD_COUPONRULE + " varchar, " + FIELD_PRAISENUM + " int, " 
			+ FIELD_FAVORITE + " int, " + FIELD_EXPLAIN + " varchar, " + FIELD_REMARK + " varchar, " + FIELD_INSERT_DT + " int, "
			+ FIELD_COUPUN_USETYPE + " int, " + FIELD_VIP + " varchar, " + FIELD_ORIGINALPRICE + " varchar, " + FIELD_SALEPRICE + " varchar );";
	
	/**
	 * Removes every cached detail row but keeps the table.
	 */
	public static final String TABLE_TRUNCATE = "DELETE FROM " + TABLE_NAME;
	
	/**
	 * Removes the table itself; TABLE_CREATE can rebuild it because it uses IF NOT EXISTS.
	 */
	public static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
	
	/** 主键 */
	protected long id = 0;
	/** 使用规则备注说明 */
	private String remark = "";
	/** 使用规则说明 */
	private String explain = "";
	
	/** 使用规则 */
	protected String rule = "";
	
	/** 是否收藏 */
	private boolean favorite = false;
	
	/** 获取数据时候插入缓存库的时间 */
	private long insertdt;
	/** 是否失效：1为暂未失效，其他为失效 */
	private int expired = 0;
	
	/** 优惠券原价 */
    private String originalprice;
    /** 优惠券卖价 */
    private String saleprice;
    
    /** 获取优惠券卖价 */
    public String getSaleprice() {return this.saleprice;}
    
    /** 设置优惠券卖价 */
    public void setSaleprice(String saleprice) {this.saleprice=saleprice;}
    
    /** 获取优惠券原价 */
    public String getOriginalprice() {return this.originalprice;}
    
    /** 设置优惠券原价 */
    public void setOriginalprice(String originalprice) {this.originalprice=originalprice;}
	
	/**
	 * The insert time is in whole seconds: 1234567 ms from currentTimeMillis becomes 1234 after
	 * integer division, so insert_dt must be compared against seconds. The prices start as empty
	 * strings, so they read as text rather than null until a setter passes null.
	 */
	public CouponDetail() 
	{
		setInsertDt(System.currentTimeMillis()/1000);
		originalprice="";
		saleprice="";
	}
	
	/** 获取数据库主键值 */
	public long getId() {return this.id;}
	
	/** 获取使用规则 */
	public String getRule() {return this.rule;}
	
	/** 获取说明 */
	public String getExplain() {return this.explain;}
	
	/** 获取使用规则备注说明 */
	public String getRemark() {return this.remark;}
	
	/** 获取收藏状态 */
	public boolean isFavorite() {return this.favorite;}
	
	/***
	 * 获取存库用的收藏状态：1 - 收藏；0 - 未收藏
	 */
	public int isFavorite2Db() {return this.favorite?1:0;}
	
	/** 获取数据获取时间，存储于本地 */
	public long getInsertDt() {return this.insertdt;}
	
	/** 卡券是否过期 */
	public boolean isexpired() 
	{
		// Only the value 1 means still valid. The default 0 and any other code return true, so a
		// newly built detail counts as expired until setIsexpired(1) is called.
		return expired!=1?true:false;
	}
	/** 卡券是否过期 */
	public int isExpired2Db() 
	{
		// Returns the raw code unchanged, for example 1 for a valid coupon.
		return 	expired;
	}
	
	/** 获取优惠券vip等级*/
	@Override
	public int getVip(){return this.vip;}
	
	/** 设置是否过期 */
	public void setIsexpired(int expire) 
	{
		this.expired = expire;
	}
	
	/**设置数据库主键值 */
	public void setId(long id) 
	{
		// Sets the local cache key, which is separate from the couponId inherited from CouponBase.
		this.id = id;
	}
	
	/**设置使用规则，可以为html直接解析 */
	public void setRule(String rule) 
	{
		this.rule = rule;
	}
	
	/** 设置说明 */
	public void setExplain(String explain) 
	{
		this.explain = explain;
	}
	
	/** 设置备注 */
	public void setRemark(String remark) 
	{
		this.remark = remark;
	}
	
	/***
	 * 设置收藏状态
	 */
	public void setFavorite(boolean favorite) {this.favorite = favorite;}
	
	/** 根据数据库取值设置收藏状态：1 - 收藏；其他 - 未收藏 ***/
	public void setFavoriteFromDb(int favorite) {this.favorite = 1==favorite?true:false;}
	
	/** 设置缓存插入时间 */
	public void setInsertDt(long dateUnix64) {this.insertdt = dateUnix64;}
	
	/** 设置优惠券vip等级
	 *  取值为0,2,3*/
	@Override
	public void setVip(int vip) {this.vip=vip;}

	/**
	 * Lists this class's own fields first, then the inherited coupon fields including
	 * couponUseType and vip.
	 */
	@Override
	public String toString()
	{
		return "CouponDetail [id=" + id + ", rule=" + rule
				+ ", favorite=" + favorite + ", insertdt=" + insertdt
				+ ", expired=" + expired + ", explain=" + explain
				+ ", remark=" + remark+ ", saleprice=" + saleprice
				+ ", originalprice=" + originalprice+ ", couponId=" + couponId
				+ ", couponImg=" + couponImg + ", couponName=" + couponName + ", praise=" + this.praise
				+ ", couponUseType=" + this.couponUseType + ", vip=" + this.vip + "]";
	}
}
