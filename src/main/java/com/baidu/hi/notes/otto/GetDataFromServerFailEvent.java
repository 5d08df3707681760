package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;

/**
 * Posted when fetching a note or merged message from the server failed; carries its id.
 */
public class GetDataFromServerFailEvent extends BaseEvent {
    private long dataId;

    public long getDataId() {
        return dataId;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }
}
