/*
 * Builds a voicesvr request with an empty method, so buildRequest omits the method line. The from
 * id travels as a header, and there is no body.
 */
package com.baidu.hi.bean.command;

public class VoiceSvrCommand extends ProtocolCommand {

    public VoiceSvrCommand(long from) {
        super("voicesvr", "", "1.0");
        putHeader("from", String.valueOf(from));
    }
    
    @Override
    protected String buildContent() {
        return null;
    }
    
    public static String getCommandName() {
        return "voicesvr:";
    }
}
