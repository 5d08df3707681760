/*
 * Builds a POST request to the true_name_verify endpoint that carries one user id. The constructor
 * fills in session, context, URL, method and channel, then calls buildParams to serialise the uid
 * and a fixed version into the JSON body.
 */
package com.baidu.hi.luckymoney.channel.request;

import android.content.Context;

import com.baidu.hi.luckymoney.channel.model.LM_REQUEST_METHOD;
import com.baidu.hi.luckymoney.channel.model.LmChannelType;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryCertificationRequest extends HttpBaseRequest {
    private final long uid;

    public QueryCertificationRequest(Context context, long uid, LmChannelType type, String bduss) {
        this.uid = uid;
        setBduss(bduss);
        setContext(context);
        setBaseUrl(serverUrl("https://ext.im.example/luckymoney/"));
        setRelativeUrl("true_name_verify");
        setMethod(LM_REQUEST_METHOD.POST);
        setChannelType(type);
        // Runs last so that uid is already assigned when the body is built.
        buildParams();
    }

    @Override
    public String getRequestName() {
        return "QueryCertificationRequest";
    }

    public void buildParams() {
        try {
            JSONObject args = new JSONObject();
            args.put("uid", uid);
            args.put("version", "1");
            // If put throws, this line is never reached and the error is only logged, so no body
            // is set by this call.
            setParams(args.toString());
        } catch (JSONException e) {
            LogUtil.lme(getRequestName(), "setArgs", e);
        }
    }

    @Override
    public String toString() {
        return "QueryCertificationRequest{" +
                "uid=" + uid +
                "} " + super.toString();
    }
}
