/*
 * Result event for a request about one department's employees, carrying the result code, the
 * department id and the real employee count, plus a waiting flag set afterwards.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

public class GetTreeDeptEmployeeEvent extends BaseEvent {

    /**
     * 此次请求的部门ID
     */
    private long deptId;

    /**
     * 是否正在等待联系人查询
     */
    private boolean waitingContactQuery;

    /**
     * 结果码
     */
    private int code;

    /**
     * 此部门实际员工数
     */
    private int realCountEmp;

    /**
     * Sets the code, department id and count only; waitingContactQuery starts false and must be
     * set through its setter when needed.
     */
    public GetTreeDeptEmployeeEvent(int code, long deptId, int realCountEmp) {
        this.code = code;
        this.deptId = deptId;
        this.realCountEmp = realCountEmp;
    }

    public long getDeptId() {
        return deptId;
    }

    public void setDeptId(long deptId) {
        this.deptId = deptId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getRealCountEmp() {
        return realCountEmp;
    }

    public void setRealCountEmp(int realCountEmp) {
        this.realCountEmp = realCountEmp;
    }

    public boolean isWaitingContactQuery() {
        return waitingContactQuery;
    }

    public void setWaitingContactQuery(boolean waitingContactQuery) {
        this.waitingContactQuery = waitingContactQuery;
    }
}
