/*
 * Mutable holder of one employee in the server's field naming, filled through setters. Most fields
 * are plain numbers or strings; the departments and extra attributes arrive as raw JSON text in
 * department_json and extattr_json, which are held as strings and never parsed in this class. Each
 * accessor keeps its field's underscores, as in getCorp_id and setCard_avatar.
 */
package com.baidu.hi.eapp.entity.json;

/**
 * An employee as the server sends it.
 */
public class EmployeeJsonEntity {
    /**
     * A long id that stays 0 until set.
     */
    private long uid;
    private long corp_id;
    /**
     * A string id kept apart from the numeric uid.
     */
    private String user_id;
    private String name;
    private String position;
    private String mobile;
    private String email;
    private String card_avatar;
    /**
     * lm, data_code, status and order are all longs that default to 0.
     */
    private long lm;
    private long data_code;
    private long status;
    private long order;
    /**
     * false until set.
     */
    private boolean topMgr;
    /**
     * Raw JSON text; the getter returns it unparsed, so any caller that needs the departments
     * parses it itself.
     */
    private String department_json;
    /**
     * Raw JSON text as well, returned unparsed by its getter.
     */
    private String extattr_json;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getCorp_id() {
        return corp_id;
    }

    public void setCorp_id(long corp_id) {
        this.corp_id = corp_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCard_avatar() {
        return card_avatar;
    }

    public void setCard_avatar(String card_avatar) {
        this.card_avatar = card_avatar;
    }

    public long getLm() {
        return lm;
    }

    public void setLm(long lm) {
        this.lm = lm;
    }

    public long getData_code() {
        return data_code;
    }

    public void setData_code(long data_code) {
        this.data_code = data_code;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public boolean isTopMgr() {
        return topMgr;
    }

    public void setTopMgr(boolean topMgr) {
        this.topMgr = topMgr;
    }

    public String getDepartment_json() {
        return department_json;
    }

    public void setDepartment_json(String department_json) {
        this.department_json = department_json;
    }

    public String getExtattr_json() {
        return extattr_json;
    }

    public void setExtattr_json(String extattr_json) {
        this.extattr_json = extattr_json;
    }
}
