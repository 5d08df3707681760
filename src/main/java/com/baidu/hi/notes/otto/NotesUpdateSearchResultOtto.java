package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.notes.bean.NoteDetailsEntity;

/**
 * @Package com.baidu.hi.notes.otto.
 */

public class NotesUpdateSearchResultOtto extends BaseEvent {

    /**
     * Final, so the reference cannot be replaced after construction; null is accepted without a
     * check.
     */
    private final NoteDetailsEntity entity;

    /**
     * Creates an immutable event that wraps one NoteDetailsEntity.
     */
    public NotesUpdateSearchResultOtto(final NoteDetailsEntity entity) {
        super();
        this.entity = entity;
    }

    public NoteDetailsEntity getEntity() {
        return entity;
    }

}
