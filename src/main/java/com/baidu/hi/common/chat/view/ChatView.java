/*
 * Declares what a chat screen offers the code that drives it. That covers adding, prepending and
 * updating messages, load-more and refresh state, and title, toolbar and navigation visibility. It
 * also covers image upload progress and lookups of the chat partner as a friend, group, public
 * account or topic. ChatSession casts its ChatFragment to this type and passes launch arguments
 * through setBundle. ChatHeadsAdapter reads the partner objects from it to pick avatars.
 */
package com.baidu.hi.common.chat.view;

import android.os.Bundle;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.receipt.MsgLocationInfo;
import com.baidu.hi.widget.ChatListView;

import java.util.List;

public interface ChatView {
    public void addMessage(ChatInformation ci);
    public void addMessages(List<ChatInformation> hiMessages);
    public void clearInput();
    public void hideKeyboard();
    public void hideTipView();
    public void insertItemIntoEnd(ChatInformation informationOfUntreatedState);
    public void notifyDataSetChanged();
    public void onLoadMore();
    public void onRefreshComplete();
    public void prependMessages(List<ChatInformation> less);
    public void resetState();
    public void setBundle(Bundle bundle);
    public void setNavigationVisible(boolean visible);
    public void setStrangeFriendVisible(int visible);
    public void setTitle(String name);
    public void setToolbarVisible(boolean visible);
    public void showEmptyView();
    public void showLocation(int selectedPos, MsgLocationInfo msgLocationInfo);
    public void showSendFail();
    public void updateMessageStatus(ChatInformation hiMessage);
    public void uploadImageProgress(int progress, String str);
    public void uploadImageThumbnail(String sn, String imageUrl);

    /**
     * ChatHeadsAdapter calls the group, public account and friend getters with false. It allows
     * each of them to return null.
     */
    public int getChaterState(boolean forceRefresh);
    public Friend getFriend(boolean forceRefresh);
    public Group getGroup(boolean forceRefresh);
    public PublicAccount getPublicAccount(boolean forceRefresh);
    public Topic getTopic(boolean forceRefresh);
    public boolean isEditing();
    public boolean isLoading();
    public boolean isStrangeFriend(boolean forceRefresh);
    public ChatListView getChatListView();
}
