/*
 * Builds a BatchGetDiffMsgsCommand that fetches one chat's messages between a start and an end
 * point, each given as a time id and a message id, with a page size and a direction. Both
 * constructors fill a HistoryQuery the same way, and the public one also sets fromUid. accountId
 * and deviceId are static: every constructor rewrites them, and loadDeviceId and clearDeviceId
 * change deviceId outside any request.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.BatchGetDiffMsgsCommand;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.request.TcpCommand;
import com.baidu.hi.entity.HistoryQuery;

public class MsgGetDiffRequest extends TcpCommand {

    /**
     * These fields are read only by toString; the command is built straight from the constructor
     * arguments.
     */
    private final long chatId;
    private final int chatType;
    private final int forward;
    private final long startTimeId;
    private final long startMsgId;
    private final long endTimeId;
    private final long endMsgId;
    private final int size;

    /**
     * Static and shared by every request. Each request reads them again for the user signed in
     * now (the device id while a user is signed in).
     */
    private static String accountId;
    private static String deviceId;

    MsgGetDiffRequest(long chatId, int chatType, int forward,
                      long startTimeId, long startMsgId,
                      long endTimeId, long endMsgId, int size) {

        this.chatId = chatId;
        this.chatType = chatType;
        this.forward = forward;
        this.startTimeId = startTimeId;
        this.startMsgId = startMsgId;
        this.endTimeId = endTimeId;
        this.endMsgId = endMsgId;
        this.size = size;

        // The device id is fetched only while a user is logged in and the application context
        // exists.
        if ((AccountUtil.getInstance().getNowUser() != null) && (HiApplication.context != null)) {
            // When no user or no context is present, deviceId keeps whatever an earlier
            // constructor, loadDeviceId or clearDeviceId left in it.
            deviceId = PreferenceUtil.getDeviceId();
        }

        // The signed-in user's token, read for each request.
        accountId = AccountUtil.getInstance().getAuthToken();

        // The start pair maps to beforeTime and startMsgId, and the end pair to afterTime and
        // endMsgId.
        HistoryQuery historyQuery = new HistoryQuery();
        historyQuery.chatId = chatId;
        historyQuery.type = chatType;
        historyQuery.beforeTime = startTimeId;
        historyQuery.startMsgId = startMsgId;
        historyQuery.afterTime = endTimeId;
        historyQuery.endMsgId = endMsgId;
        historyQuery.pageSize = size;
        // The query carries the auth token in queryText and the device id in keyword, not in
        // fields of those names.
        historyQuery.queryText = accountId;
        historyQuery.keyword = deviceId;

        // forward decides the direction; the -1 and false are the same in both constructors.
        setCommand(new BatchGetDiffMsgsCommand(historyQuery, -1, forward, false));
    }

    /**
     * Public variant of the package constructor; the only difference is that fromUid is also
     * written into the query.
     */
    public MsgGetDiffRequest(long chatId, int chatType, long fromUid, int forward,
                             long startTimeId, long startMsgId,
                             long endTimeId, long endMsgId, int size) {

        this.chatId = chatId;
        this.chatType = chatType;
        this.forward = forward;
        this.startTimeId = startTimeId;
        this.startMsgId = startMsgId;
        this.endTimeId = endTimeId;
        this.endMsgId = endMsgId;
        this.size = size;

        // Same login and context check as the other constructor; otherwise the earlier deviceId
        // stays.
        if ((AccountUtil.getInstance().getNowUser() != null) && (HiApplication.context != null)) {
            deviceId = PreferenceUtil.getDeviceId();
        }

        accountId = AccountUtil.getInstance().getAuthToken();

        HistoryQuery historyQuery = new HistoryQuery();
        historyQuery.chatId = chatId;
        historyQuery.type = chatType;
        historyQuery.beforeTime = startTimeId;
        historyQuery.startMsgId = startMsgId;
        historyQuery.afterTime = endTimeId;
        historyQuery.endMsgId = endMsgId;
        historyQuery.pageSize = size;
        historyQuery.queryText = accountId;
        historyQuery.keyword = deviceId;
        historyQuery.fromUid = fromUid;

        setCommand(new BatchGetDiffMsgsCommand(historyQuery, -1, forward, false));
    }

    /**
     * 载入设备号
     */
    static public void loadDeviceId() {
        // Reads the device id without the login and context check the constructors apply.
        deviceId = PreferenceUtil.getDeviceId();
    }

    /**
     * 清除设备号
     */
    static public void clearDeviceId() {
        // Until loadDeviceId runs, or a request is built while a user is logged in, requests send
        // this value in keyword.
        deviceId = "";
    }

    @Override
    public String toString() {
        // Lists every range field, then appends the superclass text.
        return "MsgGetDiffRequest{"
                + "chatID=" + chatId
                + ", chatType=" + chatType
                + ", isForward=" + forward
                + ", startTimeID=" + startTimeId
                + ", startMsgID=" + startMsgId
                + ", endTimeID=" + endTimeId
                + ", endMsgID=" + endMsgId
                + ", size=" + size
                + "} "
                + super.toString();
    }
}
