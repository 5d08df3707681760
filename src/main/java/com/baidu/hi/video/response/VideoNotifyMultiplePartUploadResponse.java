/*
 * Parses the JSON body of a part-upload notification, keeping only the result code read from its
 * code field.
 */
package com.baidu.hi.video.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.BaseResponse;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知分片上传的返回
 *
 */
public class VideoNotifyMultiplePartUploadResponse extends BaseResponse {

    public VideoNotifyMultiplePartUploadResponse(String response) {
        super(response);
    }

    @Override
    public void parseBody(String body) {
        try {
            // If the body is not valid JSON, this throws before code is assigned, so code keeps
            // whatever value it had and only the error is logged.
            JSONObject jsonObject = new JSONObject(body);
            code = FSHARE_RESP_CODE.parse(getIntField(jsonObject, "code"));
        } catch (JSONException e) {
            LogUtil.E(getResponseName(), "createResponse error", e);
        }
    }

    @Override
    protected String getResponseName() {
        return "VideoNotifyMultiplePartUploadResponse";
    }
}
