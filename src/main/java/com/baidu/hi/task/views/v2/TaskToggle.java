/*
 * Keeps one private placeholder OATask that can be put into or taken out of a task list, with
 * enable recording whether the last effective call inserted or removed it. Both methods find it
 * through the list's contains and indexOf and return its index, or -1 when the call changes
 * nothing.
 */
package com.baidu.hi.task.views.v2;

import android.support.annotation.NonNull;

import com.baidu.hi.task.models.OATask;

import java.util.List;

/**
 * task的状态包装器
 */
class TaskToggle {

    private OATask task = new OATask(); //没有实际的含义，只用来区分唯一性
    private boolean enable;

    public int removeTask(@NonNull List<OATask> list) { //移除占位task
        // The index is read before removal, so the return value is the slot the placeholder
        // occupied.
        int index = list.indexOf(task);
        if (list.contains(task)) {
            list.remove(task);
            enable = false;
        } else {
            index = -1;
        }
        return index;
    }

    public int addTask(List<OATask> list) { //插入占位task
        int index = -1;
        if (!list.contains(task)) {
            list.add(task);
            enable = true;
            // The placeholder is appended at the end, so its index is the list's new last
            // position.
            index = list.indexOf(task);
        }
        return index;
    }
}
