/*
 * Function-info item that, after a successful parent parse, takes its id from func_id and its
 * display name from the name attribute; it returns the parent's result, null on failure.
 */
package com.baidu.hi.message.engine;

import org.xmlpull.v1.XmlPullParser;

public class FuncInfoItem extends AppInfoMessage {

    private long funcId;// 功能的id

    public FuncInfoItem() {
        super();
    }

    public FuncInfoItem(String itemId) {
        super(itemId);
    }

    public long getFuncId() {
        return this.funcId;
    }

    @Override
    public BaseItem parseXml(final XmlPullParser parser) {
        final BaseItem item = super.parseXml(parser);
        if (item != null) {
            // func_id is required and must be a decimal number, or Long.parseLong throws.
            funcId = Long.parseLong(parser.getAttributeValue(null, "func_id"));
            setName(parser.getAttributeValue(null, "name"));
        }
        return item;
    }

    @Override
    public String toString() {
        return "FuncInfoItem{" +
                "mFuncId=" + funcId +
                ", FuncName='" + getName() + '}';
    }
}
