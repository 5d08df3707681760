/*
 * Parses the JSON body of a share notification, keeping only the result code from its code field.
 */
package com.baidu.hi.video.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.BaseResponse;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知分享的返回
 *
 */
public class VideoShareResponse extends BaseResponse {
    public VideoShareResponse(String response) {
        super(response);
    }

    @Override
    public void parseBody(String body) {
        try {
            // Invalid JSON throws here before code is assigned. The exception is logged under the
            // name from getResponseName, and code is left as it was.
            JSONObject jsonObject = new JSONObject(body);
            code = FSHARE_RESP_CODE.parse(getIntField(jsonObject, "code"));
        } catch (JSONException e) {
            LogUtil.E(getResponseName(), "createResponse error", e);
        }
    }

    @Override
    protected String getResponseName() {
        return null;
    }
}
