/*
 * Single source-type constant whose code is 1. getCode exposes it, and there is no parse.
 */
package com.baidu.hi.luckymoney.channel.model;

/**
 * 源类型
 */
public enum LM_SOURCE_TYPE {
    /**
     * 唯一取值
     */
    BAIDU_HI(1),
    ;

    private final int code;

    public int getCode() {
        return code;
    }

    private LM_SOURCE_TYPE(final int code) {
        this.code = code;
    }
}
