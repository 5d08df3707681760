package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;

/**
 * Asks the note editor to close; the cause tells why (1 saved, 2 deleted).
 */
public class QuitNoteViewerOttoEvent extends BaseEvent {
    private int quitCause;

    public int getQuitCause() {
        return quitCause;
    }

    public void setQuitCause(int quitCause) {
        this.quitCause = quitCause;
    }
}
