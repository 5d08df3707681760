/*
 * Launches a group app with the clicked chat message.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.group.api.GroupAppLogic;
import com.baidu.hi.group.bean.GroupApp;

/**
 * 群应用点击事件
 */
public class GroupAppClickListener implements ChatClickAction {
    private final Context mContext;

    private final GroupApp groupApp;

    private final ChatInformation chatInformation;

    private final int position;

    /**
     * The constructor is package-private, so only classes in this package can build the listener.
     * The position is stored and passed through unchanged.
     */
    GroupAppClickListener(Context context, GroupApp groupApp, ChatInformation chatInformation, int position) {
        mContext = context;
        this.groupApp = groupApp;
        this.chatInformation = chatInformation;
        this.position = position;
    }

    @Override
    public void onClick() {
        // The single message is wrapped in a one-element array for the array-taking call. The
        // string argument is the same fixed value on every click.
        GroupAppLogic.getInstance().startGroupAppWithMessages(
                mContext, groupApp,
                new ChatInformation[]{chatInformation}, "dialog_msg", position);
    }
}
