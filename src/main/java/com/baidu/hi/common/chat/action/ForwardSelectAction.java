/*
 * Opens MessageLogic's forward selection for one message with flags chosen by its type.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.MessageLogic;

import java.util.ArrayList;
import java.util.List;

/**
 * 勾选触发的点击事件
 */
public class ForwardSelectAction implements ChatClickAction {

    private final Context context;
    private final ChatInformation chatInformation;

    public ForwardSelectAction(Context context, ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        List<ChatInformation> chatInformationList = new ArrayList<>();
        chatInformationList.add(chatInformation);

        boolean showShare = true;
        boolean showLaunch = false;

        // Image shares and share files swap the two flags, passing false and true, while every
        // other message passes true and false; the fourth argument is always true.
        if (chatInformation.isImageShare() || chatInformation.isShareFileType()) {
            showShare = false;
            showLaunch = true;
        }

        // Like ForwardMessageAction, this needs a SelectActivity context.
        MessageLogic.getInstance().selectAndForward((SelectActivity) context, chatInformationList, showShare, true, showLaunch);
    }

}
