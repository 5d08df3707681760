/*
 * Posts bare messages on this handler: notifySuccess sends code 2, notifyWithMessage sends code 3
 * carrying the string, and notifyFailure sends code 4, for the handler's handleMessage to
 * interpret.
 */
package com.baidu.hi.download;

import android.os.Handler;

public class DownloadHandler extends Handler {

    public void notifySuccess() {
        sendMessage(obtainMessage(2));
    }

    public void notifyWithMessage(String message) {
        sendMessage(obtainMessage(3, message));
    }

    public void notifyFailure() {
        sendMessage(obtainMessage(4));
    }
}
