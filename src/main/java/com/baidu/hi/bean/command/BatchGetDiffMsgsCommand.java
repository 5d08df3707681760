/*
 * Builds the batch_get_diff_msgs query that pulls messages for one chat from a HistoryQuery. The
 * constructor turns the current account and the query's filters into headers. buildContent then
 * renders the chat type and id, the page size, and the start and stop message positions as a
 * single contact element. The query object is kept and read again when the body is built, so its
 * fields must still hold the intended values at that point.
 */
package com.baidu.hi.bean.command;

import android.text.TextUtils;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.HistoryQuery;

/**
 * A ==> X 批量获取更规范的离线消息命令.
 */
public class BatchGetDiffMsgsCommand extends BatchBaseCommand {

    private final int limitCount;
    private final boolean firstLoad;
    private final HistoryQuery query;

    /**
     * Key "query:batch_get_diff_msgs": the command group and the method name joined by a colon.
     */
    public static String commandKey() {
        return "query:" + "batch_get_diff_msgs";
    }

    /**
     * 构造方法.
     * @param query  多端同步bean
     * @param limitCount 单次拉取回来的消息数量
     * @param forward 是否往前拉取消息
     */
    public BatchGetDiffMsgsCommand(HistoryQuery query, int limitCount, int forward, boolean isFirstLoad) {
        super("batch_get_diff_msgs", "1.0");

        // The uid header is taken from the logged-in account when the command is constructed, not
        // when it is sent.
        this.putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
        this.putHeader("is_forward", Integer.toString(forward));
        this.query = query;
        // The device and key filters are sent only when set; a null or empty keyword or queryText
        // leaves the header out.
        if (!TextUtils.isEmpty(query.keyword)) {
            this.putHeader("bind_device_id", String.valueOf(query.keyword));
        }
        if (!TextUtils.isEmpty(query.queryText)) {
            this.putHeader("bind_key", String.valueOf(query.queryText));
        }
        // A fromUid of zero or below means no sender filter and adds no header.
        if (query.fromUid > 0) {
            this.putHeader("fromuid", String.valueOf(query.fromUid));
        }
        // Both this header and the body's limit_count come from query.pageSize, not from the
        // limitCount argument.
        this.putHeader("total_msg_count", String.valueOf(query.pageSize));
        this.limitCount = limitCount;
        this.firstLoad = isFirstLoad;
    }

    @Override
    protected String buildContent() {
        // Each appended segment starts with the quote that closes the previous attribute value,
        // and the final "\" />" closes the last one. Any attribute added here must keep that
        // pattern.
        StringBuilder sb = new StringBuilder();
        sb.append("<contact_set>")
                .append("<contact ").append("chat_type=\"")
                .append(String.valueOf(query.type)).append("\" chat_id=\"")
                .append(String.valueOf(query.chatId)).append("\" limit_count=\"")
                .append(String.valueOf(query.pageSize));
        sb.append("\" start_s_basemsgid=\"").append(String.valueOf(query.beforeTime));
        sb.append("\" start_s_msgid2=\"").append(String.valueOf(query.startMsgId));
        // stop_s_basemsgid is optional. An afterTime of zero omits it, and a value at or above the
        // constant is written as the constant itself.
        if (query.afterTime != 0) {
            if (query.afterTime < 4503599626321920000L)
                sb.append("\" stop_s_basemsgid=\"").append(String.valueOf(query.afterTime));
            else
                sb.append("\" stop_s_basemsgid=\"").append(String.valueOf(4503599626321920000L));
        }
        // An endMsgId of zero omits stop_s_msgid2. Larger values are clamped; for example,
        // 5000000000 is written as 4294967295.
        if (query.endMsgId != 0) {
            if (query.endMsgId < 4294967295L)
                sb.append("\" stop_s_msgid2=\"").append(String.valueOf(query.endMsgId));
            else
                sb.append("\" stop_s_msgid2=\"").append(String.valueOf(4294967295L));
        }
        sb.append("\" />")
                .append("</contact_set>");
        return sb.toString();
    }
}
