/*
 * Holds one prize-win record as a Serializable bean of eight private fields with getters and
 * setters. It can be built empty and filled through setters, or filled at once through the full
 * constructor. toString lists every stored field for debugging.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

public class WinItem implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private int id;
	private String snCode;
	private String gameName;
	private String exchangeDate;
	private String logoPic;
	private int types;
	private String title ;
	private String brandName;
	public WinItem() {
		super();
	}


	/**
	 * Copies eight of its eleven arguments into fields; giftCode, pageCount and mobile are
	 * accepted but not kept anywhere.
	 */
	public WinItem(int id, String snCode, String gameName,
			String exchangeDate, String giftCode, String logoPic, int types,
			int pageCount, String mobile, String title, String brandName) {
		super();
		this.id = id;
		this.snCode = snCode;
		this.gameName = gameName;
		this.exchangeDate = exchangeDate;
		this.logoPic = logoPic;
		this.types = types;
		this.title = title;
		this.brandName = brandName;
	}



	public int getId() {
		return id;
	}



	public void setId(int id) {
		this.id = id;
	}



	public String getSnCode() {
		return snCode;
	}



	public void setSnCode(String snCode) {
		this.snCode = snCode;
	}



	public String getGameName() {
		return gameName;
	}



	public void setGameName(String gameName) {
		this.gameName = gameName;
	}



	public String getExchangeDate() {
		return exchangeDate;
	}



	public void setExchangeDate(String exchangeDate) {
		this.exchangeDate = exchangeDate;
	}



	public String getLogoPic() {
		return logoPic;
	}



	public void setLogoPic(String logoPic) {
		this.logoPic = logoPic;
	}



	public int getTypes() {
		return types;
	}



	public void setTypes(int types) {
		this.types = types;
	}



	public String getTitle() {
		return title;
	}



	public void setTitle(String title) {
		this.title = title;
	}


	public String getBrandName() {
		return brandName;
	}


	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}


	/**
	 * Static accessor for the serialization version, which is always 1.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}



	/**
	 * Gives text like "WinItem [id=3, snCode=..., brandName=...]" covering all eight fields in
	 * declaration order.
	 */
	@Override
	public String toString() {
		return "WinItem [id=" + id + ", snCode=" + snCode + ", gameName="
				+ gameName + ", exchangeDate=" + exchangeDate + ", logoPic="
				+ logoPic + ", types=" + types + ", title=" + title
				+ ", brandName=" + brandName + "]";
	}
	

	
}
