/*
 * Base for the list commands: it fixes module "user" and version "1.0", while each subclass fills
 * the list fields that its buildContent writes.
 */
package com.baidu.hi.cloud.command.error;

import com.baidu.hi.bean.command.ProtocolCommand;

public abstract class ListRequest extends ProtocolCommand {

    /**
     * 列表类型
     */
    public String listType;

    /**
     * 请求标志位
     */
    String localFlag;

    /**
     * 时间戳
     */
    String timestamp;

    ListRequest(String cmd) {
        super("user", cmd, "1.0");
    }
}
