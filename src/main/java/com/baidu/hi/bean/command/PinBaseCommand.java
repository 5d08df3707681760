package com.baidu.hi.bean.command;

/**
 * Base of the "pin" protocol commands.
 */
public abstract class PinBaseCommand extends ProtocolCommand {

    protected PinBaseCommand(String command, String version) {
        super("pin", command, version);
    }
}

