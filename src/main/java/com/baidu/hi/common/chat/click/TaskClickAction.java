/*
 * Opens the task detail screen for the task attached to the tapped message, built by
 * TaskDetailActivity.buildIntent; messages without a task are ignored.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.views.v2.TaskDetailActivity;

/**
 * 任务点击动作监听
 */
class TaskClickAction extends BaseChatClickListener {

    TaskClickAction(final Context context, final BaseChatItem item) {
        super(context, item);
    }

    @Override
    public void onClick(final View view) {
        OATask oaTask = chatInformation.getOaTask();
        if (oaTask != null) {
            Intent intent = TaskDetailActivity.buildIntent(context, oaTask);
            context.startActivity(intent);
        }
    }

}
