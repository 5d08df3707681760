package com.baidu.hi.logic;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.MessageReadAckCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ContactsGetLatestResponse;
import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.MessageRef;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How far the user has read each chat: the read message id of a single chat is kept with the
 * contact, of a group with the group, of a topic with the topic, of a public account here.
 */
public class MessageReadManager implements CommandReceiver {

    private static volatile MessageReadManager instance;

    private final Map<Long, Long> publicReadIds = new ConcurrentHashMap<>();

    private MessageReadManager() {
    }

    public static MessageReadManager getInstance() {
        if (instance == null) {
            synchronized (MessageReadManager.class) {
                if (instance == null) {
                    instance = new MessageReadManager();
                }
            }
        }
        return instance;
    }

    /**
     * The id of the last message read in the chat (imid, msgType: 1 single, 2 group, 6 topic, 7
     * public account); 0 when nothing is known.
     */
    public long getReadMessageId(long imid, int msgType) {
        switch (msgType) {
            case 1: {
                Friend friend = ContactManager.getInstance().getFriend(imid);
                return friend != null ? friend.msgReadId : 0;
            }
            case 2: {
                Group group = GroupLogic.getInstance().getGroupCached(imid);
                return group != null ? group.msgReadId : 0;
            }
            case 6: {
                Topic topic = TopicLogic.getInstance().getTopicFromCache(imid);
                return topic != null ? topic.msgReadId : 0;
            }
            case 7: {
                Long id = publicReadIds.get(imid);
                return id != null ? id : 0;
            }
            default:
                return 0;
        }
    }

    /**
     * Marks the whole chat read, off the caller's thread: its row (and the badge) shows it read
     * and the server is told (MessageReadAckManager.sendReadAck).
     */
    public void setAllReadAsync(final long chatId, final int chatType) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                MessageReadAckManager.sendReadAck(chatId, chatType);
            }
        });
    }

    /**
     * The user read the chat (chatId, chatType) up to the message readId (its s_basemsgid) on
     * another device: that read id is kept, as getReadMessageId answers it.
     */
    private void keepReadMessageId(long chatId, int chatType, long readId) {
        switch (chatType) {
            case 1: {
                Friend friend = ContactManager.getInstance().getFriend(chatId);
                if (friend != null) {
                    friend.msgReadId = Math.max(friend.msgReadId, readId);
                }
                break;
            }
            case 2: {
                Group group = GroupLogic.getInstance().getGroupCached(chatId);
                if (group != null) {
                    group.msgReadId = Math.max(group.msgReadId, readId);
                }
                break;
            }
            case 6: {
                Topic topic = TopicLogic.getInstance().getTopicFromCache(chatId);
                if (topic != null) {
                    topic.msgReadId = Math.max(topic.msgReadId, readId);
                }
                break;
            }
            case 7:
                setPublicReadMessageId(readId, chatId, 0);
                break;
            default:
                break;
        }
    }

    /**
     * The chat is read, here or on another device: its row's unread count goes to unread (the
     * messages after the one read), the user's own unread mark to 0, and the list and the badge
     * follow.
     */
    void setChatRead(long chatId, int chatType, int unread) {
        ConversationDBUtil conversations = ConversationDBUtil.getInstance();
        if (conversations == null) {
            return;
        }
        // under the lock that received messages' rows are counted with
        synchronized (RecentConversationLogic.getInstance()) {
            ConversationDbUtil builder = ConversationDbUtil.create();
            conversations.fillBuilderValue(chatId, chatType, new String[]{"_id"}, builder);
            if (builder.getValue().getId() <= 0) {
                return;
            }
            builder.withUnreadCount(unread).withUserUnreadCount(0);
            conversations.saveBuilder(builder);
        }
        RecentConversationLogic.getInstance().processRefreshConversation(chatId, chatType);
    }

    @Override
    public void onTimeout(ProtocolCommand command) {
        LogUtil.d("MessageReadManager", "msg_read_ack timed out");
    }

    /**
     * The answer to the user's msg_read_ack, and the reads of his other devices
     * (msg_read_ack_notify, each ack one chat read up to its message): those chats are read here
     * too, up to that message; the later ones from others stay unread, as the chat core counts them.
     */
    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {
        if (response instanceof ContactsGetLatestResponse) {
            for (MessageRef ack : ((ContactsGetLatestResponse) response).acks) {
                keepReadMessageId(ack.roomId, ack.type, ack.msgId);
                // the messages after the acked one and the user's own last one stay unread
                MessageDBUtil messages = MessageDBUtil.getInstance();
                int unread = messages == null ? 0 : messages.countMessagesAfter(ack.roomId,
                        Math.max(ack.msgId, messages.getLastSentMsgKey(ack.roomId, ack.type)), ack.type);
                setChatRead(ack.roomId, ack.type, unread);
            }
        } else if (response != null && response.code != 200) {
            LogUtil.d("MessageReadManager", "msg_read_ack refused: " + response.code);
        }
    }

    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        keys.add(MessageReadAckCommand.commandKey());
        keys.add(MessageReadAckCommand.notifyCommandKey());
        return keys;
    }

    /**
     * The public account chat was read up to maxId (on another device, at time readTime). A lower
     * id than the one known is ignored.
     */
    public void setPublicReadMessageId(long maxId, long publicChatId, long readTime) {
        Long known = publicReadIds.get(publicChatId);
        if (known != null && known >= maxId) {
            return;
        }
        publicReadIds.put(publicChatId, maxId);
        RecentConversationLogic.getInstance().processRefreshConversation(publicChatId, 7);
    }
}
