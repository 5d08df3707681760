/*
 * Parses the reply that starts a multipart upload into code, fid, url, uploadId and fuCode. The
 * base constructor calls parseBody, which maps the numeric code and fu values through
 * FSHARE_RESP_CODE.parse and FSHARE_FU_CODE.parse. It copies the string fields, leaving null for
 * any that are absent.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FSHARE_FU_CODE;
import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化分段上传的返回结果，包含返回码、fid、url、uploadId和fu
 *
 */
public class GroupGetInitMultiuploadResponse extends BaseResponse {

    public String fid;
    public String url;
    public String uploadId;
    public FSHARE_FU_CODE fuCode;

    @Override
    protected String getResponseName() {
        return "GroupGetInitMultiuploadResponse";
    }

    /**
     * constructor
     * 
     * @param body
     *            http返回的结果
     */
    public GroupGetInitMultiuploadResponse(final String body) {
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
            // Only this constructor can throw, because the helpers catch their own errors. On a
            // body that is not a JSON object, code stays ERROR and the other fields stay null.
            final JSONObject json = new JSONObject(body);
            this.code = FSHARE_RESP_CODE.parse(getIntField(json, "code"));
            this.fid = getStringField(json, "fid");
            this.url = getStringField(json, "url");
            // The server sends the upload id under the key upid.
            this.uploadId = getStringField(json, "upid");
            // An absent fu passes 0 to FSHARE_FU_CODE.parse, the same as a code field that is
            // missing.
            this.fuCode = FSHARE_FU_CODE.parse(getIntField(json, "fu"));
        } catch (JSONException e) {
            LogUtil.E(getResponseName(), "createResponse error", e);
        }
    }

    @Override
    public String toString() {
        return "GroupGetInitMultiuploadResponse [fid=" + fid + ", url=" + url
                + ", uploadId=" + uploadId + ", fu=" + fuCode + ", code="
                + code + "]";
    }

}
