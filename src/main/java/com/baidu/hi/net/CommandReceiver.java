/*
 * Receiver for a sent command: CommandTimeoutManager calls onTimeout when no response arrives in
 * time, and onResponse takes a response together with its command.
 */
package com.baidu.hi.net;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.response.BaseResponse;

import java.util.List;

public interface CommandReceiver {

    void onTimeout(ProtocolCommand command);

    void onResponse(BaseResponse response, ProtocolCommand command);

    List<String> getKeys();
}
