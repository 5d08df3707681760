/*
 * Reads the single-upload signing reply into code, sign, fid, url and fuCode. code and fu are
 * converted with FSHARE_RESP_CODE.parse and FSHARE_FU_CODE.parse.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FSHARE_FU_CODE;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取上传签名的返回结果，包含返回码、签名、fid、url和fu
 *
 */
public class TopicGetUploadSignResponse extends BaseResponse {

    public String sign;
    public String url;
    public String fid;
    public FSHARE_FU_CODE fuCode;

    @Override
    protected String getResponseName() {
        return "TopicGetUploadSignResponse";
    }

    /**
     * constructor
     * 
     * @param body
     *            http返回的结果
     */
    public TopicGetUploadSignResponse(final String body) {
        // 调用父构造函数，子类构造函数中将不需要再次调用父构造函数
        super(body);
    }

    /**
     * 解析json response
     * 
     * @param body
     *            json格式的结果
     */
    @Override
    public void parseBody(final String body) {
        try {
            // When the body is not a JSON object, code remains ERROR and sign, fid, url and fuCode
            // remain null.
            final JSONObject json = new JSONObject(body);
            this.code = FSHARE_RESP_CODE.parse(this.getIntField(json, "code"));
            this.sign = getStringField(json, "sign");
            this.fid = getStringField(json, "fid");
            this.url = getStringField(json, "url");
            // A missing fu is passed on as parse(0). Missing string fields stay null.
            this.fuCode = FSHARE_FU_CODE.parse(this.getIntField(json, "fu"));
        } catch (JSONException e) {
            LogUtil.E(getResponseName(), "createResponse error", e);
        }
    }
}
