/*
 * Fetches one topic with a bodiless topic get request whose headers carry the topic id and an int
 * timestamp.
 */
package com.baidu.hi.bean.command;

public class GetTopicCommand extends TopicCommand {

    public final long topicId;

    private final int timestamp;

    public final long sinceTime;

    public final boolean reload;

    /**
     * 构造函数
     *
     * @param topicId 群ID
     * @param time 时间戳
     */
    public GetTopicCommand(long topicId, int time, long sinceTime, boolean reload) {
        super("get", "3.1");
        this.topicId = topicId;
        this.timestamp = time;
        this.sinceTime = sinceTime;
        this.reload = reload;
        // initParams must follow the field assignments it reads.
        initParams();
    }

    private void initParams() {
        putHeader("topic_id", Long.valueOf(topicId).toString());
        // The timestamp header is always sent, as "0" when time is 0.
        putHeader("timestamp", Integer.valueOf(timestamp).toString());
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
        return "topic:get";
    }
}
