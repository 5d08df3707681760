/*
 * Wraps a base response as a success reply, copying its XML body.
 */
package com.baidu.hi.bean.response;

public class OkResponse extends BaseResponse {
	public OkResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
	}

}
