/*
 * Builds the body of a list_sync command that asks for one list's records relative to a local
 * timestamp. It renders a single self-closing list element with list_type and local_timestamp, and
 * sets no local flag.
 */
package com.baidu.hi.cloud.command.error;

/**
 * list_sync请求
 */
public class ListSyncRequest extends ListRequest {

    /**
     * Construction
     *
     * @param listType listType
     * @param ts       同步时间戳
     */
    public ListSyncRequest(String listType, String ts) {
        super("list_sync");
        this.listType = listType;
        this.timestamp = ts;
    }

    @Override
    protected String buildContent() {

        StringBuilder builder = new StringBuilder();
        builder.append("<list ");
        builder.append("list_type=\"").append(listType);
        builder.append("\" local_timestamp=\"").append(timestamp);
        builder.append("\" />");

        return builder.toString();
    }

    /**
     * 获取commandKey
     *
     * @return commandKey
     */
    public static String getCommandKey() {
        return "user:list_sync";
    }
}
