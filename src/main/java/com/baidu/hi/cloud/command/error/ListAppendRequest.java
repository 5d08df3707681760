/*
 * Builds the body of a list_append command that adds items to one list, named by list type and
 * local flag. The constructor fixes the command name through ListRequest. buildContent renders one
 * list element that holds an item element per CloudListItem, with each item's bytes Base64-encoded
 * into the data attribute.
 */
package com.baidu.hi.cloud.command.error;

import com.baidu.hi.cloud.bean.CloudListItem;
import com.baidu.hi.security.CryptoUtil;

import java.util.List;

/**
 * list_append请求
 */
public class ListAppendRequest extends ListRequest {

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
    public ListAppendRequest(String listType, String flag, List<CloudListItem> items) {
        super("list_append");
        this.listType = listType;
        this.localFlag = flag;
        this.items = items;
    }

    @Override
    protected String buildContent() {

        StringBuilder builder = new StringBuilder();
        // For type "1" and flag "f", the output starts <list list_type="1" local_flag="f" >.
        builder.append("<list ");
        builder.append("list_type=\"").append(listType);
        builder.append("\" local_flag=\"").append(localFlag);
        builder.append("\" >");

        CloudListItem metaData;

        // Writes one self-closing item per entry, in list order, with unique id, data and insert
        // position; an empty list yields a list element with no items.
        for (CloudListItem listItem : items) {
            metaData = listItem;

            builder.append("<item ");
            builder.append("unique_id=\"").append(metaData.getUniqueId());
            builder.append("\" data=\"").append(CryptoUtil.encodeBase64String(metaData.getData()));
            builder.append("\" insert_pos=\"").append(metaData.getPosition());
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
        // The key joins the module "user" and the command name "list_append", the same pair that
        // the ListRequest constructor hands to ProtocolCommand.
        return "user:list_append";
    }
}
