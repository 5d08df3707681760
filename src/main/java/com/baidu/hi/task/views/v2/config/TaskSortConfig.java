/*
 * Describes task list ordering as a global ascending flag plus an ordered list of sort keys, each
 * carrying its own direction flag. Static helpers build a fresh list for start, remind or end time
 * ordering, and the last two append start time as the tie-breaker. describeSort joins the items
 * into text and ignores the global flag.
 */
package com.baidu.hi.task.views.v2.config;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class TaskSortConfig {

    private static final String SORT_BY_START_TIME = "start_time";

    private static final String SORT_BY_END_TIME = "end_time";

    private static final String SORT_BY_REMIND_TIME = "remind_time";

    private boolean ascending;

    private List<SortItem> sortItems;

    /**
     * Default is start time only, with ascending set true globally while the item itself is marked
     * descending.
     */
    public static TaskSortConfig createDefault() {
        TaskSortConfig config = new TaskSortConfig();
        config.sortItems = new ArrayList<>();
        config.sortItems.addAll(startTimeSortItems());
        config.ascending = true;
        return config;
    }

    public static List<SortItem> startTimeSortItems() {
        List<SortItem> sortItems = new ArrayList<>();
        sortItems.add(new SortItem(SORT_BY_START_TIME, false));
        return sortItems;
    }

    public static List<SortItem> remindTimeSortItems() {
        List<SortItem> sortItems = new ArrayList<>();
        sortItems.add(new SortItem(SORT_BY_REMIND_TIME, false));
        sortItems.add(new SortItem(SORT_BY_START_TIME, false));
        return sortItems;
    }

    public static List<SortItem> endTimeSortItems() {
        List<SortItem> sortItems = new ArrayList<>();
        sortItems.add(new SortItem(SORT_BY_END_TIME, false));
        sortItems.add(new SortItem(SORT_BY_START_TIME, false));
        return sortItems;
    }

    /**
     * Example: remindTimeSortItems gives "remind_time desc, start_time desc"; a null or empty list
     * gives an empty string.
     */
    public String describeSort() {
        StringBuilder sb = new StringBuilder();
        if (sortItems != null) {
            if (sortItems.size() > 0) {
                for (int i = 0; i < sortItems.size(); i++) {
                    sb.append(sortItems.get(i).describe());
                    if (i < sortItems.size() - 1) {
                        sb.append(", ");
                    }
                }
            }
        }

        return sb.toString();
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * Copies into the existing list rather than replacing it, so that list must already be
     * non-null, as the factory's null check on load ensures.
     */
    public void setSortItems(@NonNull List<SortItem> sortItems) {
        this.sortItems.clear();
        this.sortItems.addAll(sortItems);
    }

    public boolean isAscending() {
        return ascending;
    }

    public List<SortItem> getSortItems() {
        return sortItems;
    }
}
