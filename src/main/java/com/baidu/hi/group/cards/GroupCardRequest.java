/*
 * Builds a version 1.0 get_card command for one member of a group.
 */
package com.baidu.hi.group.cards;

import com.baidu.hi.bean.command.GroupCommand;

public class GroupCardRequest extends GroupCommand {

    public final long gid;
    public final long uid;

    public GroupCardRequest(long gid, long uid) {
        super("get_card", "1.0");
        this.gid = gid;
        this.uid = uid;
        putHeader("gid", Long.toString(gid));
        // The user id goes out under the header name member, and there is no body.
        putHeader("member", Long.toString(uid));
    }

    @Override
    protected String buildContent() {
        return null;
    }
}
