/*
 * Changes one group property. The gid goes in a header, and buildContent writes set_info with a
 * group element holding one attribute, chosen by key and filled with value. getKey returns the key
 * the command was built with.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.xml.XmlSerializerImpl;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 设置群属性.
 * 
 */
public class GroupSetInfoCommand extends GroupCommand {

    private final int key;
    private final String value;

    public static String commandKey() {
        return "group:" + "set_info";
    }

    public static String notifyCommandKey() {
        return commandKey() + "_notify";
    }

    public GroupSetInfoCommand(final long gid, final int key, final String value) {
        super("set_info", "2.0");

        this.putHeader("gid", Long.toString(gid));

        this.key = key;
        this.value = value;
    }

    @Override
    protected String buildContent() {
        final XmlSerializer serializer = new XmlSerializerImpl();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startTag(null, "set_info");

            serializer.startTag(null, "group");

            // Keys map to attributes as follows: 1 bulletin, 2 desc, 3 name, 4 head, 5
            // inner_group, 6 quiet_quit, 7 water_mark. For example, key 3 with value "Team" gives
            // a group element with name="Team". Any other key leaves the group element with no
            // attributes.
            switch (key) {
            case 3:
                serializer.attribute(null, "name", value);
                break;
            case 1:
                serializer.attribute(null, "bulletin", value);
                break;
            case 2:
                serializer.attribute(null, "desc", value);
                break;
            case 4:
                serializer.attribute(null, "head", value);
                break;
            case 5:
                 serializer.attribute(null, "inner_group", value);
                break;
            case 6:
                 serializer.attribute(null, "quiet_quit", value);
                break;
            case 7:
                 serializer.attribute(null, "water_mark", value);
                break;
            default:
                break;
            }

            serializer.endTag(null, "group");
            serializer.endTag(null, "set_info");

            serializer.endDocument();
        } catch (IOException e) {
            LogUtil.e("GroupSetInfoCommand", e.toString());
        }

        return writer.toString();
    }

    public int getKey() {
		return key;
	}
}
