package com.baidu.hi.bean.command;

/**
 * Base of the "event" protocol request commands.
 */
public abstract class AuthReply extends ProtocolCommand {

    protected AuthReply(String command, String version) {
        super("event", command, version);
    }

    /**
     * The protocol name, the first part of the command keys.
     */
    public static String getCommand() {
        return "event";
    }
}
