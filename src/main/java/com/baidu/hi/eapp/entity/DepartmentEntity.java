/*
 * Department record read from JSON: the JSONField names map deptId, name, pinyin and countEmp onto
 * departmentId, departmentName, displayName and countEmp, while the other fields keep their own
 * names. viewType picks one of three display kinds and defaults to TYPE_DEPT_NAME. EmployeeEntity
 * builds these from its departments JSON, filling only corpId, departmentId and departmentName.
 */
package com.baidu.hi.eapp.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

public class DepartmentEntity extends BaseEntity {
    /**
     * The three viewType values are 0, 1 and 2; setViewType accepts any int, so nothing limits it
     * to these.
     */
    public static final int TYPE_DIRECT_STAFF = 0;
    public static final int TYPE_DEPT_NAME = 1;
    public static final int TYPE_DIRECT_STAFF_ONLY = 2;
    @JSONField(name = "deptId")
    private long departmentId;
    @JSONField(name = "name")
    private String departmentName;
    /**
     * Has no JSONField rename; EmployeeEntity sets it from the employee's own corpId after
     * parsing.
     */
    private long corpId;
    private int allCount;
    /**
     * Filled from the JSON key pinyin, not from name.
     */
    @JSONField(name = "pinyin")
    private String displayName;
    private long pid;
    private String path;
    @JSONField(name = "countEmp")
    private int countEmp;
    private int order;
    private long lm;
    private String version;
    /**
     * A new entity reports 1 from getViewType unless setViewType is called.
     */
    private int viewType = TYPE_DEPT_NAME;

    public long getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(long departmentId) {
        this.departmentId = departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    public int getAllCount() {
        return allCount;
    }

    public void setAllCount(int allCount) {
        this.allCount = allCount;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getLm() {
        return lm;
    }

    public void setLm(long lm) {
        this.lm = lm;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getCountEmp() {
        return countEmp;
    }

    public void setCountEmp(int countEmp) {
        this.countEmp = countEmp;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }


    @Override
    public String toString() {
        // Includes every field except version.
        return "DepartmentEntity{" +
                "departmentId=" + departmentId +
                ", departmentName='" + departmentName + '\'' +
                ", corpId=" + corpId +
                ", allCount=" + allCount +
                ", displayName='" + displayName + '\'' +
                ", pid=" + pid +
                ", path=" + path +
                ", countEmp=" + countEmp +
                ", order=" + order +
                ", lm=" + lm +
                ", viewType=" + viewType +
                '}';
    }
}
