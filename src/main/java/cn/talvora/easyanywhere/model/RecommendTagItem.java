/*
 * Holds one recommendation tag: its id, name, logo and an associated scheme id. The values are
 * filled either through the four-argument constructor or through the setters.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

/**
 * 商家推荐
 *
 */
public class RecommendTagItem implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private int tagsId;
	private String tagsName;
	private int schemesId;
	private String tagsLogo;
	/**
	 * Leaves both ids at 0 and both strings null until they are set.
	 */
	public RecommendTagItem(){
	}
	
	public RecommendTagItem(int tagsId, String tagsName, int schemesId, String tagsLogo){
		this.tagsId = tagsId;
		this.tagsName = tagsName;
		this.schemesId = schemesId;
		this.tagsLogo = tagsLogo;
	}

	/**
	 * Returns tagsId, the value given by setTagsId or by the constructor.
	 */
	public int getTagId() {
		return tagsId;
	}

	public void setTagsId(int tagsId) {
		this.tagsId = tagsId;
	}

	public String getTagsName() {
		return tagsName;
	}

	public void setTagsName(String tagsName) {
		this.tagsName = tagsName;
	}

	public int getSchemesId() {
		return schemesId;
	}

	public void setSchemesId(int schemesId) {
		this.schemesId = schemesId;
	}

	public String getTagsLogo() {
		return tagsLogo;
	}

	public void setTagsLogo(String tagsLogo) {
		this.tagsLogo = tagsLogo;
	}

	@Override
	public String toString() {
		return "RecommendTagItem [tagsId=" + tagsId + ", tagsName=" + tagsName + ", schemesId=" + schemesId
				+ ", tagsLogo=" + tagsLogo + "]";
	}
	
}
