/*
 * Keeps Conversation objects in a two-level cache keyed by chat id and chat type, loading them
 * from the conversation database on a miss and filling the cache in bulk from the recent-chat and
 * assistant lists. Every read and write goes through buildKey, so a chat cached under one type is
 * not found under another type. Cached entries are shared mutable objects: updateChatFromValues
 * and resetUnread change the cached instance in place, while putChat and putChatFromValues replace
 * it. getUnreadCount and getValidChats apply the same visibility rule to decide which chats count.
 */
package com.baidu.hi.cache;

import android.content.ContentValues;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.common.chat.view.ChatSession;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.entity.ChatIdentity;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat数据缓存类
 */
public class ChatCache {
    /**
     * volatile lets the unlocked first check in getInstance see a fully constructed instance
     * published by another thread.
     */
    private static volatile ChatCache instance = null;
    private static long createTime = SystemClock.elapsedRealtime();
    /**
     * Up to 150 conversations are held strongly in access order; the least recently used overflow
     * into up to 300 soft references that the garbage collector may clear, after which get returns
     * null for them.
     */
    final TwoLevelCache<String, Conversation> chatCache = new TwoLevelCache<>(150);

    private ChatCache() {
    }

    /**
     * 单实例模式
     * @return instance
     */
    public static ChatCache getInstance() {
        if (instance == null) {
            synchronized (ChatCache.class) {
                if (instance == null) {
                    instance = new ChatCache();
                }
            }
        }
        return instance;
    }

    /**
     * @param chatId chatId
     * @param chatType chatType
     * @return key
     */
    public String buildKey(long chatId, int chatType) {
        // Example: chatId 123 and chatType 2 give "123@2", so the same id under different types
        // maps to distinct keys.
        return chatId + "@" + chatType;
    }

    /**
     * 获取Chat对象
     * @param chatId chatId
     * @param chatType chatType
     * @return Chat对象，取不到是null
     */
    public Conversation getChat(long chatId, int chatType) {
        return chatCache.get(buildKey(chatId, chatType));
    }

    /**
     * 存放chat对象，不修复chat对象数据
     * @param chat chat
     */
    public void putChat(Conversation chat) {
        if (chat != null) {
            chatCache.put(buildKey(chat.getChatId(), chat.getType()), chat);
        }
    }

    /**
     * 从ContentValues中格式化Chat对象，覆盖式更新
     * @param chatId chadId
     * @param values values
     */
    public void putChatFromValues(long chatId, ContentValues values) {
        // The cached entry is replaced, not merged, so fields absent from values are left at their
        // Conversation defaults. The key is taken from getChatId() and getType() after copyValues
        // runs, rather than directly from the chatId parameter.
        if (values != null) {
            Conversation tempChat = new Conversation();
            tempChat.setId(chatId);
            ConversationDbUtil.copyValues(tempChat, values);
            chatCache.put(buildKey(tempChat.getChatId(), tempChat.getType()), tempChat);
        }
    }

    /**
     * 删除Chat
     * @param chatId chatId
     * @param type type
     */
    public void removeChat(long chatId, int type) {
        chatCache.remove(buildKey(chatId, type));
    }

    /**
     * 更新Chat
     * @param chatId chatId
     * @param chatType chatType
     * @param values values
     */
    public void updateChatFromValues(long chatId, int chatType, ContentValues values) {
        if (values != null) {
            // Only a chat already cached, at either level, is updated, and in place; on a miss
            // nothing is loaded and the values are dropped.
            Conversation tempChat = getChat(chatId, chatType);
            if (tempChat != null) {
                ConversationDbUtil.copyValues(tempChat, values);
            }
        }
    }

    /**
     * 获取Chat，没有就同步加载
     * @param chatId chatId
     * @param chatType chatType
     * @return conversation
     */
    @Nullable
    public Conversation getChatOrLoad(final long chatId, final int chatType) {
        // On a miss this reads the latest conversation from the database on the calling thread, so
        // it can block; null means neither the cache nor the database had it.
        return fetchChat(chatId, chatType, true);
    }

    /**
     * 获取Chat，可以同步或异步
     * @param chatId chatId
     * @param chatType chatType
     * @param sync 是否同步
     * @return Chat对象，可能null
     */
    @Nullable
    private Conversation fetchChat(final long chatId, final int chatType, boolean sync) {
        // The non-sync branch returns null at once on a miss and fills the cache later from a pool
        // thread, so only a later call can hit; getChatOrLoad, the caller in this class, always
        // passes true.
        Conversation tempChat = chatCache.get(buildKey(chatId, chatType));
        if (tempChat == null) {
            if (sync) {
                tempChat = ConversationDBUtil.getInstance().findLatestConversation(chatId, chatType);
                if (tempChat != null) {
                    // Only non-null loads are cached, so a chat missing from the database is
                    // queried again on every call.
                    chatCache.put(buildKey(chatId, chatType), tempChat);
                }
            } else {
                ThreadPoolManager.getInstance().submitTask(new Runnable() {
                    @Override
                    public void run() {
                        Conversation tempChat = ConversationDBUtil.getInstance().findLatestConversation(chatId, chatType);
                        if (tempChat != null) {
                            chatCache.put(buildKey(chatId, chatType), tempChat);
                        }
                    }
                });
            }
        }
        return tempChat;
    }

    /**
     * 从db加载最近消息Chat列表
     * @return 消息chat列表，不可能null
     */
    @NonNull
    public List<Conversation> loadRecentChats() {
        List<Conversation> result = ConversationDBUtil.getInstance().getConversationList();
        // putChat skips null elements; the list from the database is returned as it is.
        for (Conversation tempChat : result) {
            putChat(tempChat);
        }
        return result;
    }

    /**
     * 从db加载订阅号Chat列表
     * @return 订阅号Chat列表，不可能null
     */
    @NonNull
    public List<Conversation> loadOtherChats() {
        List<Conversation> result = ConversationDBUtil.getInstance().getAssistantList();
        for (Conversation tempChat : result) {
            putChat(tempChat);
        }
        return result;
    }

    /**
     * 清空
     */
    public void clear() {
        chatCache.clear();
    }

    /**
     * 根据参数清除可能的缓存
     * @param doClear 是否要清空缓存
     */
    public void clearIfNeeded(boolean doClear) {
        if (doClear) {
            chatCache.clear();
        }
    }

    /**
     * 将状态为-2的Chat改为-1，并同步更新db
     * @param chatId chatId
     * @param chatType chatType
     */
    public void resetUnread(long chatId, int chatType) {
        // The status change reaches only the cached object; the database call below runs whether
        // or not the chat was found or had status -2.
        Conversation chat = getChatOrLoad(chatId, chatType);
        if (chat != null && chat.getMsgStatus() == -2) {
            chat.setMsgStatus(-1);
        }
        ConversationDBUtil.getInstance().markSendFailed(chatId, chatType);
    }

    /**
     * 根据ChatIdentity获取Chat列表
     * @param sessions sessions
     * @return chat列表，不可能null
     */
    @NonNull
    public List<Conversation> getChatsFor(@NonNull List<ChatIdentity> sessions) {
        // The result has one slot per session, in order; a slot is null when the chat is neither
        // cached nor in the database. sessions must not be null, since the loop would throw.
        List<Conversation> chats = new ArrayList<Conversation>();
        for (ChatIdentity session : sessions) {
            Conversation chat = getChatOrLoad(session.chatId, session.type);
            chats.add(chat);
        }
        return chats;
    }

    /**
     * 获取Chat的未读消息数
     * @param chatId chatId
     * @param chatType chatType
     * @return 未读消息数
     */
    public int getUnreadCount(long chatId, int chatType){
        Conversation chat = getChatOrLoad(chatId, chatType);
        int unreadCount = 0;
        // The three clauses reduce to: visible and (session status not 1, or chat type 6).
        // Example: type 2 with status 3 and visible passes by the third clause; type 6 with status
        // 1 and visible passes by the second; any other type with status 1 gives 0.
        if(chat != null && ((chatType == 2 && chat.getSessionStatus() == 0 && chat.isVisible()) ||
                (chatType == 6 && chat.isVisible()) || ( chat.getSessionStatus() != 1 && chat.isVisible()))){
            unreadCount = chat.getUnreadCount();
        }
        return unreadCount;
    }

    /**
     * 获取有效的Chat列表，无效的位置放null
     * @param chatSessions chatSessions
     * @return Chat列表，chatSessions为null时返回null
     */
    @Nullable
    public List<Conversation> getValidChats(List<ChatSession> chatSessions){
        // Stays null only when chatSessions is null; otherwise an empty input gives an empty list.
        List<Conversation> chats = null;
        if(chatSessions != null){
            chats = new ArrayList<>();
            for(ChatSession chatSession : chatSessions ) {
                // A null session adds no slot, so result positions can shift against the input,
                // while an invalid chat adds a null slot and keeps its position.
                if(chatSession != null) {
                    int chatType = chatSession.getChatType();
                    Conversation chat = getChatOrLoad(chatSession.getChatId(), chatSession.getChatType());
                    // Same visibility rule as getUnreadCount.
                    if(chat != null && ((chatType == 2 && chat.getSessionStatus() == 0 && chat.isVisible()) ||
                            (chatType == 6 && chat.isVisible()) || ( chat.getSessionStatus() != 1 && chat.isVisible()))) {
                        chats.add(chat);
                    } else {
                        chats.add(null);
                    }

                }
            }
        }
        return chats;
    }
    /**
     * @return empty or not
     */
    public boolean isEmpty() {
        // True only when both the strong and the soft level are empty; a soft entry whose value
        // has already been collected still counts as present.
        return chatCache.isEmpty();
    }
}
