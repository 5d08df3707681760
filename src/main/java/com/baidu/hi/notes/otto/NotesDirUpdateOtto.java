package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.notes.bean.NotesDirEntity;

/**
 * Carries a folder that was created or changed.
 */
public class NotesDirUpdateOtto extends BaseEvent {
    private final NotesDirEntity entity;

    public NotesDirUpdateOtto(final NotesDirEntity entity) {
        this.entity = entity;
    }

    public NotesDirEntity getEntity() {
        return entity;
    }
}
