package com.baidu.hi.bean.response;

public class ResultResponse2 extends BaseResponse {

	public ResultResponse2(BaseResponse baseResponse) {
		super(baseResponse);
		// Copies xml and log id only; the xml is not parsed here.
		this.xml = baseResponse.getXml();
		this.setLogId(baseResponse.getLogId());
	}
}
