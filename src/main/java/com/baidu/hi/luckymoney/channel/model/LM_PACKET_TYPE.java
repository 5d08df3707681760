/*
 * Maps packet-type codes 1 to 3 to constants. getCode exposes the code and parse reads one back.
 */
package com.baidu.hi.luckymoney.channel.model;

/**
 * 红包类型
 */
public enum LM_PACKET_TYPE {
    /**
     * 普通红包
     */
    NORMAL(1),
    /**
     * 拼手气红包
     */
    RANDOM(2),
    /**
     * 一赞到底类型
     */
    LIKE(3),
    ;

    private final int code;

    public int getCode() {
        return code;
    }

    private LM_PACKET_TYPE(final int code) {
        this.code = code;
    }

    public static LM_PACKET_TYPE parse(final int packetType) {
        for (LM_PACKET_TYPE type : LM_PACKET_TYPE.values()) {
            if (type.getCode() == packetType) {
                return type;
            }
        }
        // Unknown codes default to RANDOM, not NORMAL, so parse(0) yields RANDOM.
        return LM_PACKET_TYPE.RANDOM;
    }
}
