/*
 * Wraps a base response, copying its XML body and log id unchanged.
 */
package com.baidu.hi.bean.response;

public class FriendAddAckResponse extends BaseResponse {

	public FriendAddAckResponse(BaseResponse baseResponse) {
		super(baseResponse);
		this.xml = baseResponse.getXml();
		this.setLogId(baseResponse.getLogId());
	}

}
