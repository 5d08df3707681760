/*
 * Builds the protocol command for one outgoing message and queues it through the network retry
 * control. There are three constructors. The first picks a command by chat type. The second builds
 * a VerifyCommand for the current user. The third builds a TmsgRequestCommand that carries a
 * verify response. send registers the message key in MessageKeyCache and enqueues the fixed
 * command with the retry callback, which must be set first through setRetryCallback;
 * MsgSendProcessor does this in its constructor.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.MsgRequestCommand2;
import com.baidu.hi.bean.command.TmsgRequestCommand;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.bean.command.VerifyCommand;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.request.TcpCommand;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.message.MessageKeyCache;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.net.RetryControl;
import com.baidu.hi.utils.LogUtil;

/**
 * Tmsg|Tcmsg
 */
public class MsgSendRequest extends TcpCommand {

    private static final String TAG = "MsgSendRequest";

    private final long senderId;

    /**
     * Not set by the verify-response constructor, so it stays 0 there, as chatType does.
     */
    private long chatId;

    private int chatType;

    private final BaseMessage messageHolder;

    /**
     * Fixed at construction; send enqueues this same object every time.
     */
    private final ProtocolCommand command2;

    /**
     * Read only by createCommand for chat types other than 2, 6 and 7; the other two constructors
     * set it to true.
     */
    private final boolean useTmsg;

    /**
     * Null until setRetryCallback is called; send passes whatever value is set at that moment.
     */
    private RetryControl.SendCallback retryCallback;

    /**
     * 按聊天类型创建消息请求
     *
     * @param senderId  senderId
     * @param chatId    chatId
     * @param chatType  chatType
     * @param holder    holder
     * @param useTmsg   useTmsg
     */
    public MsgSendRequest(long senderId, long chatId, int chatType, BaseMessage holder, boolean useTmsg) {
        this.senderId = senderId;
        this.chatId = chatId;
        this.chatType = chatType;
        this.messageHolder = holder;
        this.useTmsg = useTmsg;
        // createCommand reads senderId, chatType, messageHolder and useTmsg, so those must be
        // assigned before this call.
        this.command2 = createCommand();
        setCommand(command2);
    }

    /**
     * 安全验证请求（security::verify）
     *
     * @param senderId senderId
     * @param chatId   chatId
     * @param chatType chatType
     * @param holder   holder
     */
    public MsgSendRequest(long senderId, long chatId, int chatType, BaseMessage holder) {
        this.senderId = senderId;
        this.chatId = chatId;
        this.chatType = chatType;
        this.messageHolder = holder;
        this.useTmsg = true;
        // The verify command gets chatId as both of its last two arguments.
        this.command2 = createVerifyCommand();
        setCommand(command2);
    }

    /**
     * 带安全验证码的tmsg_request
     *
     * @param senderId senderId
     * @param holder   holder
     * @param response response
     */
    public MsgSendRequest(long senderId, BaseMessage holder, VerifyResponse response) {
        this.senderId = senderId;
        this.messageHolder = holder;
        this.useTmsg = true;
        LogUtil.d(TAG, "make tmsg_request command with verify code.");
        // The holder's ChatInformation is used directly; chatId and chatType are not set by this
        // path.
        ChatInformation chatInformation = holder.getChatInformation();
        this.command2 = new TmsgRequestCommand(String.valueOf(senderId), chatInformation, response);
        setCommand(command2);
    }

    /**
     * 重发消息回调
     *
     * @param retryCallback retryCallback
     */
    public void setRetryCallback(RetryControl.SendCallback retryCallback) {
        this.retryCallback = retryCallback;
    }

    private ProtocolCommand createCommand() {
        ProtocolCommand command;
        ChatInformation chatInformation = messageHolder.getChatInformation();
        // Example: chatType 1 with useTmsg true builds a TmsgRequestCommand, while false builds a
        // MsgRequestCommand2. Types 2, 6 and 7 always build a MsgRequestCommand2, and type 7 also
        // calls markXpType.
        switch (chatType) {
            case 2:
                command = new MsgRequestCommand2(String.valueOf(senderId), chatInformation);
                break;
            case 6:
                command = new MsgRequestCommand2(String.valueOf(senderId), chatInformation);
                break;
            case 7:
                command = new MsgRequestCommand2(String.valueOf(senderId), chatInformation);
                command.markXpType();
                break;
            default: {
                if (useTmsg) {
                    LogUtil.d(TAG, "make tmsg_request command.");
                    command = new TmsgRequestCommand(String.valueOf(senderId), chatInformation);
                } else {
                    command = new MsgRequestCommand2(String.valueOf(senderId), chatInformation);
                }
            }
        }
        return command;
    }

    private ProtocolCommand createVerifyCommand() {
        LogUtil.d(TAG, "make security::verify command.");
        // The command is built from the current user's imid and account.
        UserAccount userAccount = AccountUtil.getInstance().getNowUser();
        return new VerifyCommand(VerifyCodeType.VerifyCodeTmpSession, userAccount.imid, userAccount.account, chatId,
                chatId);
    }

    @Override
    public int send() {
        ChatInformation chatInformation = messageHolder.getChatInformation();
        // 添加消息id， Response到来的消息与外部记录的id进行匹配使用。
        MessageKeyCache.getInstance().add(chatInformation.getKeyString());
        // The key is already cached when the command is first queued, so a response cannot arrive
        // before it is registered.
        NetManager.getInstance().getRetryControl().enqueue(command2, retryCallback);
        // Always returns 0, whatever the enqueue does.
        return 0;
    }

    /**
     * MsgSendProcessor reads the holder here in its success, failure and verify callbacks.
     */
    public BaseMessage getMessageHolder() {
        return messageHolder;
    }
}
