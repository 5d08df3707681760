package com.baidu.hi.common.message;

import com.baidu.hi.HiApplication;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.List;

/**
 * The message loading code of a chat screen (its {@link ChatViewHost}): each page of the chat's
 * stored messages is read by a {@link MsgGetDiffTransaction} on a pool thread, which asks the
 * server for the gaps while the user is signed in, and lands in the host's list on its handler.
 * The chat opens at its newest page, a pull loads the page before the oldest message shown, and a
 * chat opened at a message loads the page after it, then the page that ends with it.
 */
public class ChatHistoryLoader implements MsgFetchListener {
    private static final String TAG = "ChatHistoryLoader";
    /** Messages a page. */
    static final int PAGE_SIZE = 20;
    /** How long a page waits for the server's answer to a gap. */
    static final long SERVER_TIMEOUT = 5000L;

    private final ChatViewHost host;
    private final int chatType;
    private final long chatId;
    private volatile boolean loading;
    private volatile boolean hasMore = true;
    /** The transaction that reads the page after the message the chat was opened at. */
    private volatile int locateTransaction;
    private long locatedTimeId;
    private long locatedMsgId;

    public ChatHistoryLoader(ChatViewHost host, int chatType, long chatId) {
        this.host = host;
        this.chatType = chatType;
        this.chatId = chatId;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * False once a page came back short, with the server telling of no more.
     */
    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Loads the page before the oldest message shown (the newest page while none is).
     */
    public void loadOlder() {
        if (loading || !hasMore) {
            return;
        }
        // the oldest stored message shown (the one whose server id getFirstTimeId gives)
        long anchor = 0;
        for (ChatInformation info : host.getMessageList()) {
            if (info != null && info.getMsgId() > 0) {
                anchor = info.getMsgId();
                break;
            }
        }
        start(new MsgGetDiffTransaction(chatType, chatId, true, anchor, PAGE_SIZE, timeout(), false, this));
    }

    /**
     * Opens the chat at the message (timeId, msgId): the page after it, then the page that ends
     * with it; the host is told of the message's place when both are in.
     */
    public void loadAround(long timeId, long msgId) {
        if (loading) {
            return;
        }
        locatedTimeId = timeId;
        locatedMsgId = msgId;
        MsgGetDiffTransaction transaction = new MsgGetDiffTransaction(chatType, chatId, false, true,
                timeId, msgId, PAGE_SIZE, timeout(), false, this);
        locateTransaction = transaction.getHashCode();
        start(transaction);
    }

    private void start(MsgGetDiffTransaction transaction) {
        loading = true;
        host.showLoading();
        ThreadPoolManager.getInstance().submitTask(transaction);
    }

    /**
     * Gaps are asked of the server only while the user is signed in; else the stored messages
     * answer at once.
     */
    private static long timeout() {
        return HiApplication.getAppStatus2() == HiApplication.AppStatus.LOGIN_READLY ? SERVER_TIMEOUT : 0;
    }

    @Override
    public void onMessagesFetched(final int transactionId, final int transactionCode, final boolean hasMoreMessages,
                                  final List<ChatInformation> list) {
        LogUtil.d(TAG, "fetched " + list.size() + " of " + chatType + "/" + chatId + ": " + transactionCode);
        // each row's text drawn (emoji, links) as for a message that arrives while the chat is open
        for (ChatInformation info : list) {
            info.parseRichContent(HiApplication.context);
        }
        host.getHandler().post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                for (ChatInformation info : list) {
                    host.getAdapter().addOrdered(info);
                }
                host.refreshList();
                host.hideLoading();
                if (transactionId == locateTransaction) {
                    locateTransaction = 0;
                    loadOlder();
                    return;
                }
                hasMore = list.size() >= PAGE_SIZE || transactionCode == 210;
                if (locatedTimeId != 0) {
                    host.updateRange(transactionCode, locatedTimeId, locatedMsgId);
                    locatedTimeId = 0;
                }
            }
        });
    }

    @Override
    public void onError(final int transactionId, int errorCode, String errorMsg) {
        LogUtil.w(TAG, "load of " + chatType + "/" + chatId + " failed: " + errorCode + " " + errorMsg);
        host.getHandler().post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                host.hideLoading();
                if (transactionId == locateTransaction) {
                    locateTransaction = 0;
                    loadOlder();
                }
            }
        });
    }
}
