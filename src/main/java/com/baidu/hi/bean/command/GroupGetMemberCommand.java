/*
 * Requests one page of a group's member list using headers only; buildContent returns null.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.utils.LogUtil;

/**
 * Get群成员列表命令.
 * 
 */
public class GroupGetMemberCommand extends GroupCommand {

    public final long gid;
    private final int page;

    public static String commandKey() {
        return "group:" + "get_member";
    }

    /**
     * GroupGetMemberCommand构造方法.
     * 
     * @param gid
     *            group id
     * @param page
     *            分页页码
     * @param timestamp
     *            时间戳
     */
    public GroupGetMemberCommand(final long gid, final int page, final int timestamp) {
        super("get_member", "1.5");
        // Logs the gid and the page number on every construction.
        LogUtil.i(" GroupGetMemberCommand", "获取群成员列表:" + gid + ":page:" + page);

        this.gid = gid;
        this.page = page;

        this.putHeader("gid", String.valueOf(gid));
        // The page size is fixed at 250; the caller chooses only the page number and the
        // timestamp.
        this.putHeader("pagesize", String.valueOf(250));
        this.putHeader("page", String.valueOf(this.page));
        this.putHeader("timestamp", String.valueOf(timestamp));
    }

    @Override
    protected String buildContent() {
        return null;
    }
}
