/*
 * Wraps a base response as a confirmation, carrying over its XML body.
 */
package com.baidu.hi.bean.response;

public class ConfirmResponse extends BaseResponse {

	public ConfirmResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
	}

}
