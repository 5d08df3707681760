/*
 * Result codes that a transaction reports to its listeners. Each constant carries an int: zero or
 * positive for finished or stopped outcomes, negative for failures. parse() maps an int back to
 * its constant.
 */
package com.baidu.hi.file.transaction;

public enum TRANSACTION_CODE {
    SUCCESS(0), FAST_UPLOAD(1), ALREADY_EXIST(2), PAUSED(3), CANCELLED(4), RENAMED(5), NOT_EXISTED(6), OBJECT_EXIST(7),
    SHARE_EXPIRATION(8), ERROR(-1), TIMEOUT(-2), PREPARE_PARTS_ERROR(-3), NETWORK_ERROR(-4),
    LOCAL_GET_FILE_ERROR(-5), NO_SPACE(-6), FILE_SIZE(-7), COMPRESSED_FILE_NOT_EXSIT(-8), EXCEPTION_ERROR(-100), SERVER_ERROR(-101), BDUSS_ERROR(-102);

    final int code;

    private int getCode() {
        return code;
    }

    TRANSACTION_CODE(int code) {
        this.code = code;
    }

    /**
     * 根据传入的值得到transaction code
     *
     * @param code 传入的值
     * @return transaction code
     */
    public static TRANSACTION_CODE parse(int code) {
        TRANSACTION_CODE[] codes = values();
        for (TRANSACTION_CODE cde : codes) {
            if (cde.getCode() == code) {
                return cde;
            }
        }
        // Unknown values fall back to ERROR; for example, parse(42) returns ERROR, the same as
        // parse(-1).
        return ERROR;
    }
}
