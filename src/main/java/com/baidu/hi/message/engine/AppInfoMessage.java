package com.baidu.hi.message.engine;

/**
 * The item of a rich message that names who it comes from: an app (AppInfoItem) or a function
 * (FuncInfoItem). Both carry a display name.
 */
public class AppInfoMessage extends BaseItem {

    private String name;

    public AppInfoMessage() {
        super();
    }

    public AppInfoMessage(String itemId) {
        super(itemId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
