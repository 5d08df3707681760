/*
 * Carries the uid that was looked up together with the fetched EmployeeEntity; both are set after
 * construction.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.eapp.entity.EmployeeEntity;

/**
 * Posted when an employee's details have been fetched.
 */
public class GetEmployeeEvent extends BaseEvent {
    private long uid;
    /**
     * Stays null if its setter is never called, so a reader checks it and pairs it with uid.
     */
    private EmployeeEntity employee;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public EmployeeEntity getEmployee() {
        return employee;
    }

    public void setEmployee(EmployeeEntity employee) {
        this.employee = employee;
    }
}
