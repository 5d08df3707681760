/*
 * Holds one contact's identity numbers, name, department, contact details and head picture as
 * plain fields, each with a getter and setter and no checks, so unset longs stay 0 and unset
 * strings stay null. Three extra methods are aliases: setPicUrl writes headUrl, and getDepartment
 * and getHiId read dept and hiNumber, so each pair shares one field.
 */
package com.baidu.hi.search.entity;


/**
 * A person found by a search (directory, phone book or voice), as the search screens and the call screens show them.
 */
public class ContactEntity {
    private long id;
    private long uid;
    private long corpId;
    private String name;
    private String userName;
    private String dept;
    private String email;
    private String mobile;
    private String phone;
    private String seatNumber;
    private String hiNumber;
    /**
     * Written by both setHeadUrl and setPicUrl, so whichever of the two runs last decides the
     * value.
     */
    private String headUrl;
    private String headMd5;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSeatNumber() {
        return seatNumber;
    }

    public void setSeatNumber(String seatNumber) {
        this.seatNumber = seatNumber;
    }

    public String getHiNumber() {
        return hiNumber;
    }

    public void setHiNumber(String hiNumber) {
        this.hiNumber = hiNumber;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getHeadMd5() {
        return headMd5;
    }

    public void setHeadMd5(String headMd5) {
        this.headMd5 = headMd5;
    }

    /**
     * The directory's picture address is the head picture.
     */
    public void setPicUrl(String picUrl) {
        // Overwrites whatever setHeadUrl stored; there is no separate picture field, so getHeadUrl
        // returns this value.
        this.headUrl = picUrl;
    }

    /** the department, as some screens name it */
    public String getDepartment() {
        // Reads the same field as getDept, so setDept changes both results.
        return dept;
    }

    /** the hi number, as some screens name it */
    public String getHiId() {
        // Reads the same field as getHiNumber, so setHiNumber changes both results.
        return hiNumber;
    }
}
