/*
 * Contract for submitting a task's id, text, both contact lists, times and chat type.
 * TaskViewPresenter implements it through modifyTask.
 */
package com.baidu.hi.task.presenter;

import com.baidu.hi.entity.ContactsSelectSort;

import java.util.List;

public interface TaskCreator {

    /**
     * task_create.
     */
    void createTask(long taskId, String title, String description,
                    List<ContactsSelectSort> contacts, List<ContactsSelectSort> extraContacts, long endTime, long remindTime,
                    int chatType);
}
