/*
 * Serializable data for showing one point on a map: a title and its coordinates.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

/**
 * 单点地图显示的数据：标题和经纬度
 */
public class SingleMapItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private String title = "";
	/**
	 * The coordinates are strings that start empty, in the same form that SearchItem's location
	 * getters return.
	 */
	private String longitude = "";
	private String latitude = "";

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
}
