/*
 * Unpacks a reply whose raw body is a run of framed inner packets, each a complete header-and-body
 * packet. The constructor takes the body bytes and the next_mid header from the base.
 * parseMessages then reads the frames in order, parses each with BaseResponse.parse, and sorts the
 * results into events or chat messages. Both lists keep frame order and hold whatever was parsed
 * before a failing frame.
 */
package com.baidu.hi.bean.response;

import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.ByteUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessageSyncResponse extends BaseResponse {

    private final List<ChatMessage> messages = new ArrayList<>();

    private final List<CorpEventResponse> events = new ArrayList<>();

    /**
     * Read from the base's next_mid header; it is 0 when absent or unparsable.
     */
    private final long nextMid;

    public MessageSyncResponse(BaseResponse base) {
        super(base);
        // The bytes must come from base, because this instance's own getRawBytes returns null
        // while its headerEnd stays -1.
        this.rawBytes = base.getRawBytes();
        nextMid = base.getLong("next_mid");
        setLogId(base.getLogId());
        if (this.rawBytes != null && this.rawBytes.length > 0) {
            parseMessages(this.rawBytes);
        }
    }

    private synchronized void parseMessages(byte[] data) {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        try {
            // Frame: 12 skipped bytes, a 4-byte length, then that many bytes parsed by parse. The
            // loop ends at end of data, on a length outside 0..data.length, or on a short read.
            while (true) {
                byte[] len = new byte[4];
                // each packet starts with a 12-byte head before the 4-byte length
                is.skip(12);
                // At the end of data, skip does nothing and read returns -1, which ends the loop
                // normally.
                if (is.read(len) == -1) break;
                int contentLen = ByteUtil.bytesToInt(len);
                if (contentLen < 0 || contentLen > data.length) break;
                final byte[] content = new byte[contentLen];
                int available = is.read(content);
                if (available != contentLen) break;
                // A zero-length frame parses to null, because its empty start line lacks four
                // parts, and is only logged.
                BaseResponse response = BaseResponse.parse(content);
                if (response != null) {
                    // Only superCommand event with method event_request becomes an event; every
                    // other packet becomes a chat message.
                    if ("event".equals(response.superCommand)
                            && "event_request".equals(response.command)) {
                        events.add(new CorpEventResponse(response));
                    } else {
                        messages.add(toChatMessage(response));
                    }
                } else {
                    LogUtil.e("", "response=null");
                }
            }
        } catch (Exception e) {
            // Any exception ends parsing, but frames already added are kept.
            LogUtil.e("", "Exception", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                LogUtil.e("", "Exception", e);
            }
        }
    }

    /**
     * Each getter removes the header it reads, so every name is read once here; from is read once
     * and copied to imid.
     */
    private ChatMessage toChatMessage(BaseResponse response) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.what = 0;
        chatMessage.baseMsgId = response.getLong("basemsgid");
        chatMessage.msgId = response.getLong("msgid");
        chatMessage.subId = response.getInt("subid");
        chatMessage.taskId = response.getString("taskid");
        chatMessage.fromId = response.getLong("from");
        chatMessage.imid = chatMessage.fromId;
        // isSelf compares the sender with the imid of the current user returned by AccountUtil.
        chatMessage.isSelf = chatMessage.fromId == AccountUtil.getInstance()
                .getNowUser().imid;
        chatMessage.isUnreceived = response.getInt("unreceived") == 1;
        chatMessage.isSyncMsg = true;
        chatMessage.toId = response.getLong("to");
        chatMessage.msgType = response.getInt("type");
        chatMessage.time = response.getString("time");
        chatMessage.xml = response.getXml();
        chatMessage.msgStatus = 0;
        chatMessage.fromName = response.getString("baiduid");
        chatMessage.msgKeyOne = response.getLong("s_basemsgid");
        // An absent s_msgid gives an empty string, whereas taskid and time give null; absent
        // numeric headers give 0.
        chatMessage.serverMsgId = response.getStringOr("s_msgid", "");
        chatMessage.serverMsgId2 = response.getLongOr("s_msgid2", 0);
        chatMessage.isFromServer = true;
        return chatMessage;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ChatMessage> getMessages() {
        return messages;
    }

    public List<CorpEventResponse> getEvents() {
        return events;
    }

    public long getNextMid() {
        return nextMid;
    }

}
