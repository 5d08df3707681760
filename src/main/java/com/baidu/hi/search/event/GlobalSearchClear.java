/*
 * Event that carries one flag, fixed at construction, telling listeners whether data was cleared
 * (true) or not (false).
 */
package com.baidu.hi.search.event;

import com.baidu.hi.BaseEvent;

public class GlobalSearchClear extends BaseEvent {

    //是否有清空数据,true是清空,false是未清空
    private final boolean isClearEapp;

    public boolean isClearEapp() {
        return isClearEapp;
    }

    public GlobalSearchClear(boolean isClearEapp) {
        this.isClearEapp = isClearEapp;
    }
}
