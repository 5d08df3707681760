/*
 * Creates a to-do task for a message. startTransfer passes the fixed task to OATaskLogic along
 * with the listener given to attachListener. That listener must be a TaskListener or the cast
 * throws, and it stays null until attachListener runs.
 */
package com.baidu.hi.common.msgprocessor;

import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.task.TaskListener;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;

/**
 * 待办创建目标
 */
public class CreateTodoTarget extends MessageTarget {
    private TaskListener taskListener;
    private final OATask task;

    /**
     * @param context 消息上下文
     */
    public CreateTodoTarget(BaseMessage context, OATask task) {
        super(context);
        this.task = task;
    }

    @Override
    public void attachListener(Object listener) {
        taskListener = (TaskListener) listener;
    }

    @Override
    public void startTransfer() {
        OATaskLogic.getInstance().createTask(task, taskListener);
    }
}
