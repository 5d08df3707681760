/*
 * Holds the reply to a download-sign request, read from a JSON body into a result code, a file id,
 * a URL, a signature and a size taken from the fsz key.
 */
package com.baidu.hi.cloud.responses;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.response.BaseResponse;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadGetSignResponse extends BaseResponse {

    private String fid;
    public String url;
    public String sign;
    private long fileSize;
    
    public DownloadGetSignResponse(String body) {
        super(body);
    }

    @Override
    public void parseBody(String body) {
        try {
            JSONObject obj = new JSONObject(body);
            // The numeric code is mapped through FSHARE_RESP_CODE.parse. A JSONException, such as
            // a body that is not JSON, stops parsing and is logged, so fields after that point
            // keep their previous values.
            code = FSHARE_RESP_CODE.parse(getIntField(obj, "code"));
            fid = getStringField(obj, "fid");
            url = getStringField(obj, "url");
            sign = getStringField(obj, "sign");
            fileSize = getLongField(obj, "fsz");

        } catch (JSONException e) {
            LogUtil.e("DownloadGetSignResponse", "createResponse error", e);
        }
    }
    
    @Override
    public String getResponseName() {
        return "DownloadGetSignResponse";
    }
}
