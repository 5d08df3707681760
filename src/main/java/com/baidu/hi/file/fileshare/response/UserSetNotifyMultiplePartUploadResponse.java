/*
 * Parses the reply to a personal multipart-upload completion notice. It reads code, fid, uploadId
 * and the "bos_resp" text. Of these, only code is visible outside the class.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知个人分段上传结束Response
 * 
 */
public class UserSetNotifyMultiplePartUploadResponse  extends BaseResponse {
	private String fid;
	private String uploadId;
	private String bosResp;

	public UserSetNotifyMultiplePartUploadResponse(String responseText) {
		super(responseText);
	}

	@Override
	public void parseBody(String responseText) {
		// A JSONException is logged and swallowed. Fields after the failing one are left unset.
		try {
			JSONObject resp = new JSONObject(responseText);
			code = FSHARE_RESP_CODE.parse(getIntField(resp, "code"));
			fid = getStringField(resp, "fid");
			uploadId = getStringField(resp, "uploadId");
			bosResp = getStringField(resp, "bos_resp");
		} catch (JSONException e) {
			LogUtil.E(getResponseName(), "createResponse error", e);
		}

	}

	@Override
	protected String getResponseName() {
		return "UserSetNotifyMultiplePartUploadResponse";
	}
}
