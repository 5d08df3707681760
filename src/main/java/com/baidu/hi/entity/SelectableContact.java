package com.baidu.hi.entity;

import android.view.View;

/**
 * A contact that a share or select list can pick: its id, its type (1 friend, 2 group, 6 topic,
 * 7 public account, ...), its title or head, and whether it is selected.
 */
public class SelectableContact {

    private final long id;

    private final int type;

    private final String title;

    private boolean selected;

    private View view;

    public SelectableContact(long id, int type, String title) {
        this.id = id;
        this.type = type;
        this.title = title;
    }

    public Long getId() {
        return id;
    }

    public long getContactId() {
        return id;
    }

    public long getImid() {
        return id;
    }

    public long getImId() {
        return id;
    }

    public long getOppositeUid() {
        return id;
    }

    public long getFriendId() {
        return id;
    }

    public Long getGid() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getHeadIcon() {
        return title;
    }

    public String getHeadMd5() {
        return title;
    }

    /**
     * Type and id: one key a contact.
     */
    public String getKey() {
        return type + "_" + id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
