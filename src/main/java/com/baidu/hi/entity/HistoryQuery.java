package com.baidu.hi.entity;

/**
 * Parameters for one history fetch. Fields not set stay 0 or null.
 */
public class HistoryQuery {
    public long chatId;//用户ID或城际群 ID
    public String keyword; //搜索关键字
    public String queryText; //搜索关键字 单独处理
    public int type;//拉取类型
    public int pageSize;//每次拉取的条数
    public long afterTime;//查后的起始时间
    public long beforeTime;//查前的起始时间
    public long startMsgId;
    public long endMsgId;
    public long fromUid;
}
