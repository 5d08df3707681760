/*
 * Parses a JSON reply that carries only a status code and a fid. The code is read from "code" and
 * mapped through FSHARE_RESP_CODE.parse, and the fid is read from "fid".
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 仅仅返回fid的response
 * 
 */
public class FidOnlyResponse  extends BaseResponse {
	public String fid;

	public FidOnlyResponse(String responseText) {
		super(responseText);
	}

	@Override
	public void parseBody(String responseText) {
		// A JSONException is logged, not thrown. Fields read before the error keep their values,
		// and later ones stay unset.
		try {
			JSONObject resp = new JSONObject(responseText);
			code = FSHARE_RESP_CODE.parse(getIntField(resp, "code"));
			fid = getStringField(resp, "fid");
		} catch (JSONException e) {
			LogUtil.E(getResponseName(), "createResponse error", e);
		}

	}

	@Override
	protected String getResponseName() {
		return null;
	}
}
