/*
 * Builds the request for the static config list. It carries no parameters, and buildContent writes
 * no elements, so buildRequest adds a body only if the returned text is non-blank.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class GetStaticConfigListCommand extends ConfigCommand {


    @Override
    protected String buildContent() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
        } catch (Exception e) {
            LogUtil.e("ConfigGetStaticConfigListCommond", "", e);
        }
        return writer.toString();
    }

    public static String getCommandName() {
        return "config:get_static_config_list";
    }


    /**
     * Protected, so only this package or subclasses can create it.
     */
    protected GetStaticConfigListCommand() {
        super("get_static_config_list", "2.0");
    }
}
