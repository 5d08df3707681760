package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.notes.bean.NoteDetailsEntity;

/**
 * Carries a note that was saved or changed.
 */
public class NotesUpdateOtto extends BaseEvent {
    private final NoteDetailsEntity entity;

    public NotesUpdateOtto(final NoteDetailsEntity entity) {
        this.entity = entity;
    }

    public NoteDetailsEntity getEntity() {
        return entity;
    }
}
