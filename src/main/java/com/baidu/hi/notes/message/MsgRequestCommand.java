/*
 * Sets the inherited command's name to msg_request and version to 1.4, and returns its built
 * content as the request string.
 */
package com.baidu.hi.notes.message;

public class MsgRequestCommand extends com.baidu.hi.bean.command.MsgRequestCommand {

    public MsgRequestCommand() {
        super("msg_request", "1.4");
    }

    public String getRequestJson() {
        return buildContent();
    }
}
