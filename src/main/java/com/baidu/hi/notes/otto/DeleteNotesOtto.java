package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;

/**
 * Posted when a note has been deleted; carries its local database id.
 */
public class DeleteNotesOtto extends BaseEvent {
    private final int id;

    public DeleteNotesOtto(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
