/*
 * Contract a chat screen implements so message-loading code can reach its list widget, adapter and
 * backing messages, read the time-ID bounds of what is shown, and drive its loading indicator,
 * unread badge, title and handler.
 */
package com.baidu.hi.common.message;

import android.content.Context;
import android.os.Handler;

import com.baidu.hi.adapter.ChatMessageAdapter;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.widget.ChatListView;

import java.util.List;

public interface ChatViewHost {
    ChatListView getChatListView();
    ChatMessageAdapter getAdapter();
    List<ChatInformation> getMessageList();

    int getUnreadCount();

    void refreshList();

    long getFirstTimeId();

    long getLastTimeId();

    void showLoading();

    void hideLoading();

    void setUnreadBadge(int unread);
    void setTitle2(String title);

    void updateRange(int sourceType, long timeId, long msgId);

    Context getContext();

    Handler getHandler();
}
