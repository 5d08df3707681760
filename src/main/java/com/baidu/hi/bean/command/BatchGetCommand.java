/*
 * Sends a topic batch_get request with no body. The topics travel as two parallel comma-separated
 * headers, filled once in the constructor.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.entity.TopicCount;

import java.util.List;

public class BatchGetCommand extends TopicCommand {

    private final List<TopicCount> topicList;
    public final boolean includeDeleted;
    public final boolean forceRefresh;

    /**
     * 构造函数
     */
    public BatchGetCommand(List<TopicCount> topicList, boolean includeDeleted, boolean forceRefresh) {
        super("batch_get", "3.1");
        this.topicList = topicList;
        this.includeDeleted = includeDeleted;
        this.forceRefresh = forceRefresh;
        initParams();
    }

    private void initParams() {

        // An empty list adds neither topic_ids nor timestamp. A null list would throw here.
        if (!topicList.isEmpty()) {

            StringBuilder topicStringBuilder = new StringBuilder();
            StringBuilder timestampStringBuilder = new StringBuilder();
            int index = 0;
            for (TopicCount topic : topicList) {
                // index only suppresses the separator before the first entry, so both lists stay
                // aligned position by position.
                if (index != 0) {
                    topicStringBuilder.append(",");
                    timestampStringBuilder.append(",");
                }
                topicStringBuilder.append(Long.toString(topic.topicId));
                // The timestamp entries come from forwardCount. Topics (11, forwardCount 5) and
                // (22, forwardCount 7) give topic_ids "11,22" and timestamp "5,7".
                timestampStringBuilder.append(Long.toString(topic.forwardCount));
                index++;
            }

            putHeader("topic_ids", topicStringBuilder.toString());
            putHeader("timestamp", timestampStringBuilder.toString());
        }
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
        return "topic:batch_get";
    }
}
