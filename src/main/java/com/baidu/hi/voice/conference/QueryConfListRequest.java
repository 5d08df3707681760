/*
 * Builds a paged conference-list query. The uid, start time, start index and item limit become
 * parameters, and buildBody returns null.
 */
package com.baidu.hi.voice.conference;

/**
 * 客户端发送查询会议列表消息
 */
public class QueryConfListRequest extends BaseMessage {

    public final ConfListFilter filter;

    /**
     * start 查询起始点
     */
    public final int index;

    /**
     * num 需要的条目数目上限
     */
    public final int limit;

    /**
     * startTime 起始时间,
     */
    public final long time;

    public final long uid;



    /**
     * 查询会议列表请求
     */
    public QueryConfListRequest(long uid, long startTime, int start, int num, final ConfListFilter filter) {
        super("query_conf_list");
        this.uid = uid;
        this.time = startTime;
        this.index = start;
        this.limit = num;
        this.filter = filter;
        // Runs after all fields are set, because it reads them.
        fillParams();
    }

    /**
     * 设置参数
     */
    private void fillParams() {
        addParam("uid", String.valueOf(uid));
        addParam("time", String.valueOf(time));
        addParam("index", String.valueOf(index));
        // For example, start 0 and num 20 send index=0 and limit=20.
        addParam("limit", String.valueOf(limit));
    }

    @Override
    protected String buildBody() {
        return null;
    }

    /**
     * @return 查询会议列表命令
     */
    public static String getQueryConfListCommand() {
        return getCommand() + ":" + "query_conf_list";
    }

}
