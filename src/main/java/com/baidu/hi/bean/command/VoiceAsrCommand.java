/*
 * Builds a voice:asr request carried only by its md5 and fid headers; buildContent supplies no
 * body.
 */
package com.baidu.hi.bean.command;

public class VoiceAsrCommand extends ProtocolCommand {

    public VoiceAsrCommand(String md5, long fid) {
        super("voice", "asr", "1.0");
        putHeader("md5", md5);
        putHeader("fid", String.valueOf(fid));
    }

    @Override
    protected String buildContent() {
        return null;
    }
    
    public static String getCommandName() {
        return "voice:asr";
    }

}
