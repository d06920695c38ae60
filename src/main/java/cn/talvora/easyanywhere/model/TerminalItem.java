/*
 * Describes one terminal with its ids, name, address, coordinates and a distance value. It repeats
 * the coordinate handling of MerchantBase rather than inheriting it, and it defines no table
 * constants.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

public class TerminalItem implements Serializable {

	private static final long serialVersionUID = 1L;

	protected long distance = 0;
    protected long terminalId = 0;
    protected long id = 0;
    protected String latitude = "";
    protected String longitude = "";
    protected String address = "";
    protected String terminalName = "";

    public long getId() {
        return id;
    }

    public long getTerminalId() {
        return terminalId;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public String getAddress() {
        return address;
    }

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public long getDistance() {
		return distance;
	}
	public void setId(long id) {
        this.id = id;
    }
	
    public void setTerminalId(long terminalId) {
        this.terminalId = terminalId;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }
    
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * String.valueOf turns any argument into text: for example, a Double 120.5 becomes "120.5",
     * and null becomes the string "null".
     */
    public void setLongitude(Object longitude) {
		this.longitude = String.valueOf(longitude);
	}
    
    public void setLatitude(Object latitude) {
		this.latitude = String.valueOf(latitude);
	}

    /**
     * Takes a boxed Long but stores a primitive, so a null argument throws a NullPointerException
     * on unboxing; getDistance returns the primitive.
     */
    public void setDistance(Long distance) {
        this.distance = distance;
    }

	@Override
	public String toString(){
		
		String rtns = "{TERMINAL_ITEM: ";
		rtns += (" id=" + id);
		rtns += (" terminalId=" + terminalId);
		rtns += (" terminalName=" + terminalName);
		rtns += (" longitude=" + longitude);
		rtns += (" latitude=" + latitude);
		rtns += (" distance=" + distance);
		rtns += (" address=" + address);
		rtns += "}";
		
		return rtns;
	}
}
