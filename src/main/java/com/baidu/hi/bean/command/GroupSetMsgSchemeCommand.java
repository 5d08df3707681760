/*
 * Sets a group's message scheme: the gid goes in a header, the scheme number is the only attribute
 * of the msg_scheme body, and both values stay public.
 */
package com.baidu.hi.bean.command;

/**
 * 群助手设置屏蔽提醒群
 * 
 */
public class GroupSetMsgSchemeCommand extends GroupCommand {

    public final long gid;
    public final int scheme;

    public static String commandKey() {
        return "group:" + "set_msg_scheme";
    }

    public GroupSetMsgSchemeCommand(final long gid, final int scheme) {
        super("set_msg_scheme", "1.1");

        this.putHeader("gid", String.valueOf(gid));

        this.gid = gid;
        this.scheme = scheme;
    }

    @Override
    protected String buildContent() {
        // Built by concatenation rather than a serializer: scheme 2 gives <msg_scheme scheme="2" />.
        return "<msg_scheme scheme=\"" + scheme + "\" />";
    }
}
