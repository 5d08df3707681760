/*
 * Sends a bodiless topic batch_get_msg_scheme request whose only added header is the comma-joined
 * topic id list.
 */
package com.baidu.hi.bean.command;

import java.util.List;

public class BatchGetMsgSchemeCommand extends TopicCommand {

    public final List<Long> topicIds;

    public final boolean forceRefresh;

    /**
     * 构造函数
     */
    public BatchGetMsgSchemeCommand(List<Long> topicIds, boolean forceRefresh) {
        super("batch_get_msg_scheme", "3.2");
        this.topicIds = topicIds;
        this.forceRefresh = forceRefresh;
        initParams();
    }

    private void initParams() {

        // An empty list sends no topic_ids header at all, and a null list would throw.
        if (!topicIds.isEmpty()) {
            StringBuilder topicStringBuilder = new StringBuilder();
            int index = 0;
            for (Long topic : topicIds) {
                // Commas go only between entries, never before the first.
                if (index != 0) {
                    topicStringBuilder.append(",");
                }
                // Each id is unboxed here, so a null element throws NullPointerException. Ids 4, 5
                // and 6 give "4,5,6".
                topicStringBuilder.append(Long.toString(topic));
                index++;
            }

            putHeader("topic_ids", topicStringBuilder.toString());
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
        return "topic:batch_get_msg_scheme";
    }
}
