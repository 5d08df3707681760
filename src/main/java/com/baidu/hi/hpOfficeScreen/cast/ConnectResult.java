/*
 * Holds a connection state and error code, both fixed at construction, plus an optional message
 * that stays null until setMessage is called.
 */
package com.baidu.hi.hpOfficeScreen.cast;

public class ConnectResult {
    private int state;
    private int errorCode;
    private String message;

    public ConnectResult(int state, int errorCode) {
        this.state = state;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
