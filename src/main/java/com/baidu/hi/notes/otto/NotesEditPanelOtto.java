package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;

/**
 * Tells the editor whether to show its edit panel.
 */
public class NotesEditPanelOtto extends BaseEvent {
    private final boolean show;

    public NotesEditPanelOtto(final boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }
}
