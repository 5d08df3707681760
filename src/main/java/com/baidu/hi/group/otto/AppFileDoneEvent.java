package com.baidu.hi.group.otto;

import com.baidu.hi.BaseEvent;

/**
 * Posted when a group-app file task ends or changes state, so the messages that wait on it can go
 * on. code is the task's status: 2 running, 3 cancelled, 4 failed, anything else done.
 */
public class AppFileDoneEvent extends BaseEvent {

    public String fileTaskID;

    public int code;
}
