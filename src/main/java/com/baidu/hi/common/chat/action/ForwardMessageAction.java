/*
 * Forwards one chat message through MessageLogic's selection screen.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.MessageLogic;

import java.util.ArrayList;
import java.util.List;

/**
 * 转发消息触发的点击事件
 */
public class ForwardMessageAction implements ChatClickAction {
    private final Context context;
    private final ChatInformation chatInformation;

    public ForwardMessageAction(Context context, ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        List<ChatInformation> chatInformationList = new ArrayList<>();
        chatInformationList.add(chatInformation);
        // The last flag is true only for image shares and share files; a plain text message, for
        // example, passes true, false, false.
        boolean showShare = chatInformation.isImageShare() || chatInformation.isShareFileType();
        // The context must be a SelectActivity, otherwise the cast fails on click.
        MessageLogic.getInstance().selectAndForward((SelectActivity) context, chatInformationList, true, false, showShare);
    }

}
