package com.baidu.hi.voice.conference;

import com.baidu.hi.bean.command.ProtocolCommand;

/**
 * 音频会议协议命令的基类: "multimedia 1.0" commands whose parameters go in the header lines and
 * whose body, if any, is the XML that {@link #buildBody()} gives.
 */
public abstract class BaseMessage extends ProtocolCommand {

    private static final String PROTOCOL = "multimedia";

    private static final String VERSION = "1.0";

    protected BaseMessage(String method) {
        super(PROTOCOL, method, VERSION);
    }

    /**
     * A parameter with no value is left out.
     */
    protected void addParam(String name, String value) {
        if (value != null) {
            putHeader(name, value);
        }
    }

    /**
     * @return the XML body, or null for a command without a body
     */
    protected abstract String buildBody();

    @Override
    protected String buildContent() {
        return buildBody();
    }

    /**
     * @return the protocol name that every command name of this channel starts with
     */
    public static String getCommand() {
        return PROTOCOL;
    }
}
