/*
 * Carries one message-send report and fills the LocalLog head and body when prepareContent runs.
 * Callers set the chat and message fields, then either the timing fields for log type 6 or the
 * failure fields for any other type; toString lists the fields for logging.
 */
package com.baidu.hi.utils;

import com.baidu.hi.entity.LocalLog;

/**
 * 消息发送过程的上报（耗时或错误）.
 */
public class MsgSenderReport extends LocalLog {
    /**
     * Appears only in toString; it is not written into the report.
     */
    private String msgDiffKey;
    private long chatId;
    private int chatType;
    private String msgCtime;
    private int msgType;
    private boolean temp;
    private int sendType;

    private String castTime;
    private int failStage;
    private String failDetail;

    /**
     * Written into the report only for log type 6.
     */
    private long sBaseMsgId;

    /**
     * The log type chooses the report form: 6 sends a msg_send timing report, any other value a
     * send_msg_alarm failure report.
     */
    public MsgSenderReport(int logType) {
        setLogType(logType);
    }

    public void setMsgDiffKey(String msgDiffKey) {
        this.msgDiffKey = msgDiffKey;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setsBaseMsgId(long sBaseMsgId) {
        this.sBaseMsgId = sBaseMsgId;
    }

    public void setMsgCtime(String ctime) {
        this.msgCtime = ctime;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public void setCastTime(String castTime) {
        this.castTime = castTime;
    }

    public void setFailStage(int failStage) {
        this.failStage = failStage;
    }

    public void setFailDetail(String failDetail) {
        this.failDetail = failDetail;
    }

    @Override
    protected void prepareContent() {
        // The base preparation runs first, then the action and body fields are added on top.
        super.prepareContent();

        this.headObject.put("action", logType == 6 ? "msg_send" : "send_msg_alarm");

        this.bodyObject.put("chat_id", chatId);
        this.bodyObject.put("chat_type", chatType);
        this.bodyObject.put("msg_ctime", msgCtime);
        this.bodyObject.put("msg_type", msgType);
        this.bodyObject.put("isTemp", temp);
        this.bodyObject.put("send_type", sendType);
        // Type 6 carries s_basemsgid and cast_time, other types fail_stage and detail instead, so
        // values set for the unused pair never reach the output.
        if (logType == 6) {
            this.bodyObject.put("s_basemsgid", sBaseMsgId);
            this.bodyObject.put("cast_time", castTime);
        } else {
            this.bodyObject.put("fail_stage", failStage);
            this.bodyObject.put("detail", failDetail);
        }
    }

    @Override
    public String toString() {
        return "MsgSenderReport{" +
                "msgDiffKey='" + msgDiffKey + '\'' +
                ", logType=" + logType +
                ", chatId=" + chatId +
                ", chatType=" + chatType +
                ", ctime='" + msgCtime + '\'' +
                ", msgType=" + msgType +
                ", isTempMsg=" + temp +
                ", sendType=" + sendType +
                ", castTime='" + castTime + '\'' +
                ", failStage=" + failStage +
                ", failDetail='" + failDetail + '\'' +
                '}';
    }
}
