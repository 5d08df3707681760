/*
 * Wraps a base response as an acknowledgement, keeping its XML body.
 */
package com.baidu.hi.bean.response;

/**
 * ACK
 */
public class AckResponse extends BaseResponse {
	public AckResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
	}

}
