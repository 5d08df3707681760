/*
 * Parses a personal-file download signature reply. It reads code, fid, url, sign and the long
 * field "fsz" into fileSize. Only url and sign are public, so callers use those, plus code, to
 * download.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取个人文件下载签名response
 * 
 */
public class UserGetDownloadSignResponse extends BaseResponse {

	private String fid;
	public String url;
	public String sign;
	private long fileSize;

	public UserGetDownloadSignResponse(String responseText) {
		super(responseText);
	}

	@Override
	public void parseBody(String responseText) {
		// On a JSONException the error is logged. Fields after the failing one stay unset, for
		// example a bad "url" leaves sign and fileSize unread.
		try {
			JSONObject resp = new JSONObject(responseText);
			code = FSHARE_RESP_CODE.parse(getIntField(resp, "code"));
			fid = getStringField(resp, "fid");
			url = getStringField(resp, "url");
			sign = getStringField(resp, "sign");
			fileSize = getLongField(resp, "fsz");
		} catch (JSONException e) {
			LogUtil.E(getResponseName(), " createResponse error", e);
		}
	}

	@Override
	protected String getResponseName() {
		return "UserGetDownloadSignResponse";
	}
}
