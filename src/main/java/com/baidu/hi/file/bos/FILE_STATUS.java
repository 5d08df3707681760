/*
 * Lifecycle states of a file transfer, each tied to a numeric code from 0 to 6, with parse turning
 * a stored code back into its state.
 */
package com.baidu.hi.file.bos;

/**
 * 文件状态
 */
public enum FILE_STATUS {

    /**
     * 未知, 默认值
     */
    UNKNOWN(0),

    /**
     * 进行中
     */
    PROCESSING(1),

    /**
     * 挂起
     */
    PENDING(2),

    /**
     * 已完成
     */
    FINISHED(3),

    /**
     * 已取消
     */
    CANCELLED(4),

    /**
     * 已失败
     */
    FAILED(5),

    /**
     * 不存在
     */
    NOT_EXISTED(6);

	final int code;

    FILE_STATUS(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear scan over values(); the first constant with an equal code wins.
     */
    public static FILE_STATUS parse(int code) {
        for (FILE_STATUS fl : FILE_STATUS.values()) {
            if (fl.code == code) {
                return fl;
            }
        }

        // Codes with no constant, such as 7, come back as UNKNOWN rather than null.
        return UNKNOWN;
    }
}
