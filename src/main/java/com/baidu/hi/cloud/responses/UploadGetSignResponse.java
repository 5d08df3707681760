/*
 * Parses the reply to an upload-sign request into a result code plus the public fid, url and sign
 * fields that callers read; toString prints all four.
 */
package com.baidu.hi.cloud.responses;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.BaseResponse;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadGetSignResponse extends BaseResponse {
    public String fid;
    public String url;
    public String sign;

    public UploadGetSignResponse(String body) {
        super(body);
    }

    @Override
    public void parseBody(String body) {
        try {
            JSONObject obj = new JSONObject(body);
            // If the body is not valid JSON, the line above throws, so code and the three strings
            // stay unassigned and only a log entry remains.
            code = FSHARE_RESP_CODE.parse(getIntField(obj, "code"));
            fid = getStringField(obj, "fid");
            url = getStringField(obj, "url");
            sign = getStringField(obj, "sign");
        } catch (JSONException e) {
            LogUtil.e("UploadGetSignResponse", "CloudUpload::createResponse error", e);
        }
    }

    @Override
    public String getResponseName() {
        return "UploadGetSignResponse";
    }

    @Override
    public String toString() {
        return "UploadGetSignResponse [code=" + code + ", fid=" + fid + ", url=" + url + ", sign="
                + sign + "]";
    }

}
