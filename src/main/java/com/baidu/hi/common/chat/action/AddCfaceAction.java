/*
 * Adds the image of a chat message to the user's custom faces and reports progress through the
 * chat list's UI controller. onClick hands the message to ExpressionLogic with a callback and then
 * starts a loading indicator; the callback ends that indicator with a success, duplicate, limit or
 * failure text.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.ExpressionLogic;
import com.baidu.hi.widget.ChatListView;

/**
 * 收藏触发
 */
public class AddCfaceAction implements ChatClickAction {

    /**
     * Used to read the string resources shown in the loading indicator, including from inside the
     * callback.
     */
    final Context context;
    private final ChatInformation chatInformation;
    final ChatListView chatListView;

    public AddCfaceAction(Context context, ChatInformation chatInformation, ChatListView chatListView) {
        this.context = context;
        this.chatInformation = chatInformation;
        this.chatListView = chatListView;
    }

    @Override
    public void onClick() {
        ExpressionLogic.getInstance().addCustomFaceFromChat(chatInformation, new ExpressionLogic.CustomFaceCallback() {
            @Override
            public void onSuccess() {
                // Each UI update is skipped when the list view or its controller is absent, so the
                // request still runs without visible feedback.
                if (chatListView != null && chatListView.getUiController() != null) {
                    chatListView.getUiController().dismissCommonLoading(context.getString(R.string.cface_add_loading_suc));
                }
            }

            @Override
            public void onFailure(int code) {
                if (chatListView != null && chatListView.getUiController() != null) {
                    // Code 200 selects the cface_add_duplicate text, 201 the cface_max_add_limit
                    // text, and every other code the generic failure text.
                    if (code == 200) {
                        chatListView.getUiController().dismissCommonLoading(context.getString(R.string.cface_add_duplicate));
                    } else if (code == 201) {
                        chatListView.getUiController().dismissCommonLoading(context.getString(R.string.cface_max_add_limit));
                    } else {
                        chatListView.getUiController().dismissCommonLoading(context.getString(R.string.cface_add_loading_fail));
                    }
                }
            }
        });

        if (chatListView != null && chatListView.getUiController() != null) {
            chatListView.getUiController().startCommonLoading(context.getString(R.string.cface_add_loading_msg));
        }
    }
}
