/*
 * Wraps any base response whose content is not inspected, keeping its XML.
 */
package com.baidu.hi.bean.response;

/**
 * 不关心什么响应
 */
public class PlainResponse extends BaseResponse {

	public PlainResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
	}
	
}
