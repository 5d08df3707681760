/*
 * Sends a bodiless topic quit request with a topic_id header and, when non-blank, a topic_name
 * header.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.utils.StringUtil;

public class QuitTopicCommand extends TopicCommand {

    private final String topicName;

    public final long topicId;

    /**
     * 构造函数
     *
     * @param topicId 群ID
     * @param topicName 群名
     */
    public QuitTopicCommand(long topicId, String topicName) {
        super("quit", "3.1");

        this.topicId = topicId;
        this.topicName = topicName;
        initParams();
    }

    private void initParams() {
        // Always sent, even for topic id 0.
        putHeader("topic_id", Long.toString(topicId));

        // A null or blank name omits the header entirely, unlike add_member, which sends it empty.
        if (StringUtil.isNotBlank(topicName)) {
            putHeader("topic_name", topicName);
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
        return "topic:quit";
    }

    public static String getNotifyKey() {
        // Gives "topic:quit_notify".
        return getCommandKey() + "_notify";
    }
}
