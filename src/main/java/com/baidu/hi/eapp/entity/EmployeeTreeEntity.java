package com.baidu.hi.eapp.entity;

/**
 * One page of a department's employees as the server sends it: code 200 for the last page, 210
 * when more follow, 304 when nothing changed. The employees themselves are read from the body.
 */
public class EmployeeTreeEntity {
    private int code;
    private int version;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
