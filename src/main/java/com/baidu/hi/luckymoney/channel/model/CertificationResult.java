/*
 * Plain holder for the result of an identity-certification query. QueryCertificationResponse
 * creates one and fills its string fields from the same-named keys of the response body, and
 * callers read them back through the getters. Field names keep the snake_case of those keys, so
 * each setter lines up with one key.
 */
package com.baidu.hi.luckymoney.channel.model;

import com.baidu.hi.BaseEntity;

/**
 * 身份认证结果查询数据类
 */
public class CertificationResult extends BaseEntity {

    /**
     * code and msg are kept here too, but QueryCertificationResponse puts the status code and
     * message on itself instead of setting these.
     */
    private int code;
    private String msg;
    /**
     * Each string field holds the raw text of its key. When filled through optString, a missing
     * key yields an empty string rather than null, so test these values with TextUtils.isEmpty
     * rather than a null check.
     */
    private String is_auth;
    private String auth_state;
    private String has_pc_pwd;
    private String has_mobile_pwd;
    private String mobile_pwd_time;
    private String service_type;
    private String sp_no;

    public int getCode() {
        return this.code;
    }

    public void setCode(final int code) {
        this.code = code;
    }

    public String getMsg() {
        return this.msg;
    }

    public void setMsg(final String msg) {
        this.msg = msg;
    }

    public String getIs_auth() {
        return this.is_auth;
    }

    public void setIs_auth(final String is_auth) {
        this.is_auth = is_auth;
    }

    public String getAuth_state() {
        return this.auth_state;
    }

    public void setAuth_state(final String auth_state) {
        this.auth_state = auth_state;
    }

    public String getHas_pc_pwd() {
        return this.has_pc_pwd;
    }

    public void setHas_pc_pwd(final String has_pc_pwd) {
        this.has_pc_pwd = has_pc_pwd;
    }

    public String getHas_mobile_pwd() {
        return this.has_mobile_pwd;
    }

    public void setHas_mobile_pwd(final String has_mobile_pwd) {
        this.has_mobile_pwd = has_mobile_pwd;
    }

    public String getMobile_pwd_time() {
        return this.mobile_pwd_time;
    }

    public void setMobile_pwd_time(final String mobile_pwd_time) {
        this.mobile_pwd_time = mobile_pwd_time;
    }


    public String getService_type() {
        return service_type;
    }

    public void setService_type(String service_type) {
        this.service_type = service_type;
    }

    public String getSp_no() {
        return sp_no;
    }

    public void setSp_no(String sp_no) {
        this.sp_no = sp_no;
    }

    @Override
    public String toString() {
        // Lists every field, for logging.
        return "CertificationResult{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", is_auth='" + is_auth + '\'' +
                ", auth_state='" + auth_state + '\'' +
                ", has_pc_pwd='" + has_pc_pwd + '\'' +
                ", has_mobile_pwd='" + has_mobile_pwd + '\'' +
                ", mobile_pwd_time='" + mobile_pwd_time + '\'' +
                ", service_type='" + service_type + '\'' +
                ", sp_no='" + sp_no + '\'' +
                '}';
    }
}
