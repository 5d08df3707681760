/*
 * Bus event carrying a folder-list response, fixed once at construction.
 */
package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.notes.bean.NotesDirListEntity;

/**
 * Carries the folder list fetched from the server.
 */
public class NotesDirListOtto extends BaseEvent {
    private final NotesDirListEntity dirListEntity;

    public NotesDirListOtto(final NotesDirListEntity dirListEntity) {
        // Stores the reference as given, null included; nothing checks the response code here.
        this.dirListEntity = dirListEntity;
    }

    public NotesDirListEntity getDirListEntity() {
        return dirListEntity;
    }
}
