/*
 * Asks for latest-contacts changes since the stored timestamp for that list type, adds paging
 * headers taken from PageParams, and builds no content.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.bean.response.QueryChangeResponse;
import com.baidu.hi.logic.IncrementalUpdateLogic;
import com.baidu.hi.paging.PageParams;

public class LatestContactsChangeCommand extends QueryListChangeCommand{
    /**
     * 构造函数
     */
    public LatestContactsChangeCommand(PageParams pageParams) {
        super(String.valueOf(IncrementalUpdateLogic.getInstance().getTimestamp(
                QueryChangeResponse.E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_LATEST_CONTACTS)),
                QueryChangeResponse.E_LIST_CHANGE_TYPE.E_LIST_CHANGE_TYPE_LATEST_CONTACTS);
        // The page values map to headers: count and page_size by name, offset as page_start and
        // limit as latest_msg_count.
        putHeader("count", String.valueOf(pageParams.getCount()));
        putHeader("page_start", String.valueOf(pageParams.getOffset()));
        putHeader("page_size", String.valueOf(pageParams.getPageSize()));
        putHeader("latest_msg_count", String.valueOf(pageParams.getLimit()));
    }

    @Override
    protected String buildContent() {
        return null;
    }
}
