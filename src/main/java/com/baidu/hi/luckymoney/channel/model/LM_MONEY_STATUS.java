/*
 * Maps money-status codes 1 to 4 to constants. Because getCode is private, parse is the only way
 * to read a code.
 */
package com.baidu.hi.luckymoney.channel.model;

/**
 * 红包状态
 */
public enum LM_MONEY_STATUS {
    /**
     * 未支付
     */
    UNPAID(1),
    /**
     * 还有未领完的
     */
    UNFINISHED(2),
    /**
     * 已领完
     */
    FINISHED(3),
    /**
     * 红包已过期
     */
    EXPIRED(4),;

    private final int code;

    private int getCode() {
        return code;
    }

    private LM_MONEY_STATUS(final int code) {
        this.code = code;
    }

    public static LM_MONEY_STATUS parse(final int moneyStatus) {
        for (LM_MONEY_STATUS status : LM_MONEY_STATUS.values()) {
            if (status.getCode() == moneyStatus) {
                return status;
            }
        }
        // Any code outside 1 to 4, such as 0 or 5, becomes EXPIRED.
        return LM_MONEY_STATUS.EXPIRED;
    }
}
