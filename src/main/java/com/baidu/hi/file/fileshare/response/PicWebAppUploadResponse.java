/*
 * Parses an image upload signing reply. The raw integer code comes from the top level, and sign,
 * fid, upload_url and task_id come from the nested data object, all exposed through getters. The
 * class keeps its own code field, so callers read getCode rather than the inherited enum code.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片上传签名的返回结果，包含返回码，以及data中的fid、签名、上传地址和taskId
 *
 */
public class PicWebAppUploadResponse extends BaseResponse {

    private String sign;
    private String fid;
    private String uploadUrl;
    private long taskId;
    /**
     * This private field hides BaseResponse.code within this class. It is 0 when the body is empty
     * or has no code.
     */
    private int code;

    /**
     * constructor
     * 
     * @param body
     *            http返回的结果
     */
    public PicWebAppUploadResponse(final String body) {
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
            final JSONObject json = new JSONObject(body);
            // The raw code is kept here and read through getCode. The base code is not set and
            // stays ERROR.
            code = getIntField(json, "code");
            if (json.has("data")) {
                // If data is present but not an object, getJSONObject throws. The code read above
                // is kept, and the data fields stay null or 0.
                final JSONObject data = json.getJSONObject("data");
                if (data != null) {
                    sign = getStringField(data, "sign");
                    fid = getStringField(data, "fid");
                    uploadUrl = getStringField(data, "upload_url");
                    // Example: a data object without task_id gives taskId 0.
                    taskId = getLongField(data, "task_id");
                }
            }
        } catch (JSONException e) {
            LogUtil.E(getResponseName(), "createResponse error", e);
        }
    }

    public int getCode() {
        return code;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getFid() {
        return fid;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getSign() {
        return sign;
    }

    @Override
    protected String getResponseName() {
        return "PicWebAppUploadResponse";
    }
}
