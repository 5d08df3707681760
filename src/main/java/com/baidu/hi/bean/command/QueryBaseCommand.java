package com.baidu.hi.bean.command;

/**
 * Base of the "contact" protocol query commands.
 */
public abstract class QueryBaseCommand extends ProtocolCommand {

    protected QueryBaseCommand(String command, String version) {
        super("contact", command, version);
    }
}

