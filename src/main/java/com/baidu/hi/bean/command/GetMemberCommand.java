/*
 * Requests one page of a topic's member list with a bodiless topic get_member command.
 */
package com.baidu.hi.bean.command;

public class GetMemberCommand extends TopicCommand {

    public final long topicId;
    private final int timestamp;

    private final int page;

    private final int startIndex;

    private final int pageSize;

    public final boolean fullLoad;

    /**
     * 构造函数
     *
     * @param topicId 群ID
     */
    public GetMemberCommand(long topicId, int timestamp, int page, boolean fullLoad) {
        super("get_member", "3.1");
        this.topicId = topicId;
        this.timestamp = timestamp;
        this.page = page;
        this.fullLoad = fullLoad;
        // The start index and page size are fixed at 0 and 100 for every instance. Only page and
        // timestamp vary with the caller.
        startIndex = 0;
        pageSize = 100;
        initParams();
    }

    private void initParams() {
        // All five headers are always written, zeros included. Topic 12, timestamp 0 and page 2
        // give page "2", timestamp "0", start_idx "0" and page_size "100".
        putHeader("topic_id", Long.valueOf(topicId).toString());
        putHeader("page", Integer.valueOf(page).toString());
        putHeader("timestamp", Integer.valueOf(timestamp).toString());
        putHeader("start_idx", Integer.valueOf(startIndex).toString());
        putHeader("page_size", Integer.valueOf(pageSize).toString());
    }

    @Override
    protected String buildBody() {
        return null;
    }

    /**
     * 获取命令通知键
     *
     * @return 命令通知键
     */
    public static String getCommandKey() {
        return "topic:get_member";
    }
}
