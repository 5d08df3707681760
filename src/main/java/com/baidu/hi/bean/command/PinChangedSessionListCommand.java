/*
 * Asks the pin service for sessions changed since a local timestamp, sending one list element with
 * a local_timestamp attribute. The equals override treats any pin changed_session_list command as
 * equal to this one, whatever its timestamp, so two such requests compare as the same command.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 会话拉取session
 */
public class PinChangedSessionListCommand extends PinBaseCommand {
    /**
     * 本地时间戳
     */
    private final long localTimestamp;

    /**
     * @param localTimestamp 时间戳
     */
    public PinChangedSessionListCommand(long localTimestamp) {
        super("changed_session_list", "1.0");
        this.localTimestamp = localTimestamp;
    }

    @Override
    protected String buildContent() {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        try {
            xml.setOutput(sw);
            xml.startTag(null, "list");
            // The timestamp is not checked; a value of 0 is written as local_timestamp="0".
            xml.attribute(null, "local_timestamp", Long.toString(localTimestamp));
            xml.endTag(null, "list");
            xml.endDocument();
        } catch (IllegalArgumentException | IllegalStateException | IOException e1) {
            // Serializer errors are logged, and whatever text was written is still returned.
            LogUtil.e("PinChangeSessionListCom", "", e1);
        }
        String xmlStr = sw.toString();
        IoUtils.closeQuietly(sw);
        return xmlStr;
    }


    public static String getCommandKey() {
        return "pin:changed_session_list";
    }

    @Override
    public boolean equals(Object command) {
        // Any ProtocolCommand with protocol "pin" and command "changed_session_list" counts as
        // equal, whatever its timestamp. Other objects fall back to super.equals.
        return !(command instanceof ProtocolCommand) ?
                super.equals(command) :
                ((ProtocolCommand) command).command.equals("changed_session_list")
                        && ((ProtocolCommand) command).protocol.equals("pin");
    }
}
