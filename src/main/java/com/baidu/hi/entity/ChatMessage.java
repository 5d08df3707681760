package com.baidu.hi.entity;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.common.AccountUtil;

/**
 * A chat message as the server sends it (msg notify, sync, diff, latest, offline): the chat
 * information with the headers and xml body it came with.
 */
public class ChatMessage extends ChatInformation {

    public int what;
    public long msgKeyTwo;
    public long msgKeyThree;
    public long seqId;
    public String serverMsgId;
    public long serverMsgId2;
    public String taskId;
    public long fromId;
    public long toId;
    public long imid;
    public String fromName;
    public int msgStatus;
    public String xml;
    public String extra;
    public String appId;
    public int appType;
    public int srcType;
    public int srcFlag;
    public int flags;
    public int sendState;
    public int receiptMode;
    public int unreadCount;
    public boolean atAll;
    public boolean atGroup;
    public boolean atMe;
    public boolean atSelf;
    public boolean marked;
    public boolean starred;
    public boolean unreadHandled;
    public boolean needReadReceipt;
    public boolean noNeedReceipt;
    public boolean needNotify = true;
    public boolean isSend;
    public boolean isSelf;
    public boolean isRead;
    public boolean hasUnread;
    public boolean isFirstUnread;
    public boolean isUnreceived;
    public boolean isSyncMsg;
    public boolean isSynced;
    public boolean isHistory;
    public boolean isOfflineMsg;
    public boolean isFromServer;
    public boolean fromServer;
    public boolean fromLatest;
    public boolean fromContactInfo;

    /**
     * Reads the message headers and the xml body of a pushed message.
     */
    public void parse(BaseResponse response) {
        baseMsgId = response.getLongOr("basemsgid", 0);
        msgId = response.getLongOr("msgid", 0);
        // as MessageChatConvertor hands them on to the stored parts, which are told apart by them
        msgKeyThree = baseMsgId;
        seqId = msgId;
        subId = response.getIntOr("subid", 0);
        taskId = response.getStringOr("taskid", null);
        fromId = response.getLongOr("from", 0);
        toId = response.getLongOr("to", 0);
        // the chat the message went to: the group or topic of a group message
        targetId = toId;
        imid = fromId;
        // one the user sent (from another device, or the chat's history from the server)
        isSend = fromId != 0 && fromId == AccountUtil.getInstance().getImid();
        msgType = response.getIntOr("type", 0);
        // a receipt message's mode (2), as its sender's MsgRequestCommand writes it
        receiptMode = response.getIntOr("receipt", 0);
        time = response.getStringOr("time", null);
        fromName = response.getStringOr("baiduid", null);
        msgKeyOne = response.getLongOr("s_basemsgid", 0);
        serverMsgId = response.getStringOr("s_msgid", "");
        serverMsgId2 = response.getLongOr("s_msgid2", 0);
        xml = response.getXml();
        msgBody = xml;
    }

    /**
     * Same reading as parse, for the contact info answer.
     */
    public void parseResponse(BaseResponse response) {
        parse(response);
    }

    public long getFromId() {
        return fromId;
    }

    @Override
    public String toString() {
        return "ChatMessage{msgId=" + msgId + ", baseMsgId=" + baseMsgId + ", fromId=" + fromId + ", toId=" + toId
                + ", msgType=" + msgType + "}";
    }
}
