/*
 * Immutable event: the employee is fixed in the constructor and has no setter.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.eapp.entity.EmployeeEntity;

/**
 * The user's own employee entry, once fetched.
 */
public class GetMyselfEmployeeInfoEvent extends BaseEvent {
    /**
     * Stored as given, so it is null if the caller passes null.
     */
    private final EmployeeEntity employee;

    public GetMyselfEmployeeInfoEvent(EmployeeEntity employee) {
        this.employee = employee;
    }

    public EmployeeEntity getEmployee() {
        return employee;
    }
}
