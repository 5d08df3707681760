/*
 * Sends a bodiless topic join request. topic_id, taken from tid, is always sent. Each of the four
 * verification values is added as a v_url, v_time, v_period or v_code header only when it is
 * non-blank.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.utils.StringUtil;

public class JoinTopicCommand extends TopicCommand {

    /**
     * 验证地址
     */
    private final String vUrl;
    /**
     * 验证时间
     */
    private final String vTime;

    /**
     * 验证PERIOD
     */
    private final String vPeriod;

    /**
     * 验证编码
     */
    private final String vCode;

    public final long tid;

    /**
     * 构造函数
     *
     * @param vUrl 验证地址
     * @param vTime 验证时间
     * @param vPeriod 验证PERIOD
     * @param vCode 验证编码
     */
    public JoinTopicCommand(String vUrl, String vTime, String vPeriod, String vCode, long tid) {
        super("join", "3.1");
        this.vUrl = vUrl;
        this.vTime = vTime;
        this.vPeriod = vPeriod;
        this.vCode = vCode;
        this.tid = tid;
        // initParams reads all five fields, so it runs after they are assigned.
        initParams();
    }

    private void initParams() {
        putHeader("topic_id", String.valueOf(tid));

        // Each verification header is independent. A caller passing only vCode "abc" and blanks
        // for the rest sends topic_id and v_code alone.
        if (StringUtil.isNotBlank(vUrl)) {
            putHeader("v_url", vUrl);
        }

        if (StringUtil.isNotBlank(vTime)) {
            putHeader("v_time", vTime);
        }

        if (StringUtil.isNotBlank(vPeriod)) {
            putHeader("v_period", vPeriod);
        }

        if (StringUtil.isNotBlank(vCode)) {
            putHeader("v_code", vCode);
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
        return "topic:join";
    }

    /**
     * The command key with "_notify" appended, giving "topic:join_notify".
     */
    public static String getNotifyKey() {
        return getCommandKey() + "_notify";
    }
}
