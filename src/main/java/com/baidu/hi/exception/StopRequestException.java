/*
 * Checked exception that carries an integer final status, fixed at construction and given
 * alongside a message, a cause or both; callers read it back through getFinalStatus.
 */
package com.baidu.hi.exception;

public class StopRequestException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int mFinalStatus;

    public StopRequestException(int finalStatus, String message) {
        super(message);
        mFinalStatus = finalStatus;
    }

    public StopRequestException(int finalStatus, Throwable throwable) {
        super(throwable);
        mFinalStatus = finalStatus;
    }

    public StopRequestException(int finalStatus, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        mFinalStatus = finalStatus;
    }

    public int getFinalStatus() {
        return mFinalStatus;
    }
}
