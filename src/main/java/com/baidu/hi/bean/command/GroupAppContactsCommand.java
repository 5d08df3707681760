/*
 * Builds the app get_group_app_contacts request with no body. Its last_query_time header comes
 * from a per-user preference and is "0" when nothing is stored.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.common.PreferenceUtil;

public class GroupAppContactsCommand extends ProtocolCommand {

    public static String getCommandName() {
        return "app:get_group_app_contacts";
    }

    public GroupAppContactsCommand() {
        super("app", "get_group_app_contacts", "1.0");
        putHeader(
                "last_query_time",
                String.valueOf(PreferenceUtil.getUserLong("GroupAppLogic_get_group_app_contacts",
                        0L)));
    }

    @Override
    protected String buildContent() {
        return null;
    }

}
