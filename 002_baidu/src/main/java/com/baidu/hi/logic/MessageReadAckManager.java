package com.baidu.hi.logic;

import com.baidu.hi.bean.command.MessageReadAckCommand;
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
     * Marks the chat (imid, chat type) read up to its last message. Nothing is sent for a chat
     * without messages.
     */
    public static boolean sendReadAck(long imid, int type) {
        long lastKey = MessageOperationLogic.getInstance().getLastMsgKeyOne(type, imid);
        if (lastKey < 0) {
            LogUtil.d("MessageReadAckManager", "no message to ack in " + type + "/" + imid);
            return false;
        }
        MessageRef ref = new MessageRef();
        ref.type = type;
        ref.from = imid;
        ref.roomId = imid;
        ref.sessionId = lastKey;
        ref.msgId = lastKey;
        List<MessageRef> refs = new ArrayList<>();
        refs.add(ref);
        return NetManager.getInstance().send(new MessageReadAckCommand(refs)) > 0;
    }

    /**
     * The chat's unread count changed here: the conversation list and the badge are brought up to
     * date.
     */
    public static void sendUnreadUpdate(long imid, int type) {
        RecentConversationLogic.getInstance().processRefreshConversation(imid, type);
        RecentConversationLogic.getInstance().refreshBadgeNum();
    }
}
