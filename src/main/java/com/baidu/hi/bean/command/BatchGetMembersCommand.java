/*
 * Sends a bodiless topic batch_get_members request. Its headers list topic ids with matching
 * replyCount values and a need_members flag.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.entity.TopicCount;

import java.util.List;

public class BatchGetMembersCommand extends TopicCommand {

    private final List<TopicCount> topicList;
    public final boolean needMembers;
    public final boolean forceRefresh;

    /**
     * 构造函数
     */
    public BatchGetMembersCommand(List<TopicCount> topicList, boolean needMembers, boolean forceRefresh) {
        super("batch_get_members", "3.1");
        this.topicList = topicList;
        this.needMembers = needMembers;
        this.forceRefresh = forceRefresh;
        initParams();
    }

    private void initParams() {

        // With an empty list, the topic_ids and timestamp headers are left out, but need_members
        // is still written.
        if (!topicList.isEmpty()) {

            StringBuilder topicStringBuilder = new StringBuilder();
            StringBuilder timestampStringBuilder = new StringBuilder();
            int index = 0;
            for (TopicCount topic : topicList) {
                // A comma goes before every entry except the first.
                if (index != 0) {
                    topicStringBuilder.append(",");
                    timestampStringBuilder.append(",");
                }
                topicStringBuilder.append(Long.toString(topic.topicId));
                // Timestamp entries take replyCount, in the same order as the ids. Topics (8,
                // replyCount 3) and (9, replyCount 0) give "8,9" and "3,0".
                timestampStringBuilder.append(Long.toString(topic.replyCount));
                index++;
            }

            putHeader("topic_ids", topicStringBuilder.toString());
            putHeader("timestamp", timestampStringBuilder.toString());
        }

        // The boolean travels as "1" or "0", so the header is present in both cases.
        if (needMembers) {
            putHeader("need_members", "1");
        } else {
            putHeader("need_members", "0");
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
        return "topic:batch_get_members";
    }
}
