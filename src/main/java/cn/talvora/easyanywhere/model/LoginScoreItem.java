/*
 * Holds the message, login count and score strings for today's login. The list is kept as passed,
 * not copied, so later changes to it show here.
 */
package cn.talvora.easyanywhere.model;

import java.util.ArrayList;

/**
 * 当天登录积分信息
 */
public class LoginScoreItem {

	private String msg;
	private int loginCount;
	private ArrayList<String> scores;

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setLoginCount(int loginCount) {
		this.loginCount = loginCount;
	}

	public void setScores(ArrayList<String> scores) {
		this.scores = scores;
	}
}
