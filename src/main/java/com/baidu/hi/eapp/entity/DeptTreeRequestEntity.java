/*
 * Bean carrying two long values, dept_id and ims, through plain getters and setters, and extending
 * BaseEntity like the other entities.
 */
package com.baidu.hi.eapp.entity;

import com.baidu.hi.BaseEntity;

public class DeptTreeRequestEntity extends BaseEntity {

    private long dept_id;
    private long ims;

    public long getDept_id() {
        return dept_id;
    }

    public void setDept_id(long dept_id) {
        this.dept_id = dept_id;
    }

    public long getIms() {
        return ims;
    }

    public void setIms(long ims) {
        this.ims = ims;
    }
}
