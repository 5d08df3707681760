package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取下载签名的返回结果，包含返回码、签名和url
 *
 */
public class GroupGetDownloadSignResponse extends BaseResponse {

    public String sign;
    public String url;

    /**
     * constructor
     * 
     * @param body
     *            http返回的结果
     */
    public GroupGetDownloadSignResponse(final String body) {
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
        // Only building the JSONObject can throw, and then code remains ERROR while sign and
        // url remain null. An absent code passes 0 to FSHARE_RESP_CODE.parse.
        try {
            final JSONObject json = new JSONObject(body);
            this.code = FSHARE_RESP_CODE.parse(getIntField(json, "code"));
            this.sign = getStringField(json, "sign");
            this.url = getStringField(json, "url");
        } catch (JSONException e) {
            LogUtil.E(getResponseName(), "createResponse error", e);
        }
    }

    @Override
    protected String getResponseName() {
        return "GroupGetDownloadSignResponse";
    }

}
