package com.baidu.hi.logic;

import com.baidu.hi.bean.command.MessageReadAckCommand;
import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.MessageRef;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the server how far the user has read a chat, so the user's other devices show it read
 * too.
 */
public class MessageReadAckManager {

    /**
     * Marks the chat (imid, chat type) read up to its last message: its row shows it read and the
     * server, while signed in to it, is told that message (its s_msgid2 and s_basemsgid). Nothing
     * changes for a chat without messages.
     */
    public static boolean sendReadAck(long imid, int type) {
        MessageChat last = MessageOperationLogic.getInstance().getLastMessage(type, imid);
        if (last == null) {
            LogUtil.d("MessageReadAckManager", "no message to ack in " + type + "/" + imid);
            return false;
        }
        MessageReadManager.getInstance().setChatRead(imid, type, 0);
        // not signed in to the chat core: a send would bind it and sign in
        if (!NetManager.getInstance().isConnected()) {
            return false;
        }
        MessageRef ref = new MessageRef();
        ref.type = type;
        ref.from = imid;
        ref.roomId = imid;
        ref.sessionId = last.getsMsgId2();
        ref.msgId = last.getMsgKeyOne();
        List<MessageRef> refs = new ArrayList<>();
        refs.add(ref);
        return NetManager.getInstance().send(new MessageReadAckCommand(refs)) > 0;
    }

    /**
     * The user marked the chat unread: its row keeps his mark (user_unread_count 1), so it shows
     * unread and counts in the badge until the chat is read.
     */
    public static void sendUnreadUpdate(long imid, int type) {
        ConversationDBUtil conversations = ConversationDBUtil.getInstance();
        if (conversations != null) {
            ConversationDbUtil builder = ConversationDbUtil.create();
            conversations.fillBuilderValue(imid, type, new String[]{"_id"}, builder);
            if (builder.getValue().getId() > 0) {
                conversations.saveBuilder(builder.withUserUnreadCount(1));
            }
        }
        RecentConversationLogic.getInstance().processRefreshConversation(imid, type);
    }
}
