/*
 * Serializable hot tag holding an id, a display name and a content type.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

/**
 * 热门标签 contentType 1：商业属性(keywordId为分类id) 2：关键字
 */
public class HotTag implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to 0 until set; it is a long, so ids beyond int range fit.
	 */
	private long keywordId;
	private String keywordName = "";
	/**
	 * Defaults to 0, which is neither of the documented kinds, until set.
	 */
	private int contentType;

	public long getKeywordId() {
		return keywordId;
	}

	public void setKeywordId(long keywordId) {
		this.keywordId = keywordId;
	}

	public String getKeywordName() {
		return keywordName;
	}

	public void setKeywordName(String keywordName) {
		this.keywordName = keywordName;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
}
