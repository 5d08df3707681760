/*
 * Parses the JSON body returned when a multipart video upload is opened into a result code, a file
 * id and the uploadId.
 */
package com.baidu.hi.video.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.BaseResponse;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传前的返回
 *
 */
public class VideoInitMultipleUploadResponse extends BaseResponse {
    public String uploadId;
    public String fid;

    public VideoInitMultipleUploadResponse(String response) {
        super(response);
    }

    @Override
    public void parseBody(String body) {
        try {
            // A malformed body makes this constructor throw, so this method assigns none of code,
            // fid and uploadId and only logs the error.
            JSONObject jsonObject = new JSONObject(body);
            code = FSHARE_RESP_CODE.parse(getIntField(jsonObject, "code"));
            fid = getStringField(jsonObject, "fid");
            uploadId = getStringField(jsonObject, "uploadId");
        } catch (JSONException e) {
            LogUtil.E(getResponseName(), "createResponse error", e);
        }
    }

    @Override
    protected String getResponseName() {
        return "VideoInitMultipleUploadResponse";
    }
}
