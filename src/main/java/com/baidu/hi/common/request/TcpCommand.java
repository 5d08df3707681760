/*
 * Holds one protocol command and sends it through the network manager. send returns sendCommand's
 * value, and passes null if setCommand was never called.
 */
package com.baidu.hi.common.request;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.net.NetManager;

/**
 * Tcp消息发送
 */
public abstract class TcpCommand {
    private ProtocolCommand command;

    public ProtocolCommand getCommand() {
        return command;
    }

    public void setCommand(ProtocolCommand command) {
        this.command = command;
    }

    /**
     * 发送请求
     *
     * @return 返回发送结果
     */
    public int send() {
        return NetManager.getInstance().sendCommand(command);
    }
}
