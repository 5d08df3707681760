/*
 * Parses the reply to a personal upload-finished notice. It reads code, fid, uploadId and
 * "bos_resp" into bosResp, and only code is reachable from outside.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知个人文件上传结束Response
 * 
 */
public class UserSetNotifyUploadResponse  extends BaseResponse  {
	private String fid;
	private String uploadId;
	private String bosResp;

	public UserSetNotifyUploadResponse(String responseText) {
		super(responseText);
	}

	@Override
	public void parseBody(String responseText) {
		// Errors are logged, not thrown. Parsing stops at the first bad field and leaves the rest
		// unset.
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
		return "UserSetNotifyUploadResponse";
	}
}
