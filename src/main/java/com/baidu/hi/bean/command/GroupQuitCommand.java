/*
 * Leaves a group: the gid and the four verification values are written as headers without any
 * blank check, and there is no body. The static keys give "group:quit" and "group:quit_notify".
 */
package com.baidu.hi.bean.command;

/**
 * 退出群命令.
 * 
 */
public class GroupQuitCommand extends GroupCommand {

    public static String commandKey() {
        return "group:" + "quit";
    }

    public static String notifyCommandKey() {
        return commandKey() + "_notify";
    }

    public GroupQuitCommand(final long gid, final String verifyUrl,
            final String verifyTime, final String verifyPeriod,
            final String verifyCode) {
        super("quit", "1.0");

        this.putHeader("gid", String.valueOf(gid));

        this.putHeader("v_url", verifyUrl);
        this.putHeader("v_time", verifyTime);
        this.putHeader("v_period", verifyPeriod);
        this.putHeader("v_code", verifyCode);
    }

    @Override
    protected String buildContent() {
        return null;
    }
}
