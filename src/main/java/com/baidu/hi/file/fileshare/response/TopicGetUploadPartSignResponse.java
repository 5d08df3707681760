/*
 * Builds a code and a list of FSharePartSign entries from the part-signing reply, adding one entry
 * per signs element whose sign is non-empty. parseBody runs from the base constructor. A null or
 * empty body never reaches it, so partSignList stays null.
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
public class TopicGetUploadPartSignResponse extends BaseResponse {

    public List<FSharePartSign> partSignList;

    @Override
    protected String getResponseName() {
        return "TopicGetUploadPartSignResponse";
    }

    /**
     * constructor
     * 
     * @param body
     *            http返回的结果
     */
    public TopicGetUploadPartSignResponse(final String body) {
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
            // Creating the list first guarantees a non-null list once parseBody runs, even if the
            // JSON then fails to parse.
            partSignList = new ArrayList<FSharePartSign>();
            final JSONObject json = new JSONObject(body);
            this.code = FSHARE_RESP_CODE.parse(getIntField(json, "code"));

            JSONArray signArray = getJsonArrayField(json, "signs");
            // When signs is missing or not an array, size is 0 and the list stays empty.
            int size = signArray != null ? signArray.length() : 0;

            for (int i = 0; i < size; i++) {
                // Every element goes through getString and a second parse into an object. A
                // failure stops the loop but keeps the code and the entries gathered so far.
                final JSONObject sign = new JSONObject(signArray.getString(i));
                final FSharePartSign fileSign = new FSharePartSign();
                fileSign.partNum = getIntField(sign, "pn");
                fileSign.partSign = getStringField(sign, "sign");
                // Example: [{"pn":3,"sign":"s"},{"pn":4,"sign":""}] keeps only partNum 3. An
                // element with no pn gets partNum 0.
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
        return "TopicGetUploadPartSignResponse [partSignList=" + partSignList
                + ", code=" + code + "]";
    }

}
