/*
 * Builds the stored message and chat record for a voice message from an AudioObject given through
 * setAudio, picking builders by chat type.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.MessageLogic;

/**
 * 前端组装语音消息.
 */
public class AudioMessage extends BaseMessage {

    private AudioObject audio;

    public void setAudio(final AudioObject audio) {
        this.audio = audio;
    }

    //创建语音消息实体
    @Override
    public MessageChat createEntity() {
        // setAudio must have been called first; the audio object itself is reset to unplayed with
        // progress 0, so every holder of that same object sees the change.
        final int chatType = getChatType();
        final long senderId = getSenderId();
        final long receiverId = getReceiverId();
        //设置成未播放
        audio.isRead = false;
        //进度设置成0
        audio.progress = 0;
        MessageChat msg;
        // Types 2 and 6 use the typed builder with a trailing 8; type 7 uses the plain builder and
        // then sets message type 7; any other chat type is built as type 1.
        switch (chatType) {
            case 2:
                msg = MessageChat.createAudioMessageWithType(senderId, receiverId,
                        audio, 5, 2, 0, 8);
                break;
            case 6:
                msg = MessageChat.createAudioMessageWithType(senderId, receiverId,
                        audio, 5, 6, 0, 8);
                break;
            case 7:
                msg = MessageChat.createAudioMessage(senderId, receiverId,
                        audio, 5, 7, 0);
                msg.setMsgType(7);
                break;
            default:
                msg = MessageChat.createAudioMessage(senderId, receiverId,
                        audio, 5, 1, 0);
                break;
        }
        return msg;
    }

    //创建聊天记录
    @Override
    public ChatInformation createChatInformation(MessageChat messageChat, long time) {
        final long senderId = getSenderId();

        final int chatType = getChatType();
        ChatInformation chatInformation;
        // Type 2 gives a group record, 6 a multi-chat record and any other type a plain one; the
        // audio object is then attached to whichever record was made.
        switch (chatType) {
            case 2:
                chatInformation = MessageLogic.createGroupChatInformation(senderId, time, messageChat);
                break;
            case 6:
                chatInformation = MessageLogic.createMultiChatInformation(senderId, time, messageChat);
                break;
            default:
                chatInformation = MessageLogic.createChatInformation(senderId, time, messageChat);
                break;
        }
        chatInformation.setAudioObject(audio);
        return chatInformation;
    }
}
