/*
 * Builds a tmsg_request on top of MsgRequestCommand, either with or without four verification
 * headers copied from a VerifyResponse.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.entity.ChatInformation;

public class TmsgRequestCommand extends MsgRequestCommand {

    /**
     * 构造函数
     */
    public TmsgRequestCommand(String uid, ChatInformation chatInfo, VerifyResponse vResponse) {
        super("tmsg_request", "1.4");
        this.chatInformation = chatInfo;
        this.uid = uid;
        setCommandHead();
        // vResponse must not be null, because its fields are read directly. Its values are sent as
        // given, with no blank check.
        putHeader("v_url", vResponse.verifyUrl);
        putHeader("v_time", vResponse.verifyTime);
        putHeader("v_period", vResponse.verifyPeriod);
        putHeader("v_code", vResponse.verifyCode);
    }

    public TmsgRequestCommand(String uid, ChatInformation chatInfo) {
        super("tmsg_request", "1.4");
        this.chatInformation = chatInfo;
        this.uid = uid;
        setCommandHead();
    }

    /**
     * 获取命令通知键
     *
     * @return 命令通知键
     */
    public static String getCommandKey() {
        // The key is the result of getCommand() followed by ":tmsg_request".
        return getCommand() + ":tmsg_request";
    }

}
