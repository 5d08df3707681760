package com.baidu.hi.bean.command;

/**
 * Base of the "user" protocol commands. Its content is the body that buildBody writes.
 */
public abstract class UserCommand extends ProtocolCommand {

    protected UserCommand(String command, String version) {
        super("user", command, version);
    }

    @Override
    protected String buildContent() throws Exception {
        return buildBody();
    }

    /**
     * The request body; none by default.
     */
    protected String buildBody() {
        return null;
    }
}

