package com.baidu.hi.bean.command;

/**
 * Base of the "msg" protocol commands.
 */
public abstract class BaseCommand extends ProtocolCommand {

    protected BaseCommand(String command, String version) {
        super("msg", command, version);
    }

    /**
     * The protocol name, the first part of the command keys.
     */
    public static String getCommand() {
        return "msg";
    }
}
