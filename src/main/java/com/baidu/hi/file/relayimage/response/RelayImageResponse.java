package com.baidu.hi.file.relayimage.response;

import com.baidu.hi.entity.ChatInformation;

/**
 * Result of a relayed image upload: the chat message as the server answered it.
 */
public class RelayImageResponse {

    private final ChatInformation chatInformation;

    public RelayImageResponse(ChatInformation chatInformation) {
        this.chatInformation = chatInformation;
    }

    public ChatInformation getChatInformation() {
        return chatInformation;
    }
}
