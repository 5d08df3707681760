/*
 * Callback through which InputThread hands each wakeup angle on as text.
 */
package com.baidu.speech.client;

public interface MessageListener {

    void Message(String msg);

}
