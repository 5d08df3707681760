/*
 * Builds the dynamic-config request with a body that has no elements. buildContent only attaches
 * the serializer to a writer and returns the writer's text, and ProtocolCommand.buildRequest adds
 * a body and length header only when that text is non-blank.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class GetDynamicConfigCommand extends ConfigCommand {

    public GetDynamicConfigCommand() {
        super("get_dynamic_config", "1.97");
        initParams();
    }

    private void initParams() {

    }

    @Override
    protected String buildContent() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
        } catch (Exception e) {
            LogUtil.e("config", "", e);
        }
        return writer.toString();
    }

    public static String getCommandName() {
        return "config:get_dynamic_config";
    }
}
