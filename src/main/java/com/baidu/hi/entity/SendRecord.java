/*
 * Holds one send record as plain fields with getters and setters: ids, protocol type, data body, a
 * type flag, timestamp, send count and three extra strings. Nothing is validated or derived; each
 * field starts at zero or null until its setter is called, and toString gives a one-line dump.
 */
package com.baidu.hi.entity;

public class SendRecord {

    /**
     * sendId is a long while sendSeqId is an int; they are set separately and neither is derived
     * from the other.
     */
    private long sendId;
    private int sendSeqId;
    private String sendProtocolType;
    private String sendDataBody;
    /**
     * Kept as an int rather than a boolean; the class does not limit it to 0 or 1.
     */
    private int sendIsXpType;
    private long sendTimestamp;
    /**
     * Only stored here; no method in the class increments it.
     */
    private int sendCount;
    /**
     * Three free-form extra strings with no fixed meaning inside this class.
     */
    private String sendExt1;
    private String sendExt2;
    private String sendExt3;

    /**
     * @return sendId
     */
    public long getSendId() {
        return sendId;
    }

    /**
     * @param sendId 发送Id
     */
    public void setSendId(long sendId) {
        this.sendId = sendId;
    }

    /**
     * @return 发送SeqId
     */
    public int getSendSeqId() {
        return sendSeqId;
    }

    /**
     * @param sendSeqId 发送SeqId
     */
    public void setSendSeqId(int sendSeqId) {
        this.sendSeqId = sendSeqId;
    }

    /**
     * @return 发送协议类型
     */
    public String getSendProtocolType() {
        return sendProtocolType;
    }

    /**
     * @param sendProtocolType 发送协议类型
     */
    public void setSendProtocolType(String sendProtocolType) {
        this.sendProtocolType = sendProtocolType;
    }

    /**
     * @return 发送数据主体
     */
    public String getSendDataBody() {
        return sendDataBody;
    }

    /**
     * @param sendDataBody 发送数据主体
     */
    public void setSendDataBody(String sendDataBody) {
        this.sendDataBody = sendDataBody;
    }

    /**
     * @return 发送时间戳
     */
    public long getSendTimestamp() {
        return sendTimestamp;
    }

    /**
     * @param sendTimestamp 发送时间戳
     */
    public void setSendTimestamp(long sendTimestamp) {
        this.sendTimestamp = sendTimestamp;
    }

    /**
     * @return 发送次数
     */
    public int getSendCount() {
        return sendCount;
    }

    /**
     * @param sendCount 发送次数
     */
    public void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }

    /**
     * @return 发送额外信息
     */
    public String getSendExt1() {
        return sendExt1;
    }

    /**
     * @param sendExt1 发送额外信息
     */
    public void setSendExt1(String sendExt1) {
        this.sendExt1 = sendExt1;
    }

    /**
     * @return 发送额外信息
     */
    public String getSendExt2() {
        return sendExt2;
    }

    /**
     * @param sendExt2 发送额外信息
     */
    public void setSendExt2(String sendExt2) {
        this.sendExt2 = sendExt2;
    }

    /**
     * @return 发送额外信息
     */
    public String getSendExt3() {
        return sendExt3;
    }

    /**
     * @param sendExt3 发送额外信息
     */
    public void setSendExt3(String sendExt3) {
        this.sendExt3 = sendExt3;
    }

    /**
     * @return 发送XP类型标识
     */
    public int getSendIsXpType() {
        return sendIsXpType;
    }

    /**
     * @param sendIsXpType 发送XP类型标识
     */
    public void setSendIsXpType(int sendIsXpType) {
        this.sendIsXpType = sendIsXpType;
    }

    @Override
    public String toString() {
        // Prints the data body in full but omits sendExt2 and sendExt3.
        return " sendId = " + sendId + ", sendSeqId = " + sendSeqId + ", sendProtocolType = " + sendProtocolType
                + ", sendDataBody = " + sendDataBody + ", sendIsXpType = " + sendIsXpType + ", sendTimestamp = " + sendTimestamp
                + ", sendCount = " + sendCount + ", sendExt1 = " + sendExt1;
    }

}
