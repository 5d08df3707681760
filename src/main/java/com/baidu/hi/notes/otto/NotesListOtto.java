/*
 * Immutable event carrying one batch of notes for a session, together with the begin id, whether
 * more notes remain, whether the data is local and whether loading succeeded. All values are fixed
 * in the constructor and only read through getters.
 */
package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.notes.bean.NoteDetailsEntity;

import java.util.List;

public class NotesListOtto extends BaseEvent {
    /**
     * Holds the caller's list reference, so later changes the caller makes to that list show
     * through getOld.
     */
    private final List<NoteDetailsEntity> notes;
    private final long sessionId;
    private final long beginId;
    private final boolean hasMore;
    private final boolean localData;
    private final boolean succeeded;

    public NotesListOtto(final List<NoteDetailsEntity> notes, final long sessionId,
            final long beginId, final boolean hasMore, final boolean localData,
                         final boolean succeeded) {
        this.notes = notes;
        this.sessionId = sessionId;
        this.beginId = beginId;
        this.hasMore = hasMore;
        this.localData = localData;
        this.succeeded = succeeded;
    }

    public List<NoteDetailsEntity> getOld(){
        return notes;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getBeginId() {
        return beginId;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public boolean isLocalData() {
        return localData;
    }

    public boolean isSucceeded() {
        return succeeded;
    }
}
