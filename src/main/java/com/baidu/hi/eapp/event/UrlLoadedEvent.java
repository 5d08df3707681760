package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.eapp.entity.EappEntity;

/**
 * Posted when the address of an app has been loaded (null when it could not be).
 */
public class UrlLoadedEvent extends BaseEvent {
    public final EappEntity eappEntity;

    public UrlLoadedEvent(EappEntity eappEntity) {
        this.eappEntity = eappEntity;
    }

}
