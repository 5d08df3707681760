/*
 * Plain bean for one chat-message hit in search results. It holds message ids, body text, flags
 * for whether the body was cut at its start or end, a count, from, to and group ids, and a type.
 * There is no logic beyond the getters, the setters and a toString that prints every field.
 */
package com.baidu.hi.search.entity.json;

/**
 * 搜索聊天记录结果JSON数据
 *
 */

public class BaseMsgJsonEntity {

    private int count;
    private long sMsgId;// 当前消息id
    private long sBaseMsgId;
    private String body;// 消息内容
    private boolean startTrimed;// 前面是否裁切
    private boolean endTrimed;// 后面是否裁切
    private long suid;
    private long to;
    private long from;
    private long gid;
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSuid() {
        return suid;
    }

    public void setSuid(long suid) {
        this.suid = suid;
    }

    public long getTo() {
        return to;
    }

    public void setTo(long to) {
        this.to = to;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The accessor names differ in case: getSMsgId here, getsBaseMsgId below. Bean-style tools
     * derive property names from accessor names, so renaming either one can change the key it is
     * mapped to.
     */
    public long getSMsgId() {
        return sMsgId;
    }

    public void setSMsgId(long sMsgId) {
        this.sMsgId = sMsgId;
    }

    /**
     * Keep this lower-case "s" spelling unless every mapping that relies on it changes too, for
     * the reason given at getSMsgId.
     */
    public long getsBaseMsgId() {
        return sBaseMsgId;
    }

    public void setsBaseMsgId(long sBaseMsgId) {
        this.sBaseMsgId = sBaseMsgId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isStartTrimed() {
        return startTrimed;
    }

    public void setStartTrimed(boolean startTrimed) {
        this.startTrimed = startTrimed;
    }

    public boolean isEndTrimed() {
        return endTrimed;
    }

    public void setEndTrimed(boolean endTrimed) {
        this.endTrimed = endTrimed;
    }

    @Override
    public String toString() {
        // Prints the full body text, so any log of this object contains the message content.
        return "BaseMsg [count=" + count + ", sMsgId=" + sMsgId + ", sBaseMsgId=" + sBaseMsgId + ", body=" + body
                + ", startTrimed=" + startTrimed + ", endTrimed=" + endTrimed + ", suid=" + suid + ", to=" + to + ", from=" + from
                + ", gid=" + gid + ", type=" + type + "]";
    }

}
