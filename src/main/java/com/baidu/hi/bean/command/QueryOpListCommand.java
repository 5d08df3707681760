/*
 * Fetches one page of an operation list. The list type, timestamp, page size and start offset are
 * stored, then copied into headers by addPagingParams. buildContent returns null, so there is no
 * body, and toString reports the four paging values.
 */
package com.baidu.hi.bean.command;

public class QueryOpListCommand extends BatchBaseCommand {

    private final int listType;

    private final long timeStamp;

    private final int pageSize;

    private final int start;

    public QueryOpListCommand(int listType, long timeStamp, int pageSize, int start) {
        super("get_op_list", "3.0");
        this.listType = listType;
        this.timeStamp = timeStamp;
        this.pageSize = pageSize;
        this.start = start;
        // addPagingParams reads the fields, so it has to run after all four are assigned, as it
        // does here.
        addPagingParams();
    }

    private void addPagingParams() {
        putHeader("list_type", String.valueOf(listType));
        putHeader("timestamp", String.valueOf(timeStamp));
        putHeader("page_size", String.valueOf(pageSize));
        putHeader("start", String.valueOf(start));
    }

    @Override
    protected String buildContent() {
        return null;
    }

    @Override
    public String toString() {
        return "QueryGetOpListCommand [listType=" + listType
                + ", timeStamp=" + timeStamp + ", pageSize=" + pageSize
                + ", start=" + start + "]";
    }

    public static String getCommandKey() {
        return "query:get_op_list";
    }
}
