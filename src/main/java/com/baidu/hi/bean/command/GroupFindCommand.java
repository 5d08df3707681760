/*
 * Looks up a group by id with version 2.0 of the find method; the gid travels in a header, and
 * buildContent returns null, so there is no body.
 */
package com.baidu.hi.bean.command;

public class GroupFindCommand extends GroupCommand {

    public static String commandKey() {
        return "group:" + "find";
    }


      /**
     * @param gid
     *            要查找的群的gid
     */
    public GroupFindCommand(final long gid) {
        super("find", "2.0");
        this.putHeader("gid", String.valueOf(gid));
    }

    @Override
    protected String buildContent() {
        return null;
    }
}
