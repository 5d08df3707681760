/*
 * Carries the get_monicker key and a public, mutable gid, but passes a null method and version to
 * its base and builds no body; its constructor is protected.
 */
package com.baidu.hi.bean.command;

/**
 * 群昵称命令
 * 
 */
public class GroupGetMonickerCommand extends GroupCommand {
    public long gid;

    public static String commandKey() {
        return "group:" + "get_monicker";
    }

    /**
     * 构造方法.
     */
    protected GroupGetMonickerCommand() {
        super(null, null);
    }

    @Override
    protected String buildContent() {
        return null;
    }
}
