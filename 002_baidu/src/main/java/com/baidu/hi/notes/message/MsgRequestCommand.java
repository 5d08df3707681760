package com.baidu.hi.notes.message;

import com.baidu.hi.bean.command.BaseCommand;

public class MsgRequestCommand extends BaseCommand {

    public MsgRequestCommand() {
        super("msg_request", "1.4");
    }

    public String getRequestJson() {
        return toRequestBody();
    }
}
