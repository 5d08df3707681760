package com.baidu.hi.bean.command;

/**
 * Base of the batch commands of the "query" protocol.
 */
public abstract class BatchBaseCommand extends ProtocolCommand {

    protected BatchBaseCommand(String command, String version) {
        super("query", command, version);
    }
}

