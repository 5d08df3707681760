/*
 * Builds the query get_both_list request with no body. The peer imid and the integer type are sent
 * as headers.
 */
package com.baidu.hi.bean.command;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class QueryBothListCommand extends BatchBaseCommand {

    /**
     * Source-retention marker for the type parameter; it has no effect at runtime and does not
     * itself limit the allowed values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface QueryBothListType {
    }

    public QueryBothListCommand(long peerImid, @QueryBothListType int type) {
        super("get_both_list", "1.0");
        this.type = type;
        putHeader("peer_imid", String.valueOf(peerImid));
        putHeader("type", String.valueOf(this.type));
    }

    public final int type;

    @Override
    protected String buildContent() {
        return null;
    }

    public static String getCommandName() {
        return "query:get_both_list";
    }
}
