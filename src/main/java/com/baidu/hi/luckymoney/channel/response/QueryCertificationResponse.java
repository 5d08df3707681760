/*
 * Parses the body of an identity-certification query. The constructor runs parseBody on any
 * non-empty body. parseBody takes the nested status object's code and msg into the inherited code
 * and errorMsg, then copies seven string keys into a new CertificationResult. isSuccess and
 * isTrueNameAuthFailed are checks on the parsed code.
 */
package com.baidu.hi.luckymoney.channel.response;

import android.text.TextUtils;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.CertificationResult;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryCertificationResponse extends BaseResponse {

    private CertificationResult certification;

    public CertificationResult getCertification() {
        return certification;
    }

    /**
     * A null or empty body skips parsing, leaving certification null and code at whatever
     * BaseResponse starts with.
     */
    public QueryCertificationResponse(final String body) {
        if (!TextUtils.isEmpty(body)) {
            parseBody(body);
        }
    }

    public void parseBody(final String body) {
        try {
            final JSONObject jBody = new JSONObject(body);

            // status is read as text and parsed again. Text that is not a JSON object throws
            // JSONException, which ends parsing before certification is created, so
            // getCertification returns null.
            final String jStatus = readString(jBody, "status");
            if (!TextUtils.isEmpty(jStatus)) {
                final JSONObject jStatusObject = new JSONObject(jStatus);
                code = LM_CHANNEL_CODE.parse(readInt(jStatusObject, "code"));
                errorMsg = readString(jStatusObject, "msg");
            }

            certification = new CertificationResult();
            // optString gives an empty string for absent keys, so every field set here is
            // non-null.
            certification.setAuth_state(jBody.optString("auth_state"));
            certification.setIs_auth(jBody.optString("is_auth"));
            certification.setHas_pc_pwd(jBody.optString("has_pc_pwd"));
            certification.setHas_mobile_pwd(jBody.optString("has_mobile_pwd"));
            certification.setMobile_pwd_time(jBody.optString("mobile_pwd_time"));
            certification.setService_type(jBody.optString("service_type"));
            certification.setSp_no(jBody.optString("sp_no"));
        } catch (JSONException e) {
            LogUtil.lme(getResponseName(), "createResponse error", e);
        }
    }

    /**
     * True for any of the three true-name failure codes.
     */
    public boolean isTrueNameAuthFailed() {
        return getCode() == LM_CHANNEL_CODE.RESULT_CLIENT_TRUE_NAME_AUTH_FAIL
                || getCode() == LM_CHANNEL_CODE.RESULT_CLIENT_TRUE_NAME_AUTH_NOT_EXIST
                || getCode() == LM_CHANNEL_CODE.RESULT_CLIENT_TRUE_NAME_AUTH_ERROR;

    }

    public Boolean isSuccess() {
        return getCode() == LM_CHANNEL_CODE.RESULT_SUCCESS;
    }

    @Override
    public String getResponseName() {
        return "QueryCertificationResponse";
    }

    @Override
    public String toString() {
        return "QueryCertificationResponse{" +
                "result=" + this.certification +
                "} " + super.toString();
    }
}
