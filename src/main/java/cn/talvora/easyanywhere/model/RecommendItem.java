/*
 * Carries one merchant recommendation: display texts, two picture paths, a jump target given by
 * id, name and state, a status, an ordering value and two prices. It defines no table constants
 * and only holds values set through its accessors. The prices default to empty strings, while the
 * other strings stay null until set.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

/**
 * 商家推荐
 *
 */
public class RecommendItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String jumpContentName;
	private int jumpState;
	private String pigPicPath;
	private String normalPicPath;
	private long jumpContentId;
	private int state;
	/**
	 * Ordering value kept as a double, so a fractional position such as 1.5 can sit between 1 and
	 * 2.
	 */
	private double seq;
	private String title;
	private String msg;
	private String note;
	/**
	 * Prices are strings, so a value like "12.50" keeps its exact text, and no arithmetic is done
	 * on it here.
	 */
	private String originalprice = "";
	private String saleprice = "";
	
	
	public String getOriginalprice() {
		return originalprice;
	}

	public void setOriginalprice(String originalprice) {
		this.originalprice = originalprice;
	}

	public String getSaleprice() {
		return saleprice;
	}

	public void setSaleprice(String saleprice) {
		this.saleprice = saleprice;
	}

	public String getJumpContentName() {
		return jumpContentName;
	}

	public void setJumpContentName(String jumpContentName) {
		this.jumpContentName = jumpContentName;
	}

	
	public int getJumpState() {
		return jumpState;
	}

	public void setJumpState(int jumpState) {
		this.jumpState = jumpState;
	}

	public String getPigPicPath() {
		return pigPicPath;
	}

	public void setPigPicPath(String pigPicPath) {
		this.pigPicPath = pigPicPath;
	}

	public String getNormalPicPath() {
		return normalPicPath;
	}

	public void setNormalPicPath(String normalPicPath) {
		this.normalPicPath = normalPicPath;
	}

	/**
	 * The accessor pair spells the property jumpcontentid, while the field and toString use
	 * jumpContentId; code that matches properties by accessor name sees the lowercase spelling.
	 */
	public long getJumpcontentid() {
		return jumpContentId;
	}

	public void setJumpcontentid(long jumpcontentid) {
		this.jumpContentId = jumpcontentid;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public double getSeq() {
		return seq;
	}

	public void setSeq(double seq) {
		this.seq = seq;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Override
	public String toString() {
		return "RecommendItem [jumpContentName=" + jumpContentName + ", jumpState=" + jumpState + ", pigPicPath="
				+ pigPicPath + ", normalPicPath=" + normalPicPath + ", jumpContentId=" + jumpContentId + ", state="
				+ state + ", seq=" + seq + ", title=" + title + ", msg=" + msg + ", note=" + note + ", originalprice="
				+ originalprice + ", saleprice=" + saleprice + "]";
	}

	
}
