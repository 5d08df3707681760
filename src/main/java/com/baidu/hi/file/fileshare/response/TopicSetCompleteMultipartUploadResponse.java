package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完成分段上传的返回结果，只包含返回码
 *
 */
public class TopicSetCompleteMultipartUploadResponse extends BaseResponse {

    @Override
    protected String getResponseName() {
        return "TopicSetCompleteMultipartUploadResponse";
    }

    /**
     * constructor
     * 
     * @param body
     *            http返回的结果
     */
    public TopicSetCompleteMultipartUploadResponse(final String body) {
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
        // Only the code is read. An absent code gives 0 to FSHARE_RESP_CODE.parse, and a body that
        // is not valid JSON keeps code at ERROR.
        try {
            final JSONObject json = new JSONObject(body);
            this.code = FSHARE_RESP_CODE.parse(getIntField(json, "code"));
        } catch (JSONException e) {
            LogUtil.E(getResponseName(), "createResponse error", e);
        }
    }
}
