/*
 * Operations RetryControl needs from its owner: send a command and get its seq (positive when
 * sent), request a login, and log.
 */
package com.baidu.hi.net;

import com.baidu.hi.bean.command.ProtocolCommand;

interface SendHost {
    int sendCommand(ProtocolCommand command);

    void onLoginRequired();

    void logDebug(String message);

    void logError(String s, Exception e);
}
