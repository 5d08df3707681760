package com.baidu.hi.voice.record.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

/**
 * A phone number that took part in a recorded call ("phone_set" of a record).
 */
public class PhoneEntity extends BaseEntity {

    @JSONField(name = "phone")
    private String phone;

    @JSONField(name = "phone_type")
    private int phoneType;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }
}
