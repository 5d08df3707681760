package com.baidu.hi.logic;

import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.adapter.ConversationListAdapter;
import com.baidu.hi.bean.command.LatestContactsChangeCommand;
import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.paging.PageParams;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation list: its adapter (built ahead for the list screen), the paged fetch of the latest
 * conversations from the server after login, and the changes made to single conversations.
 */
public class ConversationLogic {

    private static final String TAG = "ConversationLogic";

    /**
     * Conversations per page of the latest-conversations fetch, messages per conversation, and
     * the most pages fetched in one sync.
     */
    static final int PAGE_SIZE = 50;
    static final int MESSAGES_PER_CONVERSATION = 10;
    static final int MAX_PAGES = 20;

    /**
     * The id of the group assistant's row, as its pin and search entries name it.
     */
    static final long ASSISTANT_ID = 1001L;

    private static volatile ConversationLogic instance;

    private ConversationListAdapter adapter;

    /**
     * The page that the pending request asks for, and the request's seq (0: none pending).
     */
    private int page = 0;
    private int pendingSeq = 0;
    private int requestedPage = -1;

    private ConversationLogic() {
    }

    public static ConversationLogic getInstance() {
        if (instance == null) {
            synchronized (ConversationLogic.class) {
                if (instance == null) {
                    instance = new ConversationLogic();
                }
            }
        }
        return instance;
    }

    // ---- the list adapter ----

    /**
     * Builds the adapter ahead of the list screen (while the start screen shows).
     */
    public synchronized void ensureAdapter() {
        if (adapter == null && HiApplication.context != null) {
            adapter = new ConversationListAdapter(HiApplication.context, null, null);
        }
    }

    /**
     * The adapter built ahead, handed to the first list screen that asks for it; null when none is
     * built (the screen builds its own). An adapter shows in one list only: a second list screen
     * (e.g. the main screen restarted while the old one still stands) must not get the same one.
     */
    public synchronized ConversationListAdapter attachAdapter(FragmentActivity activity, TextView tipTextView, ImageView tipImageView) {
        ConversationListAdapter builtAhead = adapter;
        adapter = null;
        return builtAhead;
    }

    public synchronized void releaseAdapter() {
        adapter = null;
    }

    // ---- paged fetch of the latest conversations ----

    /**
     * Asks the server for the next page of latest conversations (the first after a reset).
     */
    public synchronized void sendLatestContactsRequest(long logId) {
        int next = requestedPage < 0 ? 0 : page + 1;
        PageParams params = new PageParams();
        params.setCount(PAGE_SIZE);
        params.setOffset(next * PAGE_SIZE);
        params.setPageSize(PAGE_SIZE);
        params.setLimit(MESSAGES_PER_CONVERSATION);
        LatestContactsChangeCommand command = new LatestContactsChangeCommand(params);
        command.setLogId(logId);
        pendingSeq = NetManager.getInstance().send(command);
        requestedPage = next;
        LogUtil.d(TAG, "latest conversations page " + next + " seq " + pendingSeq);
    }

    /**
     * True when seq answers the pending request; the answered page becomes the current one.
     */
    public synchronized boolean completeRequest(Integer seq) {
        if (seq == null || pendingSeq == 0 || seq != pendingSeq) {
            return false;
        }
        pendingSeq = 0;
        page = Math.max(requestedPage, 0);
        return true;
    }

    /**
     * The page last answered (0 the first).
     */
    public synchronized int getPage() {
        return page;
    }

    /**
     * True once the most pages of one sync are fetched.
     */
    public synchronized boolean isAllLoaded() {
        return page + 1 >= MAX_PAGES;
    }

    /**
     * Starts the paging again (next login).
     */
    public synchronized void resetPaging() {
        page = 0;
        pendingSeq = 0;
        requestedPage = -1;
    }

    /**
     * The offline messages were fetched: the list shows them.
     */
    public void onOfflineMsgsReceived(long logId) {
        LogUtil.d(TAG, "offline messages received " + logId);
        notifyChanged();
    }

    // ---- single conversations ----

    /**
     * Clears the history of the conversation (chatType, chatId), as the chat info screens ask
     * (their "Deleting…" dialog open): through the server, as MessageOperationLogic.clearConversation
     * does for the 1:1 and topic screens; its answer closes the dialog and clears the chat.
     */
    public void deleteConversation(int chatType, long chatId) {
        MessageOperationLogic.getInstance().clearConversation(chatType, chatId);
    }

    /**
     * Removes the conversation (chatType, chatId) from the list; its messages stay.
     */
    private void hideConversation(int chatType, long chatId) {
        ConversationDBUtil.getInstance().hideConversation(chatId, chatType);
        RecentConversationLogic.getInstance().processRefreshConversation(chatId, chatType);
    }

    public void deleteTopicConversation(long topicId) {
        hideConversation(6, topicId);
    }

    public void hideTopicConversation(long topicId) {
        hideConversation(6, topicId);
    }

    /**
     * The group's conversation goes (the user left the group).
     */
    public void removeConversation(long groupId) {
        hideConversation(2, groupId);
    }

    /**
     * The name that the conversation shows: the contact's, the group's or the topic's; the id
     * when it is unknown.
     */
    public String getConversationName(int chatType, long chatId) {
        switch (chatType) {
            case 2: {
                Group group = GroupLogic.getInstance().getGroupCached(chatId);
                if (group != null) {
                    return group.getDisplayName();
                }
                break;
            }
            case 6: {
                Topic topic = TopicLogic.getInstance().getTopicFromCache(chatId);
                if (topic != null) {
                    return topic.getDisplayName();
                }
                break;
            }
            default: {
                Friend friend = ContactManager.getInstance().getFriend(chatId);
                if (friend != null) {
                    return friend.getDisplayName();
                }
                break;
            }
        }
        return String.valueOf(chatId);
    }

    public String getConversationName(int chatType, Long chatId) {
        return chatId == null ? "" : getConversationName(chatType, chatId.longValue());
    }

    /**
     * The contacts of the single conversations, for searching among the people the user talks
     * to.
     */
    public List<Friend> getEnterpriseContacts() {
        List<Friend> friends = new ArrayList<>();
        for (Conversation conversation : ConversationDBUtil.getInstance().getConversationsByTypes(1, false, false)) {
            Friend friend = ContactManager.getInstance().getFriend(conversation.getOppositeUid());
            if (friend != null && !friends.contains(friend)) {
                friends.add(friend);
            }
        }
        return friends;
    }

    /**
     * The unread total of the conversations folded into the group assistant.
     */
    public int getTotalUnread() {
        return unreadOf(ConversationDBUtil.getInstance().getAssistantList());
    }

    private static int unreadOf(List<Conversation> list) {
        int total = 0;
        if (list != null) {
            for (Conversation c : list) {
                total += Math.max(0, c.getUnreadCount());
            }
        }
        return total;
    }

    /**
     * The message scheme (how the user is told of new messages) of a group or topic changed: with
     * the group assistant on, scheme 5 moves its chat into the assistant, another scheme out.
     */
    public void handleConversationEvent(int chatType, long chatId, int scheme, boolean notify) {
        ConversationDBUtil.getInstance().updateScheme(chatId, chatType, scheme);
        // received messages' rows are written under this lock, each with the scheme stored when it
        // was built: a row saved meanwhile with the earlier scheme is found here and folded anew
        synchronized (RecentConversationLogic.getInstance()) {
            ConversationDbUtil builder = ConversationDbUtil.create();
            ConversationDBUtil.getInstance().fillBuilderValue(chatId, chatType, new String[]{"_id"}, builder);
            if (builder.getValue().getId() > 0) {
                builder.getValue().updateGroupAssistantStatus(isAssistantOn() ? scheme : 0);
                ConversationDBUtil.getInstance().saveBuilder(builder.putGroupAssistantStatus());
            }
        }
        if (notify) {
            refreshAssistantMessage();
        }
    }

    private static boolean isAssistantOn() {
        return ConfigLogic.getInstance().getConfig().groupAssistantEnabled;
    }

    /**
     * The stored scheme of the group (2) or topic (6) while the group assistant is on, else 0.
     */
    int getAssistantScheme(int chatType, long chatId) {
        if (!isAssistantOn()) {
            return 0;
        }
        if (chatType == 2) {
            Group group = GroupLogic.getInstance().getGroupCached(chatId);
            return group != null ? group.scheme : 0;
        }
        Topic topic = TopicLogic.getInstance().getTopicFromDb(chatId);
        return topic != null ? topic.scheme : 0;
    }

    /**
     * Like handleConversationEvent; the group assistant's count changes with the scheme.
     */
    public void updateAssistantUnread(int chatType, long chatId, int scheme, boolean notify) {
        handleConversationEvent(chatType, chatId, scheme, false);
        if (notify) {
            refreshAssistantMessage();
        }
    }

    /**
     * The group assistant's row (message type 1001) shows while the assistant is on and holds
     * chats: their newest message and their unread total. One run at a time (it is called on
     * several threads), so the row is added once.
     */
    public synchronized void refreshAssistantMessage() {
        List<Conversation> folded = ConversationDBUtil.getInstance().getAssistantList();
        boolean shown = isAssistantOn() && folded != null && !folded.isEmpty();
        ConversationDbUtil row = ConversationDbUtil.create();
        ConversationDBUtil.getInstance().fillBuilderValue(ASSISTANT_ID, 0, new String[]{"_id"}, row);
        if (shown || row.getValue().getId() > 0) {
            row.getValue().setType(0);
            row.putType().withMsgType(1001).withOppositeUid(ASSISTANT_ID).withUnreadCount(unreadOf(folded))
                    .withEffective(shown);
            if (shown) {
                row.getValue().setSentStatus(folded.get(0).getSentStatus());
                row.withMsgBody(folded.get(0).getMsgBody()).withMsgKeyOne(folded.get(0).getMsgKeyOne()).putSentStatus();
            }
            ConversationDBUtil.getInstance().saveBuilder(row);
        }
        RecentConversationLogic.getInstance().refreshBadgeNum();
        notifyChanged();
    }

    /**
     * The group assistant was switched on or off: each group and topic chat is folded into it or
     * taken out anew, as its scheme says.
     */
    public void refoldAssistant() {
        for (Conversation chat : ConversationDBUtil.getInstance().getConversationsByTypes(0, true, true)) {
            if (chat.getType() == 2 || chat.getType() == 6) {
                chat.updateGroupAssistantStatus(getAssistantScheme(chat.getType(), chat.getGid()));
                ConversationDBUtil.getInstance().saveBuilder(new ConversationDbUtil(chat).putGroupAssistantStatus());
            }
        }
        refreshAssistantMessage();
    }

    /**
     * The group assistant was opened and left: its conversations count as seen.
     */
    public void updateAssistantNoneTip() {
        notifyChanged();
    }

    /**
     * A conversation was marked read in the list: the badge and the list follow.
     */
    public void saveConversationState() {
        RecentConversationLogic.getInstance().refreshBadgeNum();
        notifyChanged();
    }

    public void onGroupsUpdated(List<Group> groups) {
        if (groups != null && !groups.isEmpty()) {
            notifyChanged();
        }
    }

    public void onTopicsUpdated(List<Topic> topics) {
        if (topics != null && !topics.isEmpty()) {
            notifyChanged();
        }
    }

    private void notifyChanged() {
        UIEvent.getInstance().sendWithArg(RecentConversationLogic.EVENT_CONVERSATIONS_CHANGED,
                RecentConversationLogic.RELOAD_LIST);
    }
}
