/*
 * Either switches a message back to its original text or translates it, counting active
 * translations in preferences.
 */
package com.baidu.hi.common.chat.action;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.TranslateLogic;

/**
 * 翻译触发的点击事件
 */
public class TranslateAction implements ChatClickAction {
    private final BaseChatItem listItem;
    private final ChatInformation chatInformation;
    private final boolean showOriginal;

    public TranslateAction(BaseChatItem listItem, ChatInformation chatInformation, String id, boolean showOriginal) {
        this.listItem = listItem;
        this.chatInformation = chatInformation;
        this.showOriginal = showOriginal;
    }

    @Override
    public void onClick() {
        // Showing the original needs both the chat list view and its translateView; without them
        // the click translates even when showOriginal is set.
        if (showOriginal && (listItem.getChatListView() != null) && (listItem.getChatListView().translateView != null)) {//显示原文
            TranslateLogic.getInstance().setState(chatInformation.getKeyString(), TranslateLogic.State.ACTIVE_SHOW_ORIGINAL);
            listItem.bindContent();
        } else {//翻译
            int count = PreferenceUtil.getActiveTranslateCount();
            // The counter goes 0, 1, 2, 3 and stops; the settings message is sent once, on the
            // click that moves it from 2 to 3, and only when the auto-translate key is 0.
            if ((count == 2) && (PreferenceUtil.getAutoTranslateKey() == 0)) {
                TranslateLogic.getInstance().sendTranslateSettingMsg(chatInformation);
                PreferenceUtil.setActiveTranslateCount(++count);
            } else if (count < 3) {
                PreferenceUtil.setActiveTranslateCount(++count);
            }

            TranslateLogic.getInstance().translateMessage(listItem, chatInformation, true);
        }
    }
}
