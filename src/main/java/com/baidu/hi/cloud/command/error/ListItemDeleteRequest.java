/*
 * Builds the body of a list_item_delete command that names the items to remove from one list.
 * Unlike the append form, each item is identified only by its server record id from getCid. It
 * carries no data or position, inside the same list element that the other list requests use.
 */
package com.baidu.hi.cloud.command.error;

import com.baidu.hi.cloud.bean.CloudListItem;

import java.util.List;

/**
 * list_item_delete请求
 */
public class ListItemDeleteRequest extends ListRequest {

    /**
     * item元素
     */
    private final List<CloudListItem> items;

    /**
     * Construction
     *
     * @param listType listType
     * @param flag     local_flag
     * @param items    items
     */
    public ListItemDeleteRequest(String listType, String flag, List<CloudListItem> items) {
        super("list_item_delete");
        this.listType = listType;
        this.localFlag = flag;
        this.items = items;
    }

    @Override
    protected String buildContent() {

        StringBuilder builder = new StringBuilder();
        builder.append("<list ");
        builder.append("list_type=\"").append(listType);
        builder.append("\" local_flag=\"").append(localFlag);
        builder.append("\" >");

        CloudListItem metaData;

        for (CloudListItem listItem : items) {
            metaData = listItem;

            builder.append("<item ");
            // Only the server id is written; for ids 7 and 9 the items render as <item id="7"
            // /><item id="9" /> before the closing " </list>".
            builder.append("id=\"").append(metaData.getCid());
            builder.append("\" />");
        }

        builder.append(" </list>");

        return builder.toString();
    }

    public List<CloudListItem> getItems() {
        return items;
    }

    /**
     * 获取commandKey
     *
     * @return commandKey
     */
    public static String getCommandKey() {
        return "user:list_item_delete";
    }
}
