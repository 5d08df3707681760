/*
 * Declares what the chat input area offers the chat screen: showing or hiding the input panel,
 * voice input and navigation bar, draft loading and display, resending failed messages, starting a
 * reply, and checking whether it belongs to a given chat. It also receives scroll events as a
 * ScrollListener.
 */
package com.baidu.hi.common.chat.view;

import com.baidu.hi.common.chat.viewstub.AudioModeStub;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.widget.CustomLinearLayout;

public interface ChatInputView extends CustomLinearLayout.ScrollListener {
    public void configNaviBar(boolean isShow);

    public void displayDraftContent();

    public void hideInputPanel();

    public void hideInput();

    public void dismissVoiceInput();

    public void findDraftFromDB();

    public void initChatOperation();

    public AudioModeStub getAudioModeStubCallback();

    public void onChatClick();

    public void onHeaderLongPressed(long userImid);

    public void sendFailMessage(ChatInformation message);

    public void setChatEditText(String str);

    /**
     * Matches a chat by both its id and its type.
     */
    public boolean isCurrentChat(long chatId, int chatType);

    public void showInputPanel();

    public void showReplyMessage(ChatInformation chatInformation);
}
