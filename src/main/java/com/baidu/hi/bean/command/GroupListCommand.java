/*
 * Requests the group list as a list-change query. It passes the group-list timestamp stored by
 * IncrementalUpdateLogic, or "0" while a full update is forced, to the base class together with
 * the groups list type; there is no body.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.bean.response.QueryChangeResponse;
import com.baidu.hi.logic.IncrementalUpdateLogic;
import com.baidu.hi.utils.CommonUtils;

/**
 * 拉取群组列表的命令.
 * 
 */
public class GroupListCommand extends QueryListChangeCommand {

    private GroupListCommand(final String timestamp) {
        // While CommonUtils.forceFullUpdate is set, timestamp "0" replaces the stored one for
        // every new instance.
        super(CommonUtils.forceFullUpdate ? "0" : timestamp, QueryChangeResponse.E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_GROUPS);
    }

    /**
     * 无参构造方法.
     */
    public GroupListCommand() {
        // Reads the stored group-list timestamp at construction and converts it to a string before
        // the private constructor applies the forced-update check.
        this(String.valueOf(IncrementalUpdateLogic.getInstance().getTimestamp(
                QueryChangeResponse.E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_GROUPS)));
    }

    @Override
    protected String buildContent() {
        return null;
    }
}
