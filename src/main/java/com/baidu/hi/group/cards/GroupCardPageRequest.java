/*
 * Builds a version 2.5 get_card2 group command that asks for one page of cards for a group.
 */
package com.baidu.hi.group.cards;

import com.baidu.hi.bean.command.GroupCommand;

public class GroupCardPageRequest extends GroupCommand {

    public final long gid;

    private final int page;
    private final int pageSize;
    private final long timestamp;

    public GroupCardPageRequest(long gid, int page, int pageSize, long timestamp) {
        super("get_card2", "2.5");
        this.gid = gid;
        this.page = page;
        this.pageSize = pageSize;
        this.timestamp = timestamp;
        // Every parameter, including gid, travels as a header, so buildContent below returns null
        // and supplies no body.
        putHeader("gid", Long.toString(gid));
        putHeader("pagesize", Integer.toString(pageSize));
        putHeader("page", Integer.toString(page));
        putHeader("timestamp", Long.toString(timestamp));
    }

    @Override
    protected String buildContent() {
        return null;
    }
}
