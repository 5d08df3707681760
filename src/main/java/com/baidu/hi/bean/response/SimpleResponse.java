/*
 * Copies the base response's XML body and log id without further parsing.
 */
package com.baidu.hi.bean.response;

public class SimpleResponse extends BaseResponse {
	
	public SimpleResponse(BaseResponse baseResponse) {
		super(baseResponse);
		
		this.xml = baseResponse.getXml();
		this.setLogId(baseResponse.getLogId());
		
	}

}
