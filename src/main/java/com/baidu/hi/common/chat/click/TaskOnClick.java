/*
 * Opens the task detail screen for a chat message that carries an OATask; a message without one
 * does nothing.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.views.v2.TaskDetailActivity;

/**
 * 聊天中任务点击事件；
 * <P>
 *     用于打开任务详情；
 * </P>
 */

class TaskOnClick extends BaseChatClickListener {

    TaskOnClick(final Context context, final BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(View view) {
        OATask task = chatInformation.getOaTask();
        if (task != null) {
            // The intent comes from TaskDetailActivity.buildIntent and is started from the item's
            // context.
            Intent intent = TaskDetailActivity.buildIntent(context, task);
            context.startActivity(intent);
        }
    }
}
