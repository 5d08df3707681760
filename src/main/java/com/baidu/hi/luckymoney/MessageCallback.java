/*
 * Callback contract for receiving an android.os.Message through handleMessage2.
 */
package com.baidu.hi.luckymoney;

import android.os.Message;

interface MessageCallback {

    void handleMessage2(Message msg);
}
