/*
 * Represents one row of the cached merchant list and carries the SQLite schema for the
 * t_merchant_list table as string constants. The fields array and FIELD_ constants name the
 * columns in the same order as TABLE_CREATE. The address and serviceTel values are held on the
 * object but have no column. Running TABLE_TRUNCATE alone keeps the AUTOINCREMENT counter; running
 * TABLE_SEQUENCE after it makes new ids restart at 1.
 */
package cn.talvora.easyanywhere.model;

/**
 * 商家item
 * 
 */
public class MerchantItem extends MerchantBase{
    
	/**
	 * Column names in table order, matching TABLE_CREATE one for one, so the array can serve as a
	 * projection over every stored column.
	 */
	public final static String[] fields = {"id", "terminalId",  "terminalName", "terminalLogo", "longitude", "latitude", "praiseNum", "falg_sms","falg_cou","distance","summary"};
    public final static String TABLE_NAME = "t_merchant_list";
    public final static String FIELD_ID = "id";
    public final static String FIELD_SUMMARY = "summary";
    public final static String FIELD_TERMINALID = "terminalId";
    public final static String FIELD_TERMINAL_NAME = "terminalName";
    public final static String FIELD_TERMINAL_LOGO = "terminalLogo";
    public final static String FIELD_PRAISE_NUM = "praiseNum";
    public final static String FIELD_FLAG_SMS = "falg_sms";//通信服务标记
    public final static String FIELD_FLAG_COUPON = "falg_cou";//优惠券标记
    public final static String FIELD_DISTANCE = "distance";
    public final static String FIELD_LATIUDE = "latitude";
    public final static String FIELD_LONGITUDE = "longitude";
    
    public final static String TABLE_CREATE = 
    	    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
	        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
	        + "terminalId INTEGER, "
	        + "terminalName varchar, "
	        + "terminalLogo varchar, "
	        + "longitude varchar, "
	        + "latitude varchar, "
	        + "praiseNum integer, "
	        + "falg_sms integer, "
	        + "falg_cou integer, "
	        + "distance integer, "
	        + "summary varchar "
	        + ");";
    
    public final static String TABLE_DROP =
    	"DROP TABLE IF EXISTS " + TABLE_NAME;
    
    public final static String TABLE_TRUNCATE =
        	"DELETE FROM " + TABLE_NAME;
    
    /**
     * SQLite keeps the last AUTOINCREMENT value per table in sqlite_sequence, so setting seq to 0
     * makes the next inserted id 1. The statement matches no row if the table has never had an
     * insert.
     */
    public final static String TABLE_SEQUENCE =
        	"UPDATE sqlite_sequence set seq=0 where name = '" + TABLE_NAME + "'";
    
    private long id = 0;
    private long distance = 0;
    private String summary = "";
    private String address = "";
	private String serviceTel;

    public long getId() {
        return id;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Long getDistance() {
        return distance;
    }

    public String getSummary() {
        return summary;
    }
    
    public String getServiceTel() {
		return serviceTel;
	}

	public String getAddress() {
		return address;
	}
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Unboxes into the primitive field, so passing null throws a NullPointerException; callers
     * must pass a value.
     */
    public void setDistance(Long distance) {
        this.distance = distance;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setServiceTel(String serviceTel){
    	this.serviceTel = serviceTel;
    }
    
    public void setAddress(String address) {
        this.address = address;
    }

	@Override
	public String toString(){
		
		String rtns = "{MERCHANT_ITEM: ";
		rtns += (" [companyId=" + companyId);
		rtns += (" logo=" + logo);
		rtns += (" companyName=" + companyName);
		rtns += (" distance=" + distance);
		rtns += (" longitude=" + longitude);
		rtns += (" latitude=" + latitude);
		rtns += (" summary=" + summary);
		rtns += (" praiseNum=" + praiseNum);
		rtns += (" smsfalg=" + falg_sms);
		rtns += (" coufalg=" + falg_cou);
		rtns += (" serviceTel=" + serviceTel);
		rtns += ("address=" + address);
		rtns += "}";
		
		return rtns;
	}
}
