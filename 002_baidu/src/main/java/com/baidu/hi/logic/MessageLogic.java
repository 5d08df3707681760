package com.baidu.hi.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.EditText;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.message.MessageSenderManager;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.message2.FileMessageSender;
import com.baidu.hi.common.message2.ImageMessageSender;
import com.baidu.hi.common.message2.ShareImageMessageSender;
import com.baidu.hi.common.message2.ShareMessageSender;
import com.baidu.hi.common.message2.TextMessageSender;
import com.baidu.hi.common.message2.VCardMessageSender;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.MsgDataBaseUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.receipt.MsgLocationInfo;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.CommonUtils2;
import com.baidu.hi.utils.FileUtil2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ShareMultiDialogLogic;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The chat the user has open, as the rest of the app asks about it (its type: 1 single, 2 group,
 * 6 topic, 7 temporary, and its id), and the work on chat messages that the screens share:
 * turning stored messages into the records the chat list shows, storing messages, marking their
 * send state, sending and forwarding them. The chat screen sets the open chat when it opens one
 * and clears it when it leaves.
 */
public class MessageLogic {

    private static final String TAG = "MessageLogic";

    private static volatile MessageLogic instance;

    private volatile int chatType = 0;
    private volatile long chatId = 0;
    private volatile long chatImid = 0;

    /**
     * Whether only team messages (tmsg) are shown as notifications.
     */
    private volatile boolean tmsgOnly = false;

    private MessageLogic() {
    }

    public static MessageLogic getInstance() {
        if (instance == null) {
            synchronized (MessageLogic.class) {
                if (instance == null) {
                    instance = new MessageLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Marks the chat as open. chatImid is the other user in a single chat, else the chat id.
     */
    public void setCurrentChat(int chatType, long chatId, long chatImid) {
        LogUtil.d(TAG, "current chat: " + chatType + "/" + chatId);
        this.chatType = chatType;
        this.chatId = chatId;
        this.chatImid = chatImid;
    }

    /**
     * No chat open any more.
     */
    public void reset() {
        chatType = 0;
        chatId = 0;
        chatImid = 0;
    }

    public long getCurrentChatId() {
        return chatId;
    }

    public long getChatId() {
        return chatId;
    }

    public int getCurrentChatType() {
        return chatType;
    }

    public int getChatType() {
        return chatType;
    }

    public int getChattingType() {
        return chatType;
    }

    /**
     * The message type of the open chat's messages, which is its chat type.
     */
    public int getCurrentMsgType() {
        return chatType;
    }

    public long getChatImid() {
        return chatImid;
    }

    public long getChattingImid() {
        return chatImid;
    }

    /**
     * The other user of the open single chat; 0 when the open chat is not a single chat.
     */
    public long getChattingFriendId() {
        return chatType == 1 ? chatImid : 0;
    }

    /**
     * Who messages of the open chat go to.
     */
    public long getCurrentChatTarget() {
        return chatId;
    }

    /**
     * True when the chat with id and type is the open one.
     */
    public boolean isChatting(long id, int type) {
        return chatId != 0 && chatId == id && chatType == type;
    }

    public void setTmsgPolicy(boolean tmsgOnly) {
        this.tmsgOnly = tmsgOnly;
    }

    public boolean isTmsgOnly() {
        return tmsgOnly;
    }
}
