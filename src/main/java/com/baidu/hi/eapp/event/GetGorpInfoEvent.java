package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * The name of the user's company, once known.
 */
public class GetGorpInfoEvent extends BaseEvent {
    private final String corpName;

    public GetGorpInfoEvent(String corpName) {
        this.corpName = corpName;
    }

    public String getCorpName() {
        return corpName;
    }
}
