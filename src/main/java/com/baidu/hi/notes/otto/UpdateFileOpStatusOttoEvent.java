/*
 * Event carrying one NoteFileProxy.FileTransferInfo, set after construction through
 * setFileOpStatus.
 */
package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.notes.logic.NoteFileProxy;

/**
 * Carries the transfer state of a note file.
 */
public class UpdateFileOpStatusOttoEvent extends BaseEvent {
    /**
     * Null until setFileOpStatus is called.
     */
    private NoteFileProxy.FileTransferInfo fileOpStatus;

    public NoteFileProxy.FileTransferInfo getFileOpStatus() {
        return fileOpStatus;
    }

    public void setFileOpStatus(NoteFileProxy.FileTransferInfo fileOpStatus) {
        this.fileOpStatus = fileOpStatus;
    }
}
