/*
 * Holds one phone-book contact as private fields, with a getter and setter for each. A JSON mapper
 * can fill it by name. The number and e-mail fields are arrays, because one contact can have
 * several of each. Every field stays null or 0 until its setter is called.
 */
package com.baidu.hi.entity.json;

/**
 * A phone-book contact as stored in the cloud list item's JSON data.
 */
public class PhoneContactEntity {

    private String name;

    /**
     * Null when never set, which is not the same as an empty array; callers that loop over it must
     * check for null first.
     */
    private String[] cellphone;

    private String[] telphone;

    private String[] email;

    private String company;

    private String department;

    private String comment;

    /**
     * A long whose unit the class does not fix: the value is kept exactly as it is set.
     */
    private long createTime;

    private long lastCallTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this contact
     * too; the same holds for getTelphone and getEmail.
     */
    public String[] getCellphone() {
        return cellphone;
    }

    public void setCellphone(String[] cellphone) {
        this.cellphone = cellphone;
    }

    public String[] getTelphone() {
        return telphone;
    }

    public void setTelphone(String[] telphone) {
        this.telphone = telphone;
    }

    public String[] getEmail() {
        return email;
    }

    public void setEmail(String[] email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getLastCallTime() {
        return lastCallTime;
    }

    public void setLastCallTime(long lastCallTime) {
        this.lastCallTime = lastCallTime;
    }
}
