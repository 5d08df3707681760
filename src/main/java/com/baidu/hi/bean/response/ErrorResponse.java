/*
 * Copies the server's Chinese and English error messages out of a base response, along with its
 * XML.
 */
package com.baidu.hi.bean.response;

/**
 * 服务端提示的错误信息
 */
public class ErrorResponse extends BaseResponse {
	public final String errorMsg;
	public final String errorMsgEn;

	public ErrorResponse(final BaseResponse response) {
		super(response);
		errorMsg = response.getString("error_msg");
		errorMsgEn = response.getString("error_msg_en");
		xml = response.getXml();
	}

}
