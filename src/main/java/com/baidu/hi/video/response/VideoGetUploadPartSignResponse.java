/*
 * Parses the JSON body returned for part-signature requests into a result code, an upload url and
 * a list of FSharePartSign entries built from the parts array.
 */
package com.baidu.hi.video.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.FSharePartSign;
import com.baidu.hi.file.fileshare.response.BaseResponse;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取分片签名的返回
 *
 */
public class VideoGetUploadPartSignResponse extends BaseResponse {
    public String url;
    public List<FSharePartSign> parts;

    public VideoGetUploadPartSignResponse(String response) {
        super(response);
    }

    @Override
    public void parseBody(String body) {
        try {
            // The list is created before any parsing, so whenever parseBody runs it is non-null,
            // even for a body that is not valid JSON.
            parts = new ArrayList<FSharePartSign>();
            JSONObject jsonObject = new JSONObject(body);
            code = FSHARE_RESP_CODE.parse(getIntField(jsonObject, "code"));
            url = getStringField(jsonObject, "url");
            JSONArray arrays = getJsonArrayField(jsonObject, "parts");
            int partNum = 0;
            if (arrays != null) {
                partNum = arrays.length();
            }
            for (int i = 0; i < partNum; i++) {
                // Each element is re-parsed from its string form. An element that is not a JSON
                // object throws and ends the loop, and entries added before it stay in parts.
                jsonObject = new JSONObject(arrays.getString(i));
                FSharePartSign sign = new FSharePartSign();
                sign.partNum = getIntField(jsonObject, "pn");
                sign.partSign = getStringField(jsonObject, "sign");
                // Parts with a null or empty sign are dropped, so parts can be shorter than the
                // array: three elements with one empty sign give two entries.
                if (sign.partSign != null && sign.partSign.length() > 0) {
                    parts.add(sign);
                }
            }
        } catch (JSONException e) {
            LogUtil.E(getResponseName(), "createResponse error", e);
        }
    }

    @Override
    protected String getResponseName() {
        return "VideoGetUploadPartSignResponse";
    }

}
