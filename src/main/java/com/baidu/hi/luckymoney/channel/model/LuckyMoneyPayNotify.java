/*
 * Holds the result of a payment for a packet: a channel status code, the packet id, its chat id
 * and type, the packet type, the sender uid, raw xml data and the id of the chat message that
 * carried the notify. It is filled field by field through setters. Only code, moneyId and
 * basementId can be read back through getters.
 */
package com.baidu.hi.luckymoney.channel.model;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;

/** 支付结果内容实体 */
public class LuckyMoneyPayNotify {
    /** 支付结果状态码 */
    private LM_CHANNEL_CODE code;
    /** 红包id */
    private String moneyId;
    /** 聊天id */
    private long chatId;
    /** 聊天类型 */
    private int chatType;
    /** xml数据 */
    private String xml;
    /** 红包类型 */
    private int type;
    /** 发送人uid */
    private long senderUid;

    public void setCode(LM_CHANNEL_CODE code) {
        this.code = code;
    }

    public LM_CHANNEL_CODE getCode() {
        return code;
    }

    public void setMoneyId(String moneyId) {
        this.moneyId = moneyId;
    }

    public String getMoneyId() {
        return moneyId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSenderUid(long senderUid) {
        this.senderUid = senderUid;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    /**
     * The string covers code, moneyId, chatId, chatType and xml; type, senderUid and basementId
     * are not printed.
     */
    @Override
    public String toString() {
        return "LuckyMoneyPayNotify [code=" + code + ", moneyID=" + moneyId
                + ", chatID=" + chatId + ", chatType=" + chatType + ", xml="
                + xml + "]";
    }

    /**
     * Id of the chat message that carried this notify.
     */
    private long basementId;

    public long getBasementId() {
        return basementId;
    }

    public void setBasementId(long basementId) {
        this.basementId = basementId;
    }
}
