/*
 * Serializable topic entry: a template id, a picture, its slot in the template, and what a click
 * opens.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

/**
 * 专题内容项：模板id、图片及其在模板中的位置和点击跳转 types 1：优惠券 3：专题 4：url(contentname) 5：商家
 */
public class RecommendTopItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private long masterplateid;
	private String photo = "";
	/**
	 * Slot of the picture within its template, stored as given without a range check.
	 */
	private int position;
	/**
	 * Defaults to 0, which is not one of the listed kinds, until set.
	 */
	private int types;
	/**
	 * Both contentid and contentname are stored for every item; the one a click does not use keeps
	 * its default of 0 or an empty string.
	 */
	private long contentid;
	private String contentname = "";

	public long getMasterplateid() {
		return masterplateid;
	}

	public void setMasterplateid(long masterplateid) {
		this.masterplateid = masterplateid;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getTypes() {
		return types;
	}

	public void setTypes(int types) {
		this.types = types;
	}

	public long getContentid() {
		return contentid;
	}

	public void setContentid(long contentid) {
		this.contentid = contentid;
	}

	public String getContentname() {
		return contentname;
	}

	public void setContentname(String contentname) {
		this.contentname = contentname;
	}
}
