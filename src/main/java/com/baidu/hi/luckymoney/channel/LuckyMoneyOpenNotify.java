/*
 * Holds one open notify for a lucky money packet: which packet was opened, by whom, how many
 * remain, in which chat and when it expires. parse builds instances through
 * LuckyMoneyOpenNotifyResponse, and toXml also goes through that class, so both directions depend
 * on it. isLike and isSentByMeNotOpened derive flags from the type and from comparing the uids
 * with the signed-in account's imid.
 */
package com.baidu.hi.luckymoney.channel;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.luckymoney.channel.model.LM_PACKET_TYPE;
import com.baidu.hi.luckymoney.channel.notify.LuckyMoneyOpenNotifyResponse;

/**
 * 红包拆开通知
 */
public class LuckyMoneyOpenNotify {
    /**
     * 红包id
     */
    private String moneyId;

    /**
     * 剩余数量
     */
    private int remainCount;

    /**
     * 总数量
     */
    private int totalCount;

    /**
     * 抢红包者id
     */
    private long openerUid;

    /**
     * 抢红包者lid
     */
    private String openerLid;

    /**
     * 发红包者id
     */
    private long senderUid;

    /**
     * 发红包者lid
     */
    private String senderLid;

    /**
     * 会话ID
     */
    private long chatId;

    /**
     * 会话类型
     */
    private int chatType;

    /**
     * 红包类型
     */
    private int type;

    /**
     * 过期时间
     */
    private long expireTime;


    /**
     * Set only through setXml. toXml does not return it directly but hands this whole object to
     * LuckyMoneyOpenNotifyResponse.toXml.
     */
    private String xml;

    /**
     * 获取moneyId
     *
     * @return moneyId
     */
    public String getMoneyId() {
        return moneyId;
    }

    /**
     * 设置moneyId
     */
    public void setMoneyId(String moneyId) {
        this.moneyId = moneyId;
    }

    /**
     * 获取totalCount
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * 设置totalCount
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * 获取remainCount
     */
    public int getRemainCount() {
        return remainCount;
    }

    /**
     * 设置remainCount
     */
    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }


    /**
     * 获取op uid
     */
    public long getOpenerUid() {
        return openerUid;
    }

    /**
     * 设置openerUid
     */
    public void setOpenerUid(long openerUid) {
        this.openerUid = openerUid;
    }

    /**
     * 获取op lid
     */
    public String getOpenerLid() {
        return openerLid;
    }

    /**
     * 设置openerLid
     */
    public void setOpenerLid(String openerLid) {
        this.openerLid = openerLid;
    }

    /**
     * 获取sender uid
     */
    public long getSenderUid() {
        return senderUid;
    }

    /**
     * 设置senderUid
     */
    public void setSenderUid(long senderUid) {
        this.senderUid = senderUid;
    }

    /**
     * 获取sender lid
     */
    public String getSenderLid() {
        return senderLid;
    }

    /**
     * 设置senderLid
     */
    public void setSenderLid(String senderLid) {
        this.senderLid = senderLid;
    }

    /**
     * 获取chatId
     */
    public long getChatId() {
        return chatId;
    }

    /**
     * 设置chatId
     */
    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    /**
     * 获取chatType
     */
    public int getChatType() {
        return chatType;
    }

    /**
     * 设置chatType
     */
    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    /**
     * 获取expireTime
     */
    public long getExpireTime() {
        return expireTime;
    }

    /**
     * 设置expireTime
     */
    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * 获取类型
     */
    public int getType() {
        return type;
    }

    /**
     * 设置类型
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * 获取xml文本
     */
    public String getXml() {
        return xml;
    }

    /**
     * 设置xml
     */
    public void setXml(String xml) {
        this.xml = xml;
    }

    public String toXml() {
        return LuckyMoneyOpenNotifyResponse.toXml(this);
    }

    /**
     * Parsing rules, including how bad XML is handled, belong to
     * LuckyMoneyOpenNotifyResponse.parseOpenNotify.
     */
    public static LuckyMoneyOpenNotify parse(String moneyBodyXML) {
        return LuckyMoneyOpenNotifyResponse.parseOpenNotify(moneyBodyXML);
    }


    @Override
    public String toString() {
        // Lists most fields but leaves out type, expireTime and basementId.
        return "LuckyMoneyOpenNotify [moneyID=" + moneyId + ", totalCount=" + totalCount + ", remainCount=" +
                remainCount + ", openerUID=" + openerUid + ", openerLID=" + openerLid + ", senderUID=" +
                senderUid + ", senderLID=" + senderLid + ", chatID=" + chatId + ", chatType=" + chatType +
                ", xml=" + xml + "]";
    }

    /**
     * 是否是赞
     *
     * @return 若是赞则返回 {@code true }.
     */
    public boolean isLike() {
        // type is turned into a constant with LM_PACKET_TYPE.parse and compared with LIKE by
        // identity, which works because each enum constant has exactly one instance.
        return LM_PACKET_TYPE.LIKE == LM_PACKET_TYPE.parse(type);
    }

    /**
     * 是否是我自己发的红包还未被我拆
     *
     * @return 是，则返回 {@code true }.
     */
    public boolean isSentByMeNotOpened() {
        // The account imid is read on each call. Example: with imid 42, sender 42 and opener 7
        // give true. Opener 42 gives false, as does any sender other than 42.
        long imid = AccountUtil.getInstance().getImid();
        return senderUid == imid && openerUid != imid;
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
