/*
 * Parses the JSON reply to an upload-finished notice. The only field read is "code", which is
 * mapped through FSHARE_RESP_CODE.parse.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知群文件上传结束response
 * 
 */
public class TopicSetUploadSuccessResponse extends BaseResponse {

	@Override
	protected String getResponseName() {
		return "TopicSetUploadSuccessResponse";
	}

	public TopicSetUploadSuccessResponse(String responseText) {
		super(responseText);
	}

	@Override
	public void parseBody(String responseText) {
		// Malformed JSON is logged and swallowed, so code keeps whatever value it had before
		// parsing.
		try {
			JSONObject resp = new JSONObject(responseText);
			code = FSHARE_RESP_CODE.parse(getIntField(resp, "code"));
		} catch (JSONException e) {
			LogUtil.E(getResponseName(), "createResponse error", e);
		}

	}
}
