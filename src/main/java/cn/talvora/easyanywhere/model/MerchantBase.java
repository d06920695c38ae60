/*
 * Holds the merchant properties shared by MerchantDetail and MerchantItem: id, name, logo,
 * coordinates, praise count and two boolean flags. Coordinates are stored as text whatever type is
 * passed in. The two flags can be read and written either as booleans or as 1/0 integers for
 * database columns.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

/**
 * 冗余共用数据属性
 *
 */
public class MerchantBase implements Serializable{

	/**
	 * Protected rather than private, so subclasses see this constant; neither shown subclass
	 * declares its own.
	 */
	protected static final long serialVersionUID = 1L;
	
    protected long companyId = 0;
    protected String latitude = "";
    protected String longitude = "";
    protected String companyName = "";
    protected String logo = "";
    protected int praiseNum = 0;
    protected boolean falg_cou = false;
    protected boolean falg_sms = false;

    public long getCompanyId() {
        return companyId;
    }

    public String getLogo() {
        return logo;
    }

    public String getCompanyName() {
        return companyName;
    }

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}
	public int getPraiseNum() {
		return praiseNum;
	}

	public boolean isSmsfalg() {
		return falg_sms;
	}

	public boolean isCoufalg() {
		return falg_cou;
	}
	/**
	 * Encodes the flag for an integer column: true gives 1 and false gives 0.
	 */
	public int isSmsfalg2Db() {
		return falg_sms?1:0;
	}

	public int isCoufalg2Db() {
		return falg_cou?1:0;
	}
	public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Any object becomes text through String.valueOf, so a Double 31.25 is stored as "31.25" and a
     * null becomes the string "null", not an empty string.
     */
    public void setLongitude(Object longitude) {
		this.longitude = String.valueOf(longitude);
	}
    
    public void setLatitude(Object latitude) {
		this.latitude = String.valueOf(latitude);
	}
    public void setPraiseNum(int praiseNum) {
		this.praiseNum = praiseNum;
	}

	public void setSmsfalg(boolean smsfalg) {
		falg_sms = smsfalg;
	}

	public void setCoufalg(boolean coufalg) {
		falg_cou = coufalg;
	}
	/**
	 * Only the exact value 1 sets the flag; 0, 2 or -1 all clear it. Writing with isSmsfalg2Db and
	 * reading back here therefore round-trips cleanly.
	 */
	public void setSmsfalgFromDb(int smsfalg) {
		falg_sms = 1==smsfalg;
	}

	public void setCoufalgFromDb(int coufalg) {
		falg_cou = 1==coufalg;
	}
	
	@Override
	public String toString(){
		
		String rtns = "{MERCHANT_BASE: ";
		rtns += (" [companyId=" + companyId);
		rtns += (" logo=" + logo);
		rtns += (" companyName=" + companyName);
		rtns += (" longitude=" + longitude);
		rtns += (" latitude=" + latitude);
		rtns += (" praiseNum=" + praiseNum);
		rtns += (" smsfalg=" + falg_sms);
		rtns += (" coufalg=" + falg_cou);
		rtns += "}";
		
		return rtns;
	}
}
