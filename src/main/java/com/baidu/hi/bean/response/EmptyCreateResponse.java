/*
 * Wraps a base response and keeps its XML; the parsing step does nothing with it.
 */
package com.baidu.hi.bean.response;

public class EmptyCreateResponse extends BaseResponse {

	public EmptyCreateResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		if (xml != null) {
			create();
		}
	}

	private void create() {

	}
}
