/*
 * Sends a bodiless topic get_latest_topics request built from an optional time window and count.
 */
package com.baidu.hi.bean.command;

public class GetLatestTopicsCommand extends TopicCommand {

    private final long startTime;

    private final long endTime;

    private final int count;

    /**
     * 构造函数
     */
    public GetLatestTopicsCommand(long starTime, long endTime, int count) {
        super("get_latest_topics", "3.1");
        this.startTime = starTime;
        this.endTime = endTime;
        this.count = count;
        initParams();
    }

    private void initParams() {

        // Zero means unset for each of the three values. For example, start 0, end 900 and count 0
        // send only end_time "900".
        if (startTime != 0) {
            putHeader("start_time", Long.toString(startTime));
        }

        if (endTime != 0) {
            putHeader("end_time", Long.toString(endTime));
        }

        // A negative count is not zero, so it is still sent.
        if (count != 0) {
            putHeader("count", Integer.toString(count));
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
        return "topic:get_latest_topics";
    }
}
