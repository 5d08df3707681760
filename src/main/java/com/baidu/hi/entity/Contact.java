/*
 * Address book entry with a name, several phone and email arrays, company, department and a
 * comment, which implements Serializable so it can be stored or passed as a whole. getPinyinName
 * turns the name, or the first cellphone entry when the name is empty, into pinyin through
 * UtilPinyin, which can then be used for sorting alongside sortKey.
 */
package com.baidu.hi.entity;

import com.baidu.kx.util.UtilPinyin;

import java.io.Serializable;

/**
 *
 * 通讯录
 */
public class Contact implements Serializable {

    //联系人姓名
    private String name;

    //电话号码
    private String[] cellphone;

    //uuid
    private String uuid;

    //公司
    private String company;

    //部门
    private String department;

    //邮箱
    private String[] email;

    private String comment;

    //备用电话
    private String[] telphone;

    //添加时间
    private long createTime;

    //排序键
    private long sortKey;

    /**
     * Every constructor leaves type at 2; only setType changes it.
     */
    private int type = 2;

    public Contact() {

    }

    /**
     * createTime and sortKey are not set here and stay 0. The arrays are stored by reference, so
     * later changes to the caller's arrays show through the getters.
     */
    public Contact(String uuid,
                   String name,
                   String[] cellphone,
                   String company,
                   String department,
                   String[] email,
                   String comment,
                   String[] telphone) {
        this.uuid = uuid;
        this.name = name;
        this.cellphone = cellphone;
        this.company = company;
        this.department = department;
        this.email = email;
        this.comment = comment;
        this.telphone = telphone;
    }

    public String[] getCellphone() {
        return cellphone;
    }

    public void setCellphone(String[] cellphone) {
        this.cellphone = cellphone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getCompany() {
        return company;
    }

    public String getDepartment() {
        return department;
    }

    public String[] getEmail() {
        return email;
    }

    public void setEmail(String[] email) {
        this.email = email;
    }

    public String getComment() {
        return comment;
    }

    public String[] getTelphone() {
        return telphone;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getSortKey() {
        return sortKey;
    }

    public void setSortKey(long sortKey) {
        this.sortKey = sortKey;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * name must be non-null. When it is empty, cellphone must have at least one element, and a
     * null first entry becomes the text "null" through String.valueOf before it is converted.
     */
    public String getPinyinName() {
        return name.isEmpty() ? UtilPinyin.toPinyin(String.valueOf(cellphone[0]))
                : UtilPinyin.toPinyin(name);
    }
}
