/*
 * Requests user data via get_data. The headers carry the current account's imid as uid plus fixed
 * subid and platform values. The body is one data element naming the fields to fetch.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 用户命令：获取数据
 *
 */
public class GetDataCommand extends UserCommand {

    public GetDataCommand() {
        super("get_data", "2.1");
        initParams();
    }

    private void initParams() {
        // The uid is read from AccountUtil when the command is constructed, not when it is sent.
        putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
        putHeader("subid", "0");
        putHeader("platform", "8");
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "data");
            // Several fields are requested in a single attribute value, separated by semicolons.
            serializer.attribute(null, "field", "multi.online.switcher;group.assistant.switcher");
            serializer.endTag(null, "data");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("UserGetDataCommand", "", e);
        }
        return writer.toString();
    }

    /**
     * 获取命令通知键
     *
     * @return 命令通知键
     */
    public static String getCommandKey() {
        return "user:get_data";
    }
}
