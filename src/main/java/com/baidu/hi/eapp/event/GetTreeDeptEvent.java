package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * The result code of fetching the department tree (0 when none is given).
 */
public class GetTreeDeptEvent extends BaseEvent {
    private int code;

    public GetTreeDeptEvent() {
        this(0);
    }

    public GetTreeDeptEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
