package com.baidu.hi.logic;

import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How far the user has read each chat: the read message id of a single chat is kept with the
 * contact, of a group with the group, of a topic with the topic, of a public account here.
 */
public class MessageReadManager {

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
     * Marks the whole chat read, off the caller's thread: the server is told and the
     * conversation list updated.
     */
    public void setAllReadAsync(final long chatId, final int chatType) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                MessageReadAckManager.sendReadAck(chatId, chatType);
                RecentConversationLogic.getInstance().processRefreshConversation(chatId, chatType);
            }
        });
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
