/*
 * Collects a single chat message into notes when clicked.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.notes.logic.NotesLogic;

import java.util.Arrays;

public class SaveToNotesClickListener implements ChatClickAction {
    private final Context context;
    private final ChatInformation chatInformation;

    public SaveToNotesClickListener(Context context, ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        // Arrays.asList wraps the one message as a fixed-size, one-item list for the list-taking
        // collect call.
        NotesLogic.getInstance().collectChatMessages(context, Arrays.asList(chatInformation));
    }
}
