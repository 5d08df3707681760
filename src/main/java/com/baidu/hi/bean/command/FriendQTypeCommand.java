/*
 * Sends friend:q_type with the given id as the "q" header, after logging the id at debug level;
 * buildContent returns null, so there is no content.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.utils.LogUtil;

/**
 * 命令中心向后台发起的Friends:q_type命令类
 * 
 */
public class FriendQTypeCommand extends FriendCommand {
    private final long qTypeId;

    /**
     * 构造函数
     */
    public FriendQTypeCommand(long qTypeId) {
        super("q_type", "1.0");

        this.qTypeId = qTypeId;

        LogUtil.d("FriendQTypeCommand", "==================== q_type id = " + qTypeId);
        putHeader("q", String.valueOf(this.qTypeId));
    }

    @Override
    protected String buildContent() {
        return null;
    }

    public static String getCommandName() {
        return "friend:q_type";
    }
}
