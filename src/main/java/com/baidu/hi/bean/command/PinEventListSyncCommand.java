/*
 * Requests one page of pin events for a chat. The body is a list element with the local timestamp,
 * chat id, chat type and page size. Two keys are exposed statically: the command key, and a
 * separate pin change_notify key that names a different command from the one this class sends.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class PinEventListSyncCommand extends PinBaseCommand {

    private final long chatId;

    private final int chatType;

    private final int pageCount;

    private final long localTimestamp;

    public PinEventListSyncCommand(long chatId, int chatType, long localTimestamp) {
        super("event_list_sync", "1.0");
        this.chatId = chatId;
        this.chatType = chatType;
        // The page size is fixed here and cannot be set by callers, so every request sends
        // page_count=50.
        this.pageCount = 50;
        this.localTimestamp = localTimestamp;
    }

    @Override
    protected String buildContent() {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        try {
            xml.setOutput(sw);
            xml.startTag(null, "list");
            xml.attribute(null, "local_timestamp", Long.toString(localTimestamp));
            xml.attribute(null, "chat_id", Long.toString(chatId));
            xml.attribute(null, "chat_type", Integer.toString(chatType));
            xml.attribute(null, "page_count", Integer.toString(pageCount));
            xml.endTag(null, "list");
            xml.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            // Errors are logged, and the text written so far is still returned as the body.
            LogUtil.e("PinEventListSyncCommand", "", e);
        }
        String xmlStr = sw.toString();
        IoUtils.closeQuietly(sw);
        return xmlStr;
    }

    public static String getCommandKey() {
        return "pin:event_list_sync";
    }

    public static String getChangeNotifyKey() {
        return "pin:change_notify";
    }
}
