/*
 * Maps the server's chat-type codes to constants, and parse maps them back.
 */
package com.baidu.hi.luckymoney.channel.model;

/**
 * 会话类型
 */
public enum LM_CHAT_TYPE {
    /**
     * 单聊
     */
    DOUBLE(1),
    /**
     * 群
     */
    GROUP(2),
    /**
     * 话题组
     */
    TOPIC(6),
    ;

    private final int code;

    public int getCode() {
        return code;
    }

    private LM_CHAT_TYPE(final int code) {
        this.code = code;
    }

    public static LM_CHAT_TYPE parse(final int chatType) {
        for (LM_CHAT_TYPE type : LM_CHAT_TYPE.values()) {
            if (type.getCode() == chatType) {
                return type;
            }
        }
        // Unknown codes fall back to DOUBLE, so parse(3) gives DOUBLE while parse(6) gives TOPIC.
        return LM_CHAT_TYPE.DOUBLE;
    }
}
