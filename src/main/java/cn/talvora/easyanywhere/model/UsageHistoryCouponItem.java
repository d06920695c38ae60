/*
 * Holds one coupon-usage history record and defines the SQLite table t_my_user_history_coupon it
 * is stored in. The FIELD_ constants name the columns and feed both TABLE_CREATE and the fields
 * array, which list the 18 columns in the same order. Coupon id, name, image, praise and use type
 * are read from CouponBase fields; this class adds merchant, location, serial-code, user and
 * status data. Boolean flags are written as 1/0 through the *2Db getters and read back through the
 * *FromDb setters.
 */
package cn.talvora.easyanywhere.model;

public class UsageHistoryCouponItem extends CouponBase
{
	private static final long serialVersionUID = 1L;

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
	public static final String FIELD_SNCODE_IMAGE = "snCodeImage";
	public static final String FIELD_EXPIRE = "snExpire";
	public static final String FIELD_USER_ID = "userId";
	public static final String FIELD_COUPUN_USETYPE ="couponUseType";

	/**
	 * Schema text, run with an SQLite-style AUTOINCREMENT key; flags and the insert time are int
	 * columns, while coordinates and the serial expiry are kept as text.
	 */
	public static final String TABLE_NAME  = "t_my_user_history_coupon";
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
			+ FIELD_USER_ID +" varchar," 
			+ FIELD_COUPUN_USETYPE +" int ," 
			+ FIELD_SNCODE_IMAGE +" varchar"
			+ ");";
	public static final String TABLE_DROP = "DROP TABLE IF EXISTS "
			+ TABLE_NAME; 
	/**
	 * Removes every row but keeps the table and its schema, unlike TABLE_DROP.
	 */
	public static final String TABLE_TRUNCATE = "DELETE FROM "
			+ TABLE_NAME; 
	
	/**
	 * Column projection in the same order as TABLE_CREATE, so a positional read of index 0 yields
	 * ID and index 17 yields snCodeImage; a new column must be added to both in the same place.
	 */
	public  static final String[] fields = { FIELD_ID, FIELD_COUPONID, FIELD_COUPONNAME, FIELD_COUPONIMAGE, FIELD_COUPONRULE, FIELD_PRAISENUM, FIELD_FAVORITE,
			FIELD_INSERT_DT,FIELD_EXPIRED,FIELD_MERCHANTID,FIELD_MERCHANTNAME,FIELD_LONGITUDE,FIELD_LATITUDE,FIELD_SNCODE,FIELD_EXPIRE,FIELD_USER_ID,FIELD_COUPUN_USETYPE,FIELD_SNCODE_IMAGE};

	/**
	 * Row key; 0 means the item has not been read from or stored in the table.
	 */
	protected long id=0;
	/**
	 * Text fields start as empty strings, so toString and database writes see "" rather than null
	 * until set.
	 */
	protected String snCodeImage="";
	protected String snExpire="";
	protected String snCode="";
	protected String latitude="";
	protected String longitude="";
	protected String merchantName="";
	protected long merchantId;
	protected String rule="";
	protected boolean expired=false;
	protected boolean favorite=false;
	/**
	 * New items get the current Unix time in seconds (DBUseHistoryCoupon.deleteExpired compares it).
	 */
	protected long insertdt;
	/**
	 * Unlike the other text fields this starts as null, and toString then shows userId=null.
	 */
	protected String userId;
	/**
	 * Stamps the insert time when the item is built, so a freshly created item already carries the
	 * time it is stored with.
	 */
	public UsageHistoryCouponItem()
	{
		// Milliseconds divided by 1000 with integer truncation, e.g. 12,999 ms becomes 12 s.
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
	 * Maps the flag to the int stored in the favorite column: true gives 1, false gives 0.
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
	 * Same 1/0 mapping as isFavorite2Db, but returned as long for the expired column.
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
	public String getUserId() {
		return userId;
	}
	public String getSnCodeImage()
	{
		return this.snCodeImage;
	}
	public void setId(long id)
	{
		this.id=id;
	}
	public void setUserId(String userId) {
		this.userId = userId;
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
	 * Only the exact value 1 counts as true; 0, 2 or -1 all read back as false.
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
	 * As with setFavoriteFromDb, only 1 sets the flag; any other stored number clears it.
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
	 * Accepts any object, such as a Double or String from parsed data, and keeps its toString
	 * text; the argument must be non-null because toString is called on it.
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
	 * Stores a numeric expiry as its decimal text to fit the varchar snExpire column, e.g. 3600
	 * becomes "3600".
	 */
	public void setSnExpireNew(long snExpire)
	{
		this.snExpire = String.valueOf(snExpire);
	}
	public void setSnCodeImage(String snCodeImage)
	{
		this.snCodeImage=snCodeImage;
	}
	/**
	 * Builds a one-line debug text; each entry begins with a space, giving output like
	 * "{MY_USER_HISTORY_COUPON_ITEM: id=0 couponId=... snCodeImage=}".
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
		String userId = " userId" + "=" + this.userId;
		String snCodeImage = " snCodeImage" + "=" + this.snCodeImage;
		// The insert time is not included in this text.
		result = "{" + "MY_USER_HISTORY_COUPON_ITEM" + ":" + id
				+ couponId + couponImg + praise + couponUsetype + favorite + expired  
				+ merchantId +merchantName + longitude + latitude + snCode + snExpire + couponName + couponRule
				+ userId
				+snCodeImage
				+ "}";
		return result;
	}
	
}
