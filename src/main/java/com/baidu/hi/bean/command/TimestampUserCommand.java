/*
 * Requests the user timestamp with only a uid header, taken from the current account's imid at
 * construction. buildContent returns null, so there is no body.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.common.AccountUtil;

/**
 * 用户时间戳
 */
public class TimestampUserCommand extends ProtocolCommand {
    public TimestampUserCommand() {
        super("timestamp", "user", "1.5");
        putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
    }

    @Override
    protected String buildContent() {
        return null;
    }

    public static String getCommandKey() {
        return "timestamp:user";
    }
}
