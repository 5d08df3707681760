/*
 * Asks for friend-list changes since the timestamp that IncrementalUpdateLogic holds for the
 * friends list type. It passes that timestamp as text, together with the type, to
 * QueryListChangeCommand and builds no content.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.bean.response.QueryChangeResponse;
import com.baidu.hi.logic.IncrementalUpdateLogic;

/**
 * 好友列表变更命令
 * 
 */
public class FriendListChangeCommand extends QueryListChangeCommand {

    /**
     * 无参构造函数
     */
    public FriendListChangeCommand() {
        super(String.valueOf(IncrementalUpdateLogic.getInstance().getTimestamp(
                QueryChangeResponse.E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_FRIENDS)),
                QueryChangeResponse.E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_FRIENDS);
    }

    @Override
    protected String buildContent() {
        return null;
    }
}
