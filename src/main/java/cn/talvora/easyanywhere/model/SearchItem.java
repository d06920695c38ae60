/*
 * Holds a merchant search's filters and one-based page number. Area, category, keyword and usage
 * are kept here, while the coordinates are read live from the application singleton each time they
 * are asked for. Before initSearchData runs, areaId and usage are 0 and the names are empty.
 */
package cn.talvora.easyanywhere.model;

import cn.talvora.easyanywhere.ApplicationTalvoRa;

/**
 * 商户搜索条件：地区、分类、关键字、页码和用途(0：全部 1：打印 2：出示)；经纬度取当前定位
 */
public class SearchItem {

	private long areaId;
	private String areaName = "";
	private long nodeId;
	private String nodeName = "";
	private String keyword = "";
	/**
	 * Pages count from 1, so the first page is 1, not 0.
	 */
	private int pageNo = 1;
	private int usage;

	/**
	 * 初始化查询条件：当前设置的城市、全部分类、无关键字、第1页、全部用途
	 */
	public void initSearchData() {
		// Reads the set area from the application singleton on each call, so a reset follows any
		// change made to that setting since the last reset.
		areaId = ApplicationTalvoRa.getInstance().getSettingAreaId();
		areaName = ApplicationTalvoRa.getInstance().getSettingAreaName();
		// Category id 0 goes with the label for all categories.
		nodeId = 0;
		nodeName = "全部分类";
		keyword = "";
		pageNo = 1;
		usage = 0;
	}

	public long getAreaId() {
		return areaId;
	}

	public void setAreaId(long areaId) {
		this.areaId = areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public long getNodeId() {
		return nodeId;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

	/**
	 * Not stored, so it always gives the current location and is not kept as part of a search.
	 */
	public String getLongitude() {
		return ApplicationTalvoRa.getInstance().getLongitude();
	}

	public String getLatitude() {
		return ApplicationTalvoRa.getInstance().getLatitude();
	}
}
