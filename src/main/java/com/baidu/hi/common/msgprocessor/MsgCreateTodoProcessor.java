/*
 * Creates a to-do item for a message through its target and reports the outcome to the
 * ProcessorCallback. The constructor registers this object as the target's TaskListener, and
 * onExecute starts creation and returns null. Later, onTaskLoaded or onFailure updates the
 * message's chat information.
 */
package com.baidu.hi.common.msgprocessor;

import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.task.TaskListener;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.LogUtil;

/**
 * 待办创建业务代理
 */
public class MsgCreateTodoProcessor extends BaseTransferProcessor implements TaskListener {
    private final MessageTarget transferTarget;
    private final ProcessorCallback callback;

    /**
     * @param callback 消息发送回调函数
     * @param target   消息目标
     */
    public MsgCreateTodoProcessor(MessageTarget target,
                                  ProcessorCallback callback) {
        transferTarget = target;
        transferTarget.attachListener(this);
        this.callback = callback;

        //0. init the request
        setRetryPolicy(new DefaultTransferRequest());
    }

    @Override
    protected Object onExecute() {
        return prepareTask();
    }

    @Override
    public String getTag() {
        return "MsgCreateTodoProcessor";
    }

    protected ProcessResult prepareTask() {
        //1. start transfer by default target
        transferTarget.startTransfer();

        //2. result will return in awaiting objects.
        return null;
    }

    @Override
    public void onTaskLoaded(OATask response) {
        LogUtil.d("MsgCreateTodoProcessor", "MsgSender::onSuccess: " + response.toString());
        final BaseMessage baseMessage = transferTarget.getContext();
        final ChatInformation chatInformation = baseMessage.getChatInformation();
        // On success the body becomes the full XML of the returned task, and the task is also
        // stored on the chat information. The callback then gets state 1, while sent status is
        // left unchanged.
        chatInformation.setMsgBody(response.toXmlFull());
        chatInformation.setOaTask(response);
        if (callback != null) {
            callback.onTodoResult(baseMessage, 1);
        }
    }

    @Override
    public void onFailure(String error) {
        LogUtil.e("MsgCreateTodoProcessor", "MsgSender::onFailure: " + error);
        final BaseMessage baseMessage = transferTarget.getContext();
        // On failure sent status becomes 6, and the callback receives the same 6.
        baseMessage.getChatInformation().setSentStatus(6);
        if (callback != null) {
            callback.onTodoResult(baseMessage, 6);
        }
    }
}
