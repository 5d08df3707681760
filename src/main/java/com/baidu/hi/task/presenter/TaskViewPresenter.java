/*
 * Builds an OATask from the given fields and submits it with OATaskLogic.modifyTask, passing
 * itself as the listener for the result. onUpdateResult forwards each outcome unchanged to the
 * view.
 */
package com.baidu.hi.task.presenter;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.task.BasePresenter;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;

import java.util.ArrayList;
import java.util.List;

public class TaskViewPresenter extends BasePresenter<com.baidu.hi.task.views.TaskUpdateView> implements TaskUpdateListener, TaskCreator {

    private final com.baidu.hi.task.views.TaskUpdateView view;

    public TaskViewPresenter(com.baidu.hi.task.views.TaskUpdateView view1) {
        super(view1);
        view = view1;
    }


    @Override
    public void createTask(long taskId, String title, String description, List<ContactsSelectSort> contacts, List<ContactsSelectSort> extraContacts, long endTime, long remindTime, int chatType) {
        // Recipients start empty, and the contacts and extra contacts go to modifyTask separately.
        // The chat type is passed as an argument, not stored on the task.
        OATask task = new OATask();
        task.recipients = new ArrayList<>();
        task.title = title;
        task.description = description;
        task.creatorAccount = AccountUtil.getInstance().getNowUser().account;
        task.src = 1;
        task.endTime = endTime;
        task.remindTime = remindTime;
        task.taskId = taskId;
        task.target = 1;

        OATaskLogic.getInstance().modifyTask(task, contacts, extraContacts, chatType, this);
    }

    @Override
    public void onUpdateResult(String subject, boolean result, String desc) {
        // The result goes to the view given to the constructor, which is kept in this class's own
        // field.
        view.onUpdateResult(subject, result, desc);
    }
}
