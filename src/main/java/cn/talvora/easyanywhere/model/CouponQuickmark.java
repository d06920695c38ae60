/*
 * Serializable holder for a coupon's QR code result; both strings start empty, so they are never
 * null unless null is set.
 */
package cn.talvora.easyanywhere.model;

import java.io.Serializable;

/**
 * 券码二维码信息：msg为"OK"时url为二维码图片地址
 */
public class CouponQuickmark implements Serializable {

	private static final long serialVersionUID = 1L;
	private String msg = "";
	private String url = "";

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
