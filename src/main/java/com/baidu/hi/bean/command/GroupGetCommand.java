/*
 * Fetches one group's data: the gid and the caller's timestamp both go out as headers, no body is
 * built, and the gid stays readable as a public field.
 */
package com.baidu.hi.bean.command;

/**
 * Get单个群组命令.
 * 
 */
public class GroupGetCommand extends GroupCommand {
    public final long gid;

    public static String commandKey() {
        return "group:" + "get";
    }

    /**
     * 构造方法.
     * 
     * @param gid
     *            群组id
     * @param timestamp
     *            时间戳
     */
    public GroupGetCommand(final long gid, final long timestamp) {
        super("get", "4.0");
        this.gid = gid;

        this.putHeader("gid", String.valueOf(gid));
        this.putHeader("timestamp", String.valueOf(timestamp));
    }

    @Override
    protected String buildContent() {
        return null;
    }
}
