/*
 * Holds the uid and ims values an employee is requested by.
 */
package com.baidu.hi.eapp.entity;

/**
 * The ids an employee is asked for by.
 */
public class EmployeeRequestEntity {
    private long uid;
    private long ims;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getIms() {
        return ims;
    }

    public void setIms(long ims) {
        this.ims = ims;
    }

    /**
     * An int overload that widens to long: setIms(5) stores 5L, the same as the long version.
     */
    public void setIms(int ims) {
        this.ims = ims;
    }

}
