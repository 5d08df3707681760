package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;

/**
 * Posted when a note folder has been deleted; carries the folder id.
 */
public class DeleteNoteDirOtto extends BaseEvent {
    private final long noteDirId;

    public DeleteNoteDirOtto(final long noteDirId) {
        this.noteDirId = noteDirId;
    }

    public long getNoteDirId() {
        return noteDirId;
    }
}
