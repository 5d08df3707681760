/*
 * Public-field event holding a task id, its data, a guarantee flag and the task ids it depends on.
 */
package com.baidu.hi.group.otto;

import com.baidu.hi.BaseEvent;

import java.util.List;

/**
 * @Package com.baidu.hi.group.otto
 * 通过app的私聊信道发送的消息.
 */
public class AppMsgRouteEvent extends BaseEvent {

    public String taskID;

    public String data;

    // 以什么方式保证下发成功的
    public boolean needGuarantee;

    // 依赖的taskID
    public List<String> dependencies;
}
