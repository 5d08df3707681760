/*
 * Keeps one process-wide task sort configuration, loaded lazily from a per-user JSON preference
 * the first time the instance is requested. If loading throws or yields no sort items, a default
 * config is built and written back at once. Each change made through this class is saved before
 * the method returns, so the stored JSON follows the in-memory config.
 */
package com.baidu.hi.task.views.v2.config;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.List;

public class TaskConfigFactory {

    private static final String KEY_TASK_CONFIG = "task_config_json";

    /**
     * Volatile so the double-checked null test in getInstance sees a fully built instance.
     */
    private static volatile TaskConfigFactory instance = null;

    private TaskSortConfig config;

    public static TaskConfigFactory getInstance() {
        if (instance == null) {
            synchronized (CorpLogic.class) {
                if (instance == null) {
                    instance = new TaskConfigFactory();
                }
            }
        }
        return instance;
    }

    private TaskConfigFactory() {
        try {
            config = PreferenceUtil.getUserJson(KEY_TASK_CONFIG, TaskSortConfig.class);
        } catch (Exception e) {
            LogUtil.e("TaskConfigFactory", "TaskConfigFactory", e);
        }

        // A thrown load leaves config null, so both a failed load and an absent item list fall
        // back here.
        if (config == null || config.getSortItems() == null) {
            config = TaskSortConfig.createDefault();

            saveConfig();
        }
    }

    /**
     * Flips only the config-level direction; the direction flags on the sort items are left
     * untouched.
     */
    public void toggleSortOrder() {
        boolean ascending = !config.isAscending();
        config.setAscending(ascending);
        saveConfig();

        // report the new sort order: 6 for ascending, 7 for descending
        OATaskLogic.reportTodoEvent(ascending ? 6 : 7, -1);
    }

    public void setSortItems(List<SortItem> sortItems) {
        config.setSortItems(sortItems);
        saveConfig();
    }

    public String getSortString() {
        return config.describeSort();
    }

    public boolean isAscending() {
        return config.isAscending();
    }

    /**
     * Whether the to-do entrance is switched on for the current user.
     */
    public boolean isEnabled() {
        return PreferenceUtil.isTodoEntranceEnabled();
    }

    private void saveConfig() {
        PreferenceUtil.saveUserJson(KEY_TASK_CONFIG, config);
    }
}
