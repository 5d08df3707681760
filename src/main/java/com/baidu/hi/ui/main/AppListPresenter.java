package com.baidu.hi.ui.main;

import android.os.AsyncTask;

import com.baidu.hi.BasePresenter;
import com.baidu.hi.BaseView;
import com.baidu.hi.adapter.ConversationListAdapter;
import com.baidu.hi.common.Constant;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.otto.AppContactsEvent;
import com.baidu.hi.group.otto.AppUnreadChangeEvent;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.ConversationTopLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.UIEvent;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.List;

public class AppListPresenter extends BasePresenter<AppListPresenter.AppListView> {
    public interface AppListView extends BaseView {
        ConversationListAdapter getContactAdapter();

        void refreshUnread();
    }

    @Subscribe
    public void onAppContactsEvent(AppContactsEvent event) {
        if (getOwner() == null || getOwner().getContactAdapter() == null) {
            return;
        }
        final ConversationListAdapter adapter = getOwner().getContactAdapter();
        List<Conversation> conversations = adapter.getCurrentList();
        for (Conversation conv : conversations) {
            if (conv.getType() == 2) {
                int unreadCount = -1;
                GroupApp groupApp = GroupAppLogic.getInstance().getGroupApp(conv.getGid(), Constant.GROUP_CONTACTS_APP);
                if (groupApp != null) {
                    unreadCount = groupApp.getUnreadCount();
                    conv.setGroupContactUnreadCount(groupApp.getGroupContactUnreadCount());
                }
                conv.setUnreadCount(unreadCount);
            }
        }
        adapter.setGroupContactUnreadCount(event.contactsUnreadCount);
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onAppUnreadChangeEvent(AppUnreadChangeEvent event) {
        if (getOwner() == null) {
            return;
        }
        getOwner().refreshUnread();
    }

    static class ChatSyncTask extends AsyncTask<Conversation, Object, Boolean> {

        private final WeakReference<AppListPresenter> activityRef;

        ChatSyncTask(AppListPresenter activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Conversation... convs) {
            if (convs.length != 1 || convs[0] == null) {
                return false;
            }
            AppListPresenter activity = activityRef.get();
            if (activity == null) {
                return false;
            }
            return activity.saveAndSyncItem(convs[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            UIEvent.getInstance().send(12394);
        }
    }

    public void startChatSync(Conversation conv) {
        ChatSyncTask task = new ChatSyncTask(AppListPresenter.this);
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conv);
        }
    }

    Boolean saveAndSyncItem(Conversation item) {
        ConversationDBUtil.getInstance().hideConversation(item.getConversationId(), item.getType());
        if (item.getReadState() == 1) {
            ConversationLogic.getInstance().saveConversationState();
        }
        long chatId = 0;
        int chatType = item.getType();
        switch (chatType) {
            case 2:
            case 6:
                chatId = item.getGid();
                break;
            case 1:
            case 4:
            case 7:
                chatId = item.getUid();
                break;
            default:
                break;
        }
        if (item.getTopState() == 1) {
            ChatTopInfo topInfo = new ChatTopInfo();
            topInfo.setChatId(chatId);
            topInfo.setChatType(chatType);
            topInfo.setTop(0);
            topInfo.setTopTime(ServerTimeLogic.getInstance().getServerTime());
            ConversationTopLogic.getInstance().syncTopTime(topInfo);
        }
        return true;
    }
}
