/*
 * Turns the part-signing reply into a code and a list of FSharePartSign entries, one for each
 * element of the signs array that carries a non-empty sign. The base constructor calls parseBody.
 * A null or empty body skips it, leaving partSignList null.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.file.fileshare.FSharePartSign;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取分段签名的返回结果，包含返回码和各分段的签名
 *
 */
public class GroupGetUploadPartSignResponse extends BaseResponse {

    public List<FSharePartSign> partSignList;

    @Override
    protected String getResponseName() {
        return "GroupGetUploadPartSignResponse";
    }

    /**
     * constructor
     * 
     * @param body
     *            http返回的结果
     */
    public GroupGetUploadPartSignResponse(final String body) {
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
            // The list is created before parsing, so any body that reaches parseBody yields a
            // non-null list, even one that is not valid JSON.
            partSignList = new ArrayList<FSharePartSign>();
            final JSONObject json = new JSONObject(body);
            this.code = FSHARE_RESP_CODE.parse(getIntField(json, "code"));

            JSONArray signArray = getJsonArrayField(json, "signs");
            // A missing or non-array signs field gives size 0 and an empty list.
            int size = signArray != null ? signArray.length() : 0;

            for (int i = 0; i < size; i++) {
                // Each element is read with getString and parsed again as an object. A bad element
                // throws and ends the loop, keeping the entries already added and the code already
                // set.
                final JSONObject sign = new JSONObject(signArray.getString(i));
                final FSharePartSign fileSign = new FSharePartSign();
                fileSign.partNum = getIntField(sign, "pn");
                fileSign.partSign = getStringField(sign, "sign");
                // Example: [{"pn":1,"sign":"s"},{"pn":2}] yields one entry with partNum 1. A
                // missing pn would give partNum 0.
                if (fileSign.partSign != null && fileSign.partSign.length() > 0) {
                    partSignList.add(fileSign);
                }
            }
        } catch (JSONException e) {
            LogUtil.E(getResponseName(), "createResponse error", e);
        }
    }

    @Override
    public String toString() {
        return "GroupGetUploadPartSignResponse [partSignList=" + partSignList
                + ", code=" + code + "]";
    }

}
