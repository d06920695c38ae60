/*
 * Holds one coupon from a user's coupon history, along with the SQLite table it is kept in. The
 * FIELD_ constants name the columns, and fields lists them in the same order as TABLE_CREATE.
 * TABLE_CREATE, TABLE_DROP and TABLE_TRUNCATE are ready-made statements over TABLE_NAME. The
 * favorite and expired flags go to and from the database as 0/1 integers through the 2Db getters
 * and FromDb setters. The coupon id, name, image, praise count and use type are inherited from
 * CouponBase, which is where toString reads them.
 */
package cn.talvora.easyanywhere.model;

public class UserHistoryCouponItem extends CouponBase {

    private static final long serialVersionUID = 1L;

    // 字段
    public static final String FIELD_ID = "ID";
    public static final String FIELD_COUPONID = "couponId";
    public static final String FIELD_COUPONNAME = "couponName";
    public static final String FIELD_COUPONIMAGE = "couponImage";
    public static final String FIELD_COUPONRULE = "couponRule";
    public static final String FIELD_PRAISENUM = "praise";
    public static final String FIELD_FAVORITE = "favorite";
    public static final String FIELD_INSERT_DT = "insert_dt";
    public static final String FIELD_EXPIRED = "expired";
    public static final String FIELD_MERCHANTID = "merchantId";
    public static final String FIELD_MERCHANTNAME = "merchantName";
    public static final String FIELD_LONGITUDE = "longitude";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_SNCODE = "snCode";
    public static final String FIELD_EXPIRE = "snExpire";
    public static final String FIELD_USER_ID = "userId";
    public static final String FIELD_COUPUN_USETYPE = "couponUseType";

    public static final String TABLE_NAME = "t_my_user_history_coupon";

    /**
     * Column names in the same order that TABLE_CREATE declares them, from ID through
     * couponUseType, so a new column has to be added in both places to keep them aligned.
     */
    public static final String[] fields = {FIELD_ID, FIELD_COUPONID,
            FIELD_COUPONNAME, FIELD_COUPONIMAGE, FIELD_COUPONRULE,
            FIELD_PRAISENUM, FIELD_FAVORITE, FIELD_INSERT_DT, FIELD_EXPIRED,
            FIELD_MERCHANTID, FIELD_MERCHANTNAME, FIELD_LONGITUDE,
            FIELD_LATITUDE, FIELD_SNCODE, FIELD_EXPIRE, FIELD_USER_ID,
            FIELD_COUPUN_USETYPE};

    /**
     * The in-memory key starts at 0 until setId is called, while the ID column is filled by SQLite
     * AUTOINCREMENT when a row is inserted without one.
     */
    protected long id = 0;
    // 优惠卷生成的时间
    protected long insertdt;
    /**
     * Kept as text, to match the varchar snExpire column; setSnExpireNew fills it from a number
     * instead.
     */
    protected String snExpire = "";
    protected String snCode = "";
    protected String latitude = "";
    protected String longitude = "";
    protected long merchantId;
    protected String merchantName = "";
    protected String userId;
    protected String rule = "";
    // 是否已经过期或者使用过的标志
    protected boolean expired = false;
    // 是否已经收藏
    protected boolean favorite = false;


    /**
     * IF NOT EXISTS makes this a no-op when the table already exists, so existing rows survive.
     * The favorite and expired columns are int and hold the 0 or 1 produced by the 2Db getters.
     */
    public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME
            + " ("
            + FIELD_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FIELD_COUPONID
            + " int, "
            + FIELD_COUPONNAME
            + " varchar, "
            + FIELD_COUPONIMAGE
            + " varchar, "
            + FIELD_COUPONRULE
            + " varchar, "
            + FIELD_PRAISENUM
            + " int, "
            + FIELD_FAVORITE
            + " int, "
            + FIELD_INSERT_DT
            + " int, "
            + FIELD_EXPIRED
            + " int, "
            + FIELD_MERCHANTID
            + " int, "
            + FIELD_MERCHANTNAME
            + " varchar, "
            + FIELD_LONGITUDE
            + " varchar, "
            + FIELD_LATITUDE
            + " varchar, "
            + FIELD_SNCODE
            + " varchar, "
            + FIELD_EXPIRE
            + " varchar, "
            + FIELD_USER_ID
            + " varchar, "
            + FIELD_COUPUN_USETYPE + " int " + ");";
    /**
     * Removes the table together with its rows, while TABLE_TRUNCATE below deletes every row but
     * keeps the table.
     */
    public static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

    public static final String TABLE_TRUNCATE = "DELETE FROM " + TABLE_NAME;

    public long getId() {
        return id;
    }

    public String getRule() {
        return rule;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Converts the flag for the int favorite column, where true gives 1 and false gives 0.
     */
    public int isFavorite2Db() {
        return this.favorite ? 1 : 0;
    }

    public long getInsertDt() {
        return insertdt;
    }

    public boolean isExpired() {
        return expired;
    }

    /**
     * The same 0/1 conversion for the expired column, but returned as long rather than int.
     */
    public long isExpired2Db() {
        return this.expired ? 1 : 0;
    }

    public long getMerchantId() {
        return merchantId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getSnCode() {
        return snCode;
    }

    public String getSnExpire() {
        return snExpire;
    }

    public String getUserId() {
        return userId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRule(String aRule) {
        this.rule = aRule;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Only a stored value of exactly 1 reads as true, so 0, 2 or -1 all leave favorite false.
     */
    public void setFavoriteFromDb(int favorite) {
        this.favorite = 1 == favorite;
    }

    public void setInsertDt(long insertdt) {
        this.insertdt = insertdt;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    /**
     * As with favorite, only exactly 1 marks the coupon expired and every other value reads as
     * false.
     */
    public void setExpiredFromDb(int expired) {
        this.expired = 1 == expired;
    }

    public void setMerchantId(long merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * Accepts any object and keeps its toString text, so a Double 116.4 is stored as "116.4"; a
     * null argument throws NullPointerException.
     */
    public void setLongitude(Object longitude) {
        this.longitude = longitude.toString();
    }

    public void setLatitude(Object latitude) {
        this.latitude = latitude.toString();
    }

    public void setSnCode(String snCode) {
        this.snCode = snCode;
    }

    public void setSnExpire(String snExpire) {
        this.snExpire = snExpire;
    }

    /**
     * Stores the number as decimal text, so 1500 becomes "1500", the same form that setSnExpire
     * takes directly.
     */
    public void setSnExpireNew(long snExpire) {
        this.snExpire = String.valueOf(snExpire);
    }

    /**
     * Builds a one-line {MY_USER_HISTORY_COUPON_ITEM: ...} dump with a name=value pair for each
     * field, mixing fields from this class and its parent; insertdt is left out.
     */
    public String toString() {
        String id = " id=" + this.id;
        String couponId = " couponId=" + this.couponId;
        String couponImg = " couponImg=" + this.couponImg;
        String praise = " praise=" + this.praise;
        String couponUseType = " couponUseType=" + this.couponUseType;
        String favorite = " favorite=" + this.favorite;
        String expired = " expired=" + this.expired;
        String merchantId = " merchantId=" + this.merchantId;
        String merchantName = " merchantName=" + this.merchantName;
        String longitude = " longitude=" + this.longitude;
        String latitude = " latitude=" + this.latitude;
        String snCode = " snCode=" + this.snCode;
        String snExpire = " snExpire=" + this.snExpire;
        String couponName = " couponName=" + this.couponName;
        String rule = " rule=" + this.rule;
        String userId = " userId=" + this.userId;
        return (new StringBuilder())
                .append("{MY_USER_HISTORY_COUPON_ITEM:")
                .append(id).append(couponId).append(couponImg).append(praise).append(couponUseType)
                .append(favorite).append(expired).append(merchantId).append(merchantName).append(longitude)
                .append(latitude).append(snCode).append(snExpire).append(couponName).append(rule)
                .append(userId).append("}").toString();
    }
}
