/*
 * Copies the base response's XML body and log id into a new response.
 */
package com.baidu.hi.bean.response;

public class FriendDeleteResponse extends BaseResponse {

	public FriendDeleteResponse(BaseResponse baseResponse) {
		super(baseResponse);
		this.xml = baseResponse.getXml();
		this.setLogId(baseResponse.getLogId());
	}

}
