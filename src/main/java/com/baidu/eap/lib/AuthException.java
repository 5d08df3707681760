package com.baidu.eap.lib;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.eap.lib.network.Response;

/**
 * A refused or failed call to the auth server. It carries the server's code, its message and how
 * the message is shown (type 1: a dialog, any other type: a toast).
 */
public class AuthException extends Exception {

    /**
     * The server's code for a session whose tokens it no longer accepts.
     */
    public static final int CODE_SESSION_INVALID = 401;

    private final int code;
    private final int errorMessageType;

    /**
     * A reply that the server answered with a failure code; its message is the server's own, or
     * the default error text when the server sent none.
     */
    public AuthException(Context context, Response response) {
        super(messageOf(context, response.getErrorMsg()));
        this.code = response.getCode();
        this.errorMessageType = response.getErrorMessageType();
    }

    /**
     * A call that got no usable reply: a negative code is a local failure (-1 I/O, -2 timeout,
     * -4 unknown host, -5 unreadable reply), a positive one the HTTP status.
     */
    public AuthException(Context context, int code) {
        super(messageOf(context, null));
        this.code = code;
        this.errorMessageType = 0;
    }

    private static String messageOf(Context context, String message) {
        if (TextUtils.isEmpty(message) && context != null) {
            return context.getString(R.string.error_default);
        }
        return message;
    }

    public int getCode() {
        return code;
    }

    public int getErrorMessageType() {
        return errorMessageType;
    }

    /**
     * True when the server refused the session itself, so the local session must be dropped.
     */
    public boolean shouldLogout() {
        return code == CODE_SESSION_INVALID;
    }
}
