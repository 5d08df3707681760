/*
 * Reads the group count field from a base response once at construction and exposes it read-only.
 */
package com.baidu.hi.bean.response;

/**
 * 获取群数量
 */
public class GroupCountResponse extends BaseResponse {
	private final int count;

	public GroupCountResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		count = response.getInt("count");
	}

	public int getCount() {
		return count;
	}
}
