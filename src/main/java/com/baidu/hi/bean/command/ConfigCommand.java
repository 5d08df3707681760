package com.baidu.hi.bean.command;

/**
 * Base of the "config" protocol commands.
 */
public abstract class ConfigCommand extends ProtocolCommand {

    protected ConfigCommand(String command, String version) {
        super("config", command, version);
    }
}

