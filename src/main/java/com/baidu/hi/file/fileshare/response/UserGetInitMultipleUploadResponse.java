/*
 * Parses the reply that starts a personal multipart upload. It reads code, fid and uploadId, the
 * fid and upload id used by later part requests.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化个人分段上传response
 * 
 */
public class UserGetInitMultipleUploadResponse extends BaseResponse {
    public String fid;
    public String uploadId;

    @Override
    public void parseBody(String responseText) {
        // A JSONException is only logged. The caller then sees whatever fields were set before the
        // failure.
        try {
            JSONObject resp = new JSONObject(responseText);
            code = FSHARE_RESP_CODE.parse(getIntField(resp, "code"));
            fid = getStringField(resp, "fid");
            uploadId = getStringField(resp, "uploadId");
        } catch (JSONException e) {
            LogUtil.E(getResponseName(), "createResponse error", e);
        }
    }

    @Override
    protected String getResponseName() {
        return "UserGetInitMultipleUploadResponse";
    }

    public UserGetInitMultipleUploadResponse(final String responseText) {
        super(responseText);
    }
}
