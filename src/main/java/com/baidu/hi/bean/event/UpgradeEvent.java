package com.baidu.hi.bean.event;

import com.baidu.hi.BaseEvent;

/**
 * Bus event: the state of the app update check.
 */
public class UpgradeEvent extends BaseEvent {

    public enum StatusEnum {
        Default,
        Update,
        Downloading,
        Fail,
        StopByUser,
        SignError
    }

    public StatusEnum status;
}

