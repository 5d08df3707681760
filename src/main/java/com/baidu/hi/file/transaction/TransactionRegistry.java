/*
 * Process-wide table of file transactions keyed by integer task id. It is held in a static
 * ConcurrentHashMap so threads can add, look up and remove entries without extra locking.
 */
package com.baidu.hi.file.transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FileTransaction集合
 */
class TransactionRegistry {

    private static final Map<Integer, AbstractFileTransaction> tasks = new ConcurrentHashMap<>();

    /** 查询 **/
    static AbstractFileTransaction get(int taskId) {
        return tasks.get(taskId);
    }

    /** 添加 **/
    static void put(int taskId, AbstractFileTransaction transaction) {
        tasks.put(taskId, transaction);
    }

    /** 移除 **/
    static void remove(int taskId) {
        tasks.remove(taskId);
    }

    /** 获取全部 **/
    static List<AbstractFileTransaction> getAll() {
        List<AbstractFileTransaction> all = new ArrayList<>();
        // Each key is looked up again, and a task removed in between returns null and is skipped.
        // The result is a fresh list that later map changes do not alter.
        for (int key : tasks.keySet()) {
            AbstractFileTransaction task = tasks.get(key);
            if (task != null) {
                all.add(task);
            }
        }
        return all;
    }

}
