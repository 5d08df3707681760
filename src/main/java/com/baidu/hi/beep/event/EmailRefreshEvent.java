package com.baidu.hi.beep.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted after a re-authentication that a mail screen asked for, with that screen's request code.
 */
public class EmailRefreshEvent extends BaseEvent {

    private final int requestCode;

    public EmailRefreshEvent(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
