/*
 * Reads the reply to an upload-success notice into a result code, the file id, an upload id and
 * the string stored under bos_resp.
 */
package com.baidu.hi.cloud.responses;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.BaseResponse;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadSendNotifyResponse extends BaseResponse {

    private String fid;
    private String uploadId;
    private String bosResponse;

    public UploadSendNotifyResponse(String body) {
        super(body);
    }

    @Override
    public void parseBody(String body) {
        try {
            JSONObject obj = new JSONObject(body);
            // A parse failure is logged under getResponseName(); fields read before the failure
            // keep their values, later ones keep their previous values.
            code = FSHARE_RESP_CODE.parse(getIntField(obj, "code"));
            fid = getStringField(obj, "fid");
            uploadId = getStringField(obj, "uploadId");
            bosResponse = getStringField(obj, "bos_resp");
        } catch (JSONException e) {
            LogUtil.E(getResponseName(), "createResponse error", e);
        }

    }

    @Override
    protected String getResponseName() {
        return "UploadSendNotifyResponse";
    }
}
