package com.baidu.hi.entity;

/**
 * One group found by a group search.
 */
public class GroupSearchItem {

    private final Group group;

    public GroupSearchItem(Group group) {
        this.group = group;
    }

    public Group getGroup() {
        return group;
    }
}
