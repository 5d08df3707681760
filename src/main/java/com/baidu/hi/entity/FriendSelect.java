/*
 * Wraps one Friend, fixed at construction, with three flags a select tree can change. The flags
 * are plain fields with no checks between them, so a caller can set selected on an entry that is
 * not selectable.
 */
package com.baidu.hi.entity;

/**
 * A user in a select tree, with whether it can be and is selected.
 */
public class FriendSelect {

    private final Friend friends;

    /**
     * Starts true, so a new entry can be picked until a caller turns this off; selected and fixed
     * start false.
     */
    private boolean selectable = true;

    private boolean selected;

    private boolean fixed;

    public FriendSelect(Friend friends) {
        this.friends = friends;
    }

    public Friend getFriends() {
        return friends;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
}
