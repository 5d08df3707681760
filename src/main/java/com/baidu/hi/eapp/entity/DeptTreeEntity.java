package com.baidu.hi.eapp.entity;

import java.util.List;

/**
 * One page of the company's department tree as the server sends it: code 200 for the last page,
 * 210 when more follow, 304 when nothing changed since version.
 */
public class DeptTreeEntity {
    private int code;
    private String version;
    private List<DepartmentEntity> departments;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<DepartmentEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(List<DepartmentEntity> departments) {
        this.departments = departments;
    }
}
