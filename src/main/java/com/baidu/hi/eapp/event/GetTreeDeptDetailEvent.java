/*
 * An event that carries no data of its own and is built only through the BaseEvent no-argument
 * constructor.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * @Package com.baidu.hi.eapp.event
 * 获取dept树详情事件.
 */
public class GetTreeDeptDetailEvent extends BaseEvent {

    /**
     * Default constructor.
     */
    public GetTreeDeptDetailEvent() {
        super();
    }

}
