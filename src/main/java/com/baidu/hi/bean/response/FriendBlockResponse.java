/*
 * Wraps a base response, copying its XML body and log id as they are.
 */
package com.baidu.hi.bean.response;

public class FriendBlockResponse extends BaseResponse {

	public FriendBlockResponse(BaseResponse baseResponse) {
		super(baseResponse);
		this.xml = baseResponse.getXml();
		this.setLogId(baseResponse.getLogId());
	}
}
