/*
 * Holds one coupon owned by the user and defines the SQLite table t_user_coupon it is stored in.
 * The FIELD_ constants build both TABLE_CREATE and the fields array, which list the 18 columns in
 * the same order. Coupon id, name, image, praise and use type are read from CouponBase fields,
 * while this class adds merchant, location, serial-code, print-date and vip data and overrides the
 * vip accessors declared by CouponBase. Flags go to the database as 1/0 through the *2Db getters
 * and come back through the *FromDb setters.
 */
package cn.talvora.easyanywhere.model;

public class UserCouponItem extends CouponBase
{
	public static final String FIELD_ID = "ID";
	public static final String FIELD_PRAISENUM = "praise";
	public static final String FIELD_FAVORITE = "favorite";
	public static final String FIELD_INSERT_DT = "insert_dt";
	public static final String FIELD_EXPIRED = "expired";
	public static final String FIELD_COUPONID = "couponId";
	public static final String FIELD_COUPONNAME = "couponName";
	public static final String FIELD_COUPONIMAGE = "couponImage";
	public static final String FIELD_COUPONRULE = "couponRule";
	public static final String FIELD_MERCHANTID = "merchantId";
	public static final String FIELD_MERCHANTNAME = "merchantName";
	public static final String FIELD_LONGITUDE = "longitude";
	public static final String FIELD_LATITUDE = "latitude";
	public static final String FIELD_SNCODE = "snCode";
	public static final String FIELD_EXPIRE = "snExpire";
	public static final String FIELD_COUPUN_USETYPE = "couponUseType";
	public static final String FIELD_COUPUN_PRINTYXDATE = "printyxdate";
	public static final String FIELD_VIP = "vip";

	public static final String TABLE_NAME  = "t_user_coupon";
	/**
	 * Shares the first 16 columns with the history table but ends with printyxdate and vip instead
	 * of userId and snCodeImage; vip is declared varchar though the bean keeps it as int.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME+" ("
			+ FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ FIELD_COUPONID + " int,"
			+ FIELD_COUPONNAME + " varchar,"
			+ FIELD_COUPONIMAGE + " varchar,"
			+ FIELD_COUPONRULE + " varchar,"
			
			+ FIELD_PRAISENUM +" int,"
			+ FIELD_FAVORITE +" int,"
			+ FIELD_INSERT_DT+" int,"
			+ FIELD_EXPIRED +" int,"
			+ FIELD_MERCHANTID+" int,"
			+ FIELD_MERCHANTNAME+" varchar,"
			+ FIELD_LONGITUDE +" varchar,"
			+ FIELD_LATITUDE +" varchar,"
			+ FIELD_SNCODE +" varchar,"
			+ FIELD_EXPIRE +" varchar,"
			+ FIELD_COUPUN_USETYPE +" int," 
			+ FIELD_COUPUN_PRINTYXDATE +" varchar,"
			+ FIELD_VIP +" varchar"
			+ ");";
	public static final String TABLE_DROP = "DROP TABLE IF EXISTS "
			+ TABLE_NAME; 
	/**
	 * Empties every row while keeping the table, unlike TABLE_DROP which removes it.
	 */
	public static final String TABLE_TRUNCATE = "DELETE FROM "
			+ TABLE_NAME; 
	
	/**
	 * Projection in TABLE_CREATE order, so index 15 is couponUseType, 16 is printyxdate and 17 is
	 * vip when reading by position.
	 */
	public  static final String[] fields = { FIELD_ID, FIELD_COUPONID, FIELD_COUPONNAME, FIELD_COUPONIMAGE, FIELD_COUPONRULE, FIELD_PRAISENUM, FIELD_FAVORITE,
			FIELD_INSERT_DT,FIELD_EXPIRED,FIELD_MERCHANTID,FIELD_MERCHANTNAME,FIELD_LONGITUDE,FIELD_LATITUDE,FIELD_SNCODE,FIELD_EXPIRE, FIELD_COUPUN_USETYPE,FIELD_COUPUN_PRINTYXDATE,FIELD_VIP};

	/**
	 * 0 marks an item not yet taken from or stored in the table.
	 */
	protected long id=0;
	protected String snExpire="";
	protected String snCode="";
	protected String latitude="";
	protected String longitude="";
	protected String merchantName="";
	protected long merchantId=0;
	protected String rule="";
	protected boolean expired=false;
	protected boolean favorite=false;
	protected long insertdt;
	/**
	 * Starts as null, unlike the text fields above that start as "".
	 */
	protected String printyxdate;
	protected int vip;
	/**
	 * Sets the insert time to the current Unix time in seconds, e.g. 12,999 ms truncates to 12.
	 */
	public UserCouponItem()
	{
		setInsertDt(System.currentTimeMillis()/1000);
	}
	public long getId()
	{
		return id;
	}
	
	public String getRule()
	{
		return rule;
	}
	public boolean isFavorite()
	{
		return favorite;
	}
	/**
	 * Returns 1 for true and 0 for false, matching the int favorite column.
	 */
	public int isFavorite2Db()
	{
		return favorite?1:0;
	}
	public long getInsertDt()
	{
		return insertdt;
	}
	public boolean isExpired()
	{
		return expired;
	}
	/**
	 * Same 1/0 mapping as isFavorite2Db, returned as long.
	 */
	public long isExpired2Db()
	{
		return expired?1:0;
	}
	public long getMerchantId()
	{
		return merchantId;
	}
	public String getMerchantName()
	{
		return merchantName;
	}
	public String getLongitude()
	{
		return longitude;
	}
	public String getLatitude()
	{
		return latitude;
	}
	public String getSnCode()
	{
		return this.snCode;
	}
	public String getSnExpire()
	{
		return this.snExpire;
	}
	/**
	 * The vip level lives in this class's own field, so CouponBase code that calls getVip or
	 * setVip reaches this value.
	 */
	@Override
	public int getVip()
	{
		return vip;
	}
	
	@Override
	public void setVip(int vip)
	{
		this.vip=vip;
	}
	public String getPrintyxdate()
	{
		return this.printyxdate;
	}
	public void setPrintyxdate(String printyxdate)
	{
		this.printyxdate=printyxdate;
	}
	public void setId(long id)
	{
		this.id=id;
	}
	public void setRule(String rule)
	{
		this.rule=rule;
	}
	public void setFavorite(boolean favorite)
	{
		this.favorite=favorite;
	}
	/**
	 * Only the stored value 1 is true; any other number, including 2, reads as false.
	 */
	public void setFavoriteFromDb(int favorite)
	{
		this.favorite=1==favorite;
	}
	public void setInsertDt(long insertdt)
	{
		this.insertdt=insertdt;
	}
	public void setExpired(boolean expired)
	{
		this.expired=expired;
	}
	/**
	 * Only 1 marks the coupon expired; 0 or any other value clears the flag.
	 */
	public void setExpiredFromDb(int expired)
	{
		this.expired=1==expired;
	}
	public void setMerchantId(long merchantId)
	{
		this.merchantId=merchantId;
	}
	public void setMerchantName(String merchantName)
	{
		this.merchantName=merchantName;
	}
	/**
	 * Keeps the argument's toString text so numbers and strings both fit the varchar column; a
	 * null argument throws NullPointerException.
	 */
	public void setLongitude(Object longitude)
	{
		this.longitude=longitude.toString();
	}
	public void setLatitude(Object latitude)
	{
		this.latitude=latitude.toString();
	}
	public void setSnCode(String snCode)
	{
		this.snCode=snCode;
	}
	public void setSnExpire(String snExpire)
	{
		this.snExpire=snExpire;
	}
	
	/**
	 * Debug text whose entries each start with a space, except vip, which is written without "="
	 * right after the rule, e.g. "... rule=Rvip1}".
	 */
	@Override
	public String toString()
	{
		String result = "";
		String id = " id" + "=" + this.id;
		String couponId = " couponId" + "=" + this.couponId;
		String couponImg = " couponImg" + "=" + this.couponImg;
		String praise = " praise" + "=" + this.praise;
		String couponUsetype = " couponUseType" + "=" + this.couponUseType;
		String printyxdate = " printyxdate" + "=" + this.printyxdate;
		String favorite = " favorite" + "=" + this.favorite;
		String expired = " expired" + "=" + this.expired;
		String merchantId = " merchantId" + "=" + this.merchantId;
		String merchantName = " merchantName" + "=" + this.merchantName;
		String longitude = " longitude" + "=" + this.longitude;
		String latitude = " latitude" + "=" + this.latitude;
		String snCode = " snCode" + "=" + this.snCode;
		String snExpire = " snExpire" + "=" + this.snExpire;
		String couponName = " couponName" + "=" + this.couponName;
		String couponRule = " rule" + "=" + this.rule;
		String vip="vip"+this.vip;
		result = "{" + "USER_COUPON_ITEM" + ":" + id
				+ couponId + couponImg + praise + couponUsetype + printyxdate+favorite + expired
				+ merchantId +merchantName + longitude + latitude + snCode + snExpire
				+couponName+couponRule
				+vip+"}";
		return result;
	}
	
}
