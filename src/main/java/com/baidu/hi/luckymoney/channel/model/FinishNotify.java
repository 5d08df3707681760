/*
 * Carries the fields of a notice that a lucky-money packet has been fully claimed. Instances are
 * built from the notice XML by fromXml, which hands the text to
 * LuckyMoneyFinishNotifyResponse.parseFinishNotify, and the raw XML is kept alongside the parsed
 * values in xml. Several counters have setters but no getters, so outside code can only set them,
 * and this class reads them back only in toString.
 */
package com.baidu.hi.luckymoney.channel.model;

import com.baidu.hi.luckymoney.channel.notify.LuckyMoneyFinishNotifyResponse;

/**
 * 红包被抢完通知
 */
public class FinishNotify {

    /**
     * Holds a group ID or the peer's uid depending on the chat type. chatType is a raw int, which
     * LM_CHAT_TYPE.parse can map to 1, 2 or 6.
     */
    private long chatId;                   //!< 对话ID（群ID/对方uid）
    private String moneyId;                 //!< 红包id
    private int remainCount;            //!< 红包的剩余数量
    private int chatType;
    private long basementId;
    private int totalCount;
    private int totalMoney;         //!< 总金额
    private int type;
    private long senderUid;         //!< 发红包人ID
    private String extraInfo;       //!< 附加信息
    private String xml;

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public String getMoneyId() {
        return moneyId;
    }

    public void setMoneyId(String moneyId) {
        this.moneyId = moneyId;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    public long getBasementId() {
        return basementId;
    }

    public void setBasementId(long basementId) {
        this.basementId = basementId;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalMoney() {
        return totalMoney;
    }

    public void setTotalMoney(int totalMoney) {
        this.totalMoney = totalMoney;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSenderUid() {
        return senderUid;
    }

    public void setSenderUid(long senderUid) {
        this.senderUid = senderUid;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    /**
     * Static factory. All parsing, including what happens on null or malformed XML, is done by
     * parseFinishNotify, and this method adds no checks of its own.
     */
    public static FinishNotify fromXml(final String xml) {
        return LuckyMoneyFinishNotifyResponse.parseFinishNotify(xml);
    }

    @Override
    public String toString() {
        // The label reads LuckyMoneyFinishNotify, not the class name, and extraInfo is left out of
        // the output.
        return "LuckyMoneyFinishNotify{" +
                "chatID=" + chatId +
                ", moneyID='" + moneyId + '\'' +
                ", totalCount=" + totalCount +
                ", remainCount=" + remainCount +
                ", chatType=" + chatType +
                ", sBasementId=" + basementId +
                ", totalMoney=" + totalMoney +
                ", type=" + type +
                ", senderUID=" + senderUid +
                ", xml='" + xml + '\'' +
                '}';
    }
}
