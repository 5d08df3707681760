/*
 * Parses the part-signature reply for a personal multipart upload. It reads code, fid, uploadId
 * and url, then builds parts from the "parts" array, keeping only entries whose sign is non-empty.
 * Each entry pairs a part number from "pn" with its sign.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.FSharePartSign;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人分段上传获取签名response
 * 
 */
public class UserGetUploadPartSignResponse  extends BaseResponse {
	private String fid;
	public String url;
	private String uploadId;
	public List<FSharePartSign> parts;

	public UserGetUploadPartSignResponse(String responseText) {
		super(responseText);
	}

	@Override
	public void parseBody(String responseText) {
		try {
			// Created before any parsing, so parts is non-null even when the JSON fails. It holds
			// whatever entries were added before the error.
			parts = new ArrayList<FSharePartSign>();
			JSONObject resp = new JSONObject(responseText);
			code = FSHARE_RESP_CODE.parse(getIntField(resp, "code"));
			fid = getStringField(resp, "fid");
			uploadId = getStringField(resp, "uploadId");
			url = getStringField(resp, "url");
			JSONArray array = getJsonArrayField(resp, "parts");
			int len = 0;

			// A missing array leaves len at 0, so parts stays empty.
			if (array != null) {
				len = array.length();
			}
			for (int i = 0; i < len; ++i) {
				// Each element is taken as text and parsed into its own JSON object. A bad element
				// throws, ending the loop with the earlier parts kept.
				JSONObject itemJo = new JSONObject(array.getString(i));
				FSharePartSign psign = new FSharePartSign();
				psign.partNum = getIntField(itemJo, "pn");
				psign.partSign = getStringField(itemJo, "sign");
				// Entries with a null or empty sign are dropped. For example, 3 entries with one
				// empty sign give 2 parts.
				if (psign.partSign != null && psign.partSign.length() > 0) {
					parts.add(psign);
				}
			}
		} catch (JSONException e) {
			LogUtil.E(getResponseName(), "createResponse error", e);
		}
	}

	@Override
	protected String getResponseName() {
		return "UserGetUploadPartSignResponse";
	}
}
