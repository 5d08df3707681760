/*
 * User-type codes: 1 for internal staff and 2 for everyone else. They are exposed through getCode,
 * with no parse.
 */
package com.baidu.hi.luckymoney.channel.model;

/**
 * 用户类型
 */
public enum LM_USER_TYPE {
    /**
     * 内部员工
     */
    BAIDU_EMPLOYEE(1),
    /**
     * 其它
     */
    OTHER(2),
    ;

    private final int code;

    public int getCode() {
        return code;
    }

    private LM_USER_TYPE(final int code) {
        this.code = code;
    }
}
