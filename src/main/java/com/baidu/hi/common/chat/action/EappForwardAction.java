/*
 * Forwards one chat message to an Eapp through EappLogic's batch sharing call.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;

import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.ChatInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Eapp转发
 */
public class EappForwardAction implements ChatClickAction {

    private final Context context;
    /**
     * The Eapp that receives the message, fixed when ClickDispatcher builds the action for an id
     * above 50.
     */
    private final EappEntity eappEntity;
    private final ChatInformation chatInformation;

    public EappForwardAction(Context context, ChatInformation chatInformation, EappEntity eappEntity) {
        this.context = context;
        this.chatInformation = chatInformation;
        this.eappEntity = eappEntity;
    }

    @Override
    public void onClick() {
        // shareFilesToEapp takes a list, so the single message is wrapped in a new one-element
        // list on each click.
        List<ChatInformation> chatInformationList = new ArrayList<>();
        chatInformationList.add(chatInformation);
        EappLogic.getInstance().shareFilesToEapp(context, chatInformationList, eappEntity);
    }

}
