package com.baidu.hi.bean.response;

public class EmptyResponse3 extends BaseResponse {

	public EmptyResponse3(BaseResponse baseResponse) {
		super(baseResponse);
		// Copies xml and log id from the base response; nothing is parsed.
		this.xml = baseResponse.getXml();
		this.setLogId(baseResponse.getLogId());
	}

}
