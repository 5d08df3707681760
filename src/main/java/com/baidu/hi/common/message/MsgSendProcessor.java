/*
 * Runs one message send as a TCP request and turns its outcome into status callbacks. doExecute
 * records the command's seq and hands the MsgSendRequest off to be queued. Results come back
 * through onSuccess and onFailure because the constructor registers this object as the request's
 * retry callback. Both update the command's ChatInformation, store it on the message holder and
 * report status 1 or 0 to the ProcessorCallback; onFailure also passes codes 419 and 401 on to
 * other logic. onResponse handles the reply to a verify command and reports status 1, 4 or 0 to
 * the listener.
 */
package com.baidu.hi.common.message;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.MsgRequestCommand;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.bean.command.VerifyCommand;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.msgprocessor.ProcessResult;
import com.baidu.hi.common.msgprocessor.ProcessorCallback;
import com.baidu.hi.common.request.TcpRequest;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.net.RetryControl;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StringUtil;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 发送消息
 */
public class MsgSendProcessor extends TcpRequest implements ResponseHandler, RetryControl.SendCallback {

    private static final String TAG = "MsgSendProcessor";

    /**
     * Set from the command by prepareAndSend and returned by getResultCode; it is 0 before the
     * first send.
     */
    private int seq;

    private final MsgSendRequest request;

    /**
     * May be null; every callback checks it before use.
     */
    private final ProcessorCallback listener;

    @Override
    protected Object doExecute() {
        return prepareAndSend();
    }

    /**
     * Registering itself as the request's retry callback is what routes command results to
     * onSuccess and onFailure.
     */
    public MsgSendProcessor(MsgSendRequest request, ProcessorCallback listener) {
        this.request = request;
        this.request.setRetryCallback(this);
        this.listener = listener;
        // Uses MsgSendFileTask, so the request gets a max retry count of 1 and a timeout of
        // Long.MAX_VALUE.
        setTimeoutConfig(new MsgSendFileTask());
    }

    @Override
    public String getKey() {
        // The same key is returned by every instance.
        return "MsgSendProcessor";
    }

    protected ProcessResult prepareAndSend() {
        // The seq is taken before send so that getResultCode can report it once the command is
        // queued.
        seq = request.getCommand().seq;
        request.send();
        // Always null; the outcome arrives later through onSuccess or onFailure.
        return null;
    }

    @Override
    public void onSuccess(ProtocolCommand command, int resultCode, long msgKeyOne, long msgkey2, int type) {
        // Commands of any other type are ignored, with no stats report and no listener call.
        if (!(command instanceof MsgRequestCommand)) {
            LogUtil.i(TAG, "command is invalid. " + command);
            return;
        }

        // 发送成功率： 发送成功
        StatEventReportUtil.reportMsgSendSuccess();
        LogUtil.d(TAG, "message send complete. " + msgkey2 + "|" + msgKeyOne + "|" + type);

        MsgRequestCommand msgRequestCommand = (MsgRequestCommand) command;
        ChatInformation chatInformation = msgRequestCommand.getChatInformation();
        chatInformation.setSentStatus(1);

        // Keys are overwritten only when positive. Example: msgkey2 = 0 and msgKeyOne = 55 leave
        // the earlier msgKey2 and set msgKeyOne to 55.
        if (msgkey2 > 0) {
            chatInformation.setMsgKey2(msgkey2);
        }

        if (msgKeyOne > 0) {
            chatInformation.setMsgKeyOne(msgKeyOne);
        }

        // The receipt type is overwritten unconditionally, even with 0.
        chatInformation.receiptType = type;

        BaseMessage messageHolder = request.getMessageHolder();
        messageHolder.setChatInformation(chatInformation);

        if (listener != null) {
            listener.onStatusChanged(messageHolder, 1);
        }
    }

    @Override
    public void onFailure(ProtocolCommand command, int resultCode, String zhMessage, String enMessage) {
        if (!(command instanceof MsgRequestCommand)) {
            LogUtil.i(TAG, "command is invalid. " + command + "|" + resultCode);
            return;
        }

        // 发送成功率： 发送失败
        StatEventReportUtil.reportMsgSendFail();
        LogUtil.d(TAG, "message send failure. " + resultCode);

        MsgRequestCommand msgRequestCommand = (MsgRequestCommand) command;
        ChatInformation chatInformation = msgRequestCommand.getChatInformation();
        //消息发送状态设定，如果为失败状态下。需要将消息的发送状态进行更新
        chatInformation.setSentStatus(0);
        BaseMessage baseMessage = request.getMessageHolder();
        baseMessage.setChatInformation(chatInformation);

        if (listener != null) {
            listener.onStatusChanged(baseMessage, 0);
        }

        // 错误码419：非群聊、话题消息交由MessageLogic处理
        if (resultCode == 419) {
            int msgType = chatInformation.getMsgType();
            if (msgType != 2 && msgType != 6) {
                long uid = chatInformation.getOppositeUid();
                MessageLogic.getInstance().onSendRejected(uid, msgType, 18, 0L);
            }
        }

        // Applies only to type-6 messages when both texts are non-blank; a system message is
        // posted for the opposite owner.
        if (resultCode == 401 && StringUtil.hasNonBlankText(zhMessage)
                && StringUtil.hasNonBlankText(enMessage) && chatInformation.getMsgType() == 6) {
            // Shifting left by 20 multiplies by 1,048,576; for example, a server time of 3 gives
            // 3,145,728.
            long currentTime = ServerTimeLogic.getInstance().getServerTime() << 20;//左移20位
            Locale locale = HiApplication.getAppLocale();
            String content = "";
            // Locale.equals needs an exact match, so only zh and zh_CN pick zhMessage; zh_TW, for
            // example, gets enMessage.
            if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale)) {
                content = zhMessage;
            } else {
                content = enMessage;
            }
            long oppositeID = chatInformation.getOppositeOwner();
            TopicLogic.getInstance().handleSystemMessage(oppositeID, 0L, "", 29,
                    currentTime, null, null, content);
        }
    }

    @Override
    public int getResultCode() {
        // Returns the seq captured by prepareAndSend, not a protocol result code.
        return seq;
    }

    /**
     * 处理安全验证的响应
     *
     * @param verifyResponse verifyResponse
     * @param verifyCommand  verifyCommand
     */
    @Override
    public void onResponse(@NonNull final VerifyResponse verifyResponse, final VerifyCommand verifyCommand) {

        // Nulls are still checked at run time; a missing response or command reports status 0 with
        // null arguments.
        if (verifyResponse == null) {
            LogUtil.e(TAG, "VerifyResponse is null.");
            if (listener != null) {
                listener.onSendResponse(null, null, 0);
            }
            return;
        }

        LogUtil.d(TAG, "VerifyResponse: " + verifyResponse.toString());
        if (verifyCommand == null) {
            LogUtil.e(TAG, "VerifyCommand is null.");
            if (listener != null) {
                listener.onSendResponse(null, null, 0);
            }
            return;
        }

        LogUtil.d(TAG, "VerifyCommand: " + verifyCommand.toString());
        // Only the tmp-session verify type is handled; any other verify type makes no listener
        // call.
        if (verifyCommand.verifyType == VerifyCodeType.VerifyCodeTmpSession) { //验证tmp信息
            // A verify code means the message can be sent again, so the holder and response go
            // back with status 1.
            if (!TextUtils.isEmpty(verifyResponse.verifyCode)) { //有code-可以继续发送消息
                LogUtil.d(TAG, "start send tmsg_request to server...");
                BaseMessage messageHolder = request.getMessageHolder();
                if (listener != null) {
                    listener.onSendResponse(messageHolder, verifyResponse, 1);
                }
            } else { //没有验证码
                // With no code but a URL, the message is queued in the shared verify pending
                // queue, the URL is opened and status 4 is reported.
                if (!StringUtil.isNull(verifyResponse.verifyUrl)) {
                    LogUtil.d(TAG, "start download vr...");
                    ChatInformation chatInformation = request.getMessageHolder().getChatInformation();
                    if (chatInformation == null) {
                        LogUtil.e(TAG, "ChatInformation is null.");
                        if (listener != null) {
                            listener.onSendResponse(null, null, 0);
                        }
                        return;
                    }
                    LinkedBlockingQueue<ChatInformation> msgQueue = MessageLogic.getInstance().getVerifyPendingQueue();
                    try {
                        msgQueue.put(chatInformation);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    LoginLogic.getInstance().openVerifyUrl(verifyResponse.verifyUrl, false);
                    if (listener != null) {
                        listener.onSendResponse(null, verifyResponse, 4);
                    }
                } else {
                    LogUtil.w(TAG, "v_url missing!");
                    if (listener != null) {
                        listener.onSendResponse(null, null, 0);
                    }
                }
            }
        }
    }
}
