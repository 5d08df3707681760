/*
 * Parses the signature reply for a personal single-shot upload. It reads code, fid, url and sign,
 * the values needed to send the whole file in one request.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取个人小文件上传签名Response
 * 
 */
public class UserGetUploadOneShotResponse extends BaseResponse {
    public String fid;
    public String url;
    public String sign;

    @Override
    protected String getResponseName() {
        return "UserGetUploadOneShotResponse";
    }

    public UserGetUploadOneShotResponse(final String responseText) {
        super(responseText);
    }

    @Override
    public void parseBody(String responseText) {
        // Read in order code, fid, url, sign. A parse error stops at the failing field and is only
        // logged, so later fields remain unset.
        try {
            JSONObject resp = new JSONObject(responseText);
            code = FSHARE_RESP_CODE.parse(getIntField(resp, "code"));
            fid = getStringField(resp, "fid");
            url = getStringField(resp, "url");
            sign = getStringField(resp, "sign");
        } catch (JSONException e) {
            LogUtil.E(getResponseName(), "createResponse error", e);
        }
    }
}
