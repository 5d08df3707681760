/*
 * Codes that choose which list to query: 1 for received packets and 2 for sent ones. There is no
 * parse, only getCode.
 */
package com.baidu.hi.luckymoney.channel.model;

/**
 * 红包查询类型
 */
public enum LM_QUERY_LIST_TYPE {
    /**
     * 收到的红包
     */
    RECEIVED(1),
    /**
     * 发出的红包
     */
    SENT(2),
    ;

    private final int code;

    public int getCode() {
        return code;
    }

    private LM_QUERY_LIST_TYPE(final int code) {
        this.code = code;
    }
}
