/*
 * Queries list changes since a timestamp. The uid (the current account's imid, read at
 * construction), the timestamp and the list type are sent only as headers, and buildContent
 * returns null, so there is no body.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.bean.response.QueryChangeResponse;
import com.baidu.hi.common.AccountUtil;

public class QueryListChangeCommand extends BatchBaseCommand {

    private final String key;

    QueryListChangeCommand(String timestamp, QueryChangeResponse.E_LIST_CHANGE_TYPE type) {
        super("get_list_change", "2.6");

        putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
        putHeader("timestamp", timestamp);
        putHeader("list_type", type.getKey());
        key = type.getKey();
    }

    @Override
    protected String buildContent() {
        return null;
    }

    public static String getCommandKey() {
        return "query:get_list_change";
    }

}
