/*
 * Extends the shared merchant data with the fields of one merchant's detail: node and area ids,
 * telephone, description text, bus, address, and six boolean features including a favorite mark.
 * It adds only plain accessors, and the inherited coordinate and flag conversions apply unchanged.
 * Its toString builds the whole text itself instead of calling the parent's, so fields added to
 * MerchantBase must also be added there to appear.
 */
package cn.talvora.easyanywhere.model;

/**
 * 商家详情
 * 
 */
public class MerchantDetail extends MerchantBase{
    
	protected long nodeId = 0;
    protected long areaId = 0;
    protected String telephone = "";
    protected String content = "";
    protected String bus = "";
    protected String address = "";
    /**
     * Unlike the inherited sms and coupon flags, these six booleans have no 1/0 conversion
     * methods, so any integer storage has to convert them outside this class.
     */
    protected boolean favorite = false;
    protected boolean wifi = false;
    protected boolean room = false;
    protected boolean rebate = false;
    protected boolean park = false;
    protected boolean card = false;
    
    public long getAreaId() {
		return areaId;
	}

	public long getNodeId() {
        return nodeId;
    }

    public String getAddress() {
        return address;
    }

    public String getBus() {
        return bus;
    }

    public String getContent() {
        return content;
    }

    public String getTelephone() {
		return telephone;
	}

	public boolean isCard() {
		return card;
	}

	public boolean isPark() {
		return park;
	}

	public boolean isRebate() {
		return rebate;
	}

	public boolean isRoom() {
		return room;
	}

	public boolean isWifi() {
		return wifi;
	}
	public boolean isFavorite() {
		return favorite;
	}
	public void setAreaId(long areaId) {
		this.areaId = areaId;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public void setAddress(String address) {
        this.address = address;
    }

    public void setBus(String bus) {
        this.bus = bus;
    }

    public void setContent(String content) {
        this.content = content;
    }
    public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public void setCard(boolean card) {
		this.card = card;
	}

	public void setPark(boolean park) {
		this.park = park;
	}

	public void setRebate(boolean rebate) {
		this.rebate = rebate;
	}

	public void setRoom(boolean room) {
		this.room = room;
	}

	public void setWifi(boolean wifi) {
		this.wifi = wifi;
	}
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
	/**
	 * Lists this class's own fields first and then every inherited field. The two flags are
	 * labelled by their field names falg_sms and falg_cou, not the smsfalg and coufalg labels that
	 * MerchantBase prints.
	 */
	@Override
	public String toString(){
		
		String rtns = "{MERCHANT_DETAIL: ";
		rtns += (" areaId=" + areaId);
		rtns += (" nodeId=" + nodeId);
		rtns += (" address=" + address);
		rtns += (" bus=" + bus);
		rtns += (" content=" + content);
		rtns += (" telephone=" + telephone);
		rtns += (" card=" + card);
		rtns += (" park=" + park);
		rtns += (" rebate=" + rebate);
		rtns += (" room=" + room);
		rtns += (" wifi=" + wifi);
		rtns += (" favorite=" + favorite);
		rtns += (" companyId=" + companyId);
		rtns += (" logo=" + logo);
		rtns += (" companyName=" + companyName);
		rtns += (" longitude=" + longitude);
		rtns += (" latitude=" + latitude);
		rtns += (" praiseNum=" + praiseNum);
		rtns += (" falg_sms=" + falg_sms);
		rtns += (" falg_cou=" + falg_cou);
		rtns += " }";
		
		return rtns;
	}
}
