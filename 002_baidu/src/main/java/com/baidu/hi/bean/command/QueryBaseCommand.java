package com.baidu.hi.bean.command;

/**
 * Base of the "contact" protocol query commands.
 */
public abstract class QueryBaseCommand extends BaseCommand2 {

    protected QueryBaseCommand(String command, String version) {
        super("contact", command, version);
    }
}

