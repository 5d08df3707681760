/*
 * Carries the authorization state of a public account: whether it has been authorized, its status
 * text, the authorizing user's ID, and whether authorization can be skipped. The skip flag is
 * stored negated and read through isAuthNeeded, so callers ask the positive question.
 */
package com.baidu.hi.eapp.entity;

/**
 * 公众号授权的信息
 */
public class EappAuthEntity {

	/**
	 * 是否已经授权过
	 */
	private boolean authed;

	/**
	 * 公众号授权状态
	 */
	private String status;

	/**
	 * 授权用户的Puid id
	 */
	private  String userId;
	/**
	 *是否无需授权
	 */
	private boolean noAuth;

	public boolean isAuthed() {
		return authed;
	}

	public void setAuthed(boolean authed) {
		this.authed = authed;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Inverts noAuth. Because noAuth defaults to false, a fresh instance reports that
	 * authorization is needed until setNoAuth(true) is called.
	 */
	public boolean isAuthNeeded() {
		return !noAuth;
	}

	public void setNoAuth(boolean noAuth) {
		this.noAuth = noAuth;
	}
}
