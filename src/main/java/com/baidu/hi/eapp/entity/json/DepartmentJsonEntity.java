package com.baidu.hi.eapp.entity.json;

/**
 * A department of an employee as the server sends it.
 */
public class DepartmentJsonEntity {
    private long dept_id;
    private String name;

    public long getDept_id() {
        return dept_id;
    }

    public void setDept_id(long dept_id) {
        this.dept_id = dept_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
