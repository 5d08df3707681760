/*
 * Maps open-result codes 1 to 3 to constants. Only parse reads the code, as getCode is private.
 */
package com.baidu.hi.luckymoney.channel.model;

/**
 * 拆红包结果
 */
public enum LM_OPEN_STATUS {
    /**
     * 拆成功
     */
    SUCCESS(1),
    /**
     * 拆失败
     */
    FAILURE(2),
    /**
     * 成功但延迟
     */
    SUCCESS_DEFERRED(3),;

    private final int code;

    private int getCode() {
        return code;
    }

    private LM_OPEN_STATUS(final int code) {
        this.code = code;
    }

    public static LM_OPEN_STATUS parse(final int openStatus) {
        for (LM_OPEN_STATUS status : LM_OPEN_STATUS.values()) {
            if (status.getCode() == openStatus) {
                return status;
            }
        }
        // Unrecognized codes count as FAILURE, so parse(0) or parse(4) never reports a success.
        return LM_OPEN_STATUS.FAILURE;
    }
}
