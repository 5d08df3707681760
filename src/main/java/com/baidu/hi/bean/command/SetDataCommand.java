/*
 * Builds a set_data request that turns one user switch on or off. The constructors fix the switch
 * type and state and add the current account's uid and platform 8 as headers. buildContent writes
 * a single field element that names the switch, with value 1 or 0.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 描述：设置用户的开关类数据（多端在线、群助手）
 */
public class SetDataCommand extends UserCommand {
    private final boolean enabled;

    private final int type;

    /**
     * Defaults to type 1, the multi-online switch.
     */
    public SetDataCommand(boolean enabled) {
        this(enabled, 1);
    }

    public SetDataCommand(boolean enabled, int type) {
        super("set_data", "2.1");
        this.type = type;
        this.enabled = enabled;
        putCommonParams();
    }

    private void putCommonParams() {
        putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
        putHeader("platform", "8");
    }

    @Override
    protected String buildContent() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "data");
            serializer.startTag(null, "field");

            // Type 2 with enabled true gives a field named group.assistant.switcher with value 1.
            // Any type other than 1 or 2 gets no name attribute, only the value.
            switch (type) {
                case 1:
                    serializer.attribute(null, "name", "multi.online.switcher");
                    break;
                case 2:
                    serializer.attribute(null, "name", "group.assistant.switcher");
                    break;
                default:
                    break;
            }

            if (enabled) {
                serializer.attribute(null, "value", "1");
            } else {
                serializer.attribute(null, "value", "0");
            }
            serializer.endTag(null, "field");
            serializer.endTag(null, "data");
            serializer.endDocument();
        } catch (Exception e) {
            LogUtil.e("UserSetDataCommand", "", e);
        }
        return writer.toString();
    }

    public static String getCommandName() {
        return "user:set_data";
    }
}
