package com.baidu.hi.search.entity.json;

/**
 * One enterprise user found by the user search: the basic fields of CorpuserItemsJsonEntity2 and
 * the directory's contact details.
 */
public class CorpuserItemsJsonEntity extends CorpuserItemsJsonEntity2 {
    private long corpId;
    private String realname;
    private String email;
    private String mobile;
    private String seatNumber;
    /** parts of the phone number, e.g. {"010", "1234"} */
    private String[] completeTelNumber;
    /** the departments, outermost first */
    private String[] dept;

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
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

    public String getSeatNumber() {
        return seatNumber;
    }

    public void setSeatNumber(String seatNumber) {
        this.seatNumber = seatNumber;
    }

    public String[] getCompleteTelNumber() {
        return completeTelNumber;
    }

    public void setCompleteTelNumber(String[] completeTelNumber) {
        this.completeTelNumber = completeTelNumber;
    }

    public String[] getDept() {
        return dept;
    }

    public void setDept(String[] dept) {
        this.dept = dept;
    }
}
