package com.baidu.hi.voice.entities;

/**
 * The user that a phone number belongs to, as id_alloc answers it: the user id, the name, a flag
 * (0: reached by phone) and the whole number.
 */
public class PhoneUser {

    private long uid;

    private String name;

    private int flag;

    private String wholeValue;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getWholeValue() {
        return wholeValue;
    }

    public void setWholeValue(String wholeValue) {
        this.wholeValue = wholeValue;
    }
}
