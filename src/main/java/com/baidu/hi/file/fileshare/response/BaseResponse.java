/*
 * Base of the response types. Its constructor passes a non-empty body to the subclass's parseBody.
 * The field helpers read a JSON value or fall back to null or 0, logging any error under
 * getResponseName. code starts at ERROR and stays there unless a subclass sets it.
 */
package com.baidu.hi.file.fileshare.response;

import com.baidu.hi.file.fileshare.FSHARE_RESP_CODE;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有response的基类
 *
 */
public abstract class BaseResponse {

    public FSHARE_RESP_CODE code = FSHARE_RESP_CODE.ERROR;

    /**
     * parseBody runs inside this constructor, before subclass field initializers run. A subclass
     * field with an initializer would be reset after parsing, and the subclasses shown declare
     * their parsed fields without one.
     */
    protected BaseResponse(final String body) {
        // A null or empty body skips parsing, so every subclass field keeps its default.
        if (body != null && body.length() > 0) {
            parseBody(body);
        }
    }

    protected abstract void parseBody(final String body);

    protected abstract String getResponseName();

    protected String getStringField(final JSONObject json, final String fieldName) {
        if (json.has(fieldName)) {
            try {
                return json.getString(fieldName);
            } catch (JSONException e) {
                LogUtil.E(getResponseName(), "getString error", e);
            }
        }
        return null;
    }

    /**
     * A missing field and a stored 0 both return 0, so callers cannot tell them apart. The same
     * holds for int, and for null in the string and array helpers.
     */
    protected long getLongField(final JSONObject json, final String fieldName) {
        if (json.has(fieldName)) {
            try {
                return json.getLong(fieldName);
            } catch (JSONException e) {
                LogUtil.E(getResponseName(), "getLong error", e);
            }
        }
        return 0;
    }

    protected int getIntField(final JSONObject json, final String fieldName) {
        if (json.has(fieldName)) {
            try {
                return json.getInt(fieldName);
            } catch (JSONException e) {
                LogUtil.E(getResponseName(), "getInt error", e);
            }
        }
        return 0;
    }

    protected JSONArray getJsonArrayField(final JSONObject json, final String fieldName) {
        if (json.has(fieldName)) {
            try {
                return json.getJSONArray(fieldName);
            } catch (JSONException e) {
                LogUtil.E(getResponseName(), "getJSONArray error", e);
            }
        }
        return null;
    }
}
