/*
 * Wraps a base response as a no-op reply, copying its XML body.
 */
package com.baidu.hi.bean.response;

public class NoopResponse extends BaseResponse {
	public NoopResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
	}

}
