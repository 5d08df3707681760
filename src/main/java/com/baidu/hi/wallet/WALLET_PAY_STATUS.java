/*
 * Maps wallet payment result codes to named statuses, each carrying a readable message.
 */
package com.baidu.hi.wallet;

public enum WALLET_PAY_STATUS {
    SUCCESS(0, "Order has been paid successfully."), PAYING(1, "Order Processing..."),
    CANCEL(2, "Order has been cancelled."), FAILED(-999, "Failed");

    private final int code;
    private final String msg;

    private int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    WALLET_PAY_STATUS(int type, String msg) {
        this.code = type;
        this.msg = msg;
    }

    /**
     * Scans every constant in turn. Unknown codes fall back to FAILED, so parse(1) gives PAYING
     * and parse(5) gives FAILED.
     */
    public static WALLET_PAY_STATUS parse(int code) {
        WALLET_PAY_STATUS[] statuses = values();
        for (WALLET_PAY_STATUS status : statuses) {
            if (status.getCode() == code) {
                return status;
            }
        }
        return FAILED;
    }
}
