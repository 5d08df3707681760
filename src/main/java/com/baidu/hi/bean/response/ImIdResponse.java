/*
 * Copies the base response's XML and log id and reads its imid header as a long.
 */
package com.baidu.hi.bean.response;

public class ImIdResponse extends BaseResponse {
	public final long imid;
	public ImIdResponse(BaseResponse baseResponse) {
		super(baseResponse);
		this.xml = baseResponse.getXml();
		this.imid = baseResponse.getLong("imid");
		this.setLogId(baseResponse.getLogId());
	}
}
