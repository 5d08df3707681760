/*
 * Queries offline messages from a start time and start id. uid, start_time and start_id go only
 * into headers, and buildContent returns null, so there is no body.
 */
package com.baidu.hi.bean.command;

public class QueryOfflineMsgCommand extends ProtocolCommand {
    private final long uid;

    private final String startTime;

    private final String startId;

    public QueryOfflineMsgCommand(long uid, String startTime, String startId) {
        super("query", "get_offline_msg", "4.0");
        this.uid = uid;
        this.startTime = startTime;
        this.startId = startId;
        addQueryParams();
    }

    private void addQueryParams() {
        // String concatenation turns the uid into its decimal text, for example 42 becomes "42".
        putHeader("uid", "" + uid);
        putHeader("start_time", startTime);
        putHeader("start_id", startId);
    }

    @Override
    protected String buildContent() {
        return null;
    }

    public static String getCommandKey() {
        return "query:get_offline_msg";
    }
}
