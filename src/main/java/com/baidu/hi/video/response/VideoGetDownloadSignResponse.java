/*
 * Parses the JSON body returned for a download signature request into a result code, file id, url,
 * sign and file size, with fsz supplying the size.
 */
package com.baidu.hi.video.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.BaseResponse;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取下载签名的返回
 *
 */

public class VideoGetDownloadSignResponse extends BaseResponse {
    private String fid;
    public String url;
    public String sign;
    private long fileSize;

    public VideoGetDownloadSignResponse(String response) {
        super(response);
    }

    @Override
    public void parseBody(String body) {
        try {
            JSONObject jsonObject = new JSONObject(body);
            // These fields are read in order inside one try. If new JSONObject throws on a
            // malformed body, none of them is assigned, each keeps its prior value, and only the
            // error is logged.
            code = FSHARE_RESP_CODE.parse(getIntField(jsonObject, "code"));
            fid = getStringField(jsonObject, "fid");
            url = getStringField(jsonObject, "url");
            sign = getStringField(jsonObject, "sign");
            fileSize = getLongField(jsonObject, "fsz");
        } catch (JSONException e) {
            LogUtil.E(getResponseName(), " createResponse error", e);
        }
    }

    @Override
    protected String getResponseName() {
        return "VideoGetDownloadSignResponse";
    }
}
