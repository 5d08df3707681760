package com.baidu.hi.devicelinkage.operation;

import com.baidu.hi.devicelinkage.entity.DeviceEventEntity;

/**
 * What the app does for one kind of event that a meeting-room device sends.
 */
public interface LinkageOperation {

    void handle(DeviceEventEntity entity);
}
