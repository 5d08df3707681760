/*
 * Asks for one topic's message scheme with a bodiless get_msg_scheme request. The topic is
 * identified only by the topic_id header, added after TopicCommand's uid header.
 */
package com.baidu.hi.bean.command;

public class GetMsgSchemeCommand extends TopicCommand {

    public final long topicId;

    /**
     * 构造函数
     *
     * @param topicId 群ID
     */
    public GetMsgSchemeCommand(long topicId) {
        super("get_msg_scheme", "3.2");
        this.topicId = topicId;
        // Runs after topicId is set, so the header does not carry 0.
        initParams();
    }

    private void initParams() {
        putHeader("topic_id", Long.valueOf(topicId).toString());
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
        return "topic:get_msg_scheme";
    }
}
