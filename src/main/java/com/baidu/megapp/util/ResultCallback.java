/*
 * Receives a success flag and a message when an operation completes.
 */
package com.baidu.megapp.util;

public interface ResultCallback {

    void onResult(boolean success, String msg);
}
