/*
 * Event with no payload, posted to signal that search data has changed.
 */
package com.baidu.hi.search.event;

import com.baidu.hi.BaseEvent;

/**
 * 搜索的数据发生了变化
 */
public class GlobalSearchDataChange extends BaseEvent {
    public GlobalSearchDataChange() {
    }
}
