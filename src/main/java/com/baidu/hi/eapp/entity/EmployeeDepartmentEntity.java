/*
 * Mutable link between an employee, a department and a company, held as ids set through setters.
 */
package com.baidu.hi.eapp.entity;

/**
 * One department an employee belongs to in a company.
 */
public class EmployeeDepartmentEntity {
    /**
     * Starts at -1 rather than 0 until setId is called.
     */
    private long id = -1;
    private long employeeId;
    private long departmentId;
    private long corpId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }

    /**
     * getEmployeeUid and setEmployeeUid read and write the same employeeId field, so the two names
     * are interchangeable: setEmployeeUid(42) makes getEmployeeId() return 42.
     */
    public long getEmployeeUid() {
        return employeeId;
    }

    public void setEmployeeUid(long employeeUid) {
        this.employeeId = employeeUid;
    }

    public long getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(long departmentId) {
        this.departmentId = departmentId;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }
}
