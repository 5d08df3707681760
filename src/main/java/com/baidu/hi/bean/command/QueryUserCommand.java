/*
 * Builds a user query for the signed-in account, whose uid header is taken from AccountUtil at
 * construction. keyOnly selects a body asking for just the key field instead of the full profile
 * field list.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.common.AccountUtil;

public class QueryUserCommand extends UserCommand {

    private boolean keyOnly = false;

    public QueryUserCommand() {
        super("query", "1.14");
        putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
    }

    public QueryUserCommand(boolean keyOnly) {
        super("query", "1.14");
        putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
        this.keyOnly = keyOnly;
    }

    @Override
    protected String buildContent() {
        if (keyOnly) {
            return "<query fields=\"key\" />";
        }
        return "<query fields=\"baiduid;personal_comment;birthday;email;head;name;nickname;phone;sex;friendly_level;tmsg_policy\" />";
    }

    public static String getCommandName() {
        return "user:query";
    }
}
