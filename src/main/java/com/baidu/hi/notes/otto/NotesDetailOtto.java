package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;

/**
 * Carries the JSON text of a note's details.
 */
public class NotesDetailOtto extends BaseEvent {
    private final String entity;

    public NotesDetailOtto(final String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
