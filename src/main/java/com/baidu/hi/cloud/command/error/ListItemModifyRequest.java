/*
 * Builds the body of a list_item_modify command that replaces the data of existing items in one
 * list. Each item is addressed by its server id from getCid and carries its new bytes
 * Base64-encoded. No unique id or insert position is written.
 */
package com.baidu.hi.cloud.command.error;

import com.baidu.hi.cloud.bean.CloudListItem;
import com.baidu.hi.security.CryptoUtil;

import java.util.List;

/**
 * list_item_modify请求
 */
public class ListItemModifyRequest extends ListRequest {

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
    public ListItemModifyRequest(String listType, String flag, List<CloudListItem> items) {
        super("list_item_modify");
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
            // Items are matched by server id here, not by unique_id as in list_append, so each
            // CloudListItem passed in must already hold the id that the server assigned.
            builder.append("id=\"").append(metaData.getCid());
            // The same encoding as list_append, so the server receives Base64 text in both the add
            // and the modify path.
            builder.append("\" data=\"").append(CryptoUtil.encodeBase64String(metaData.getData()));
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
        return "user:list_item_modify";
    }
}
