package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * The result code of fetching a company's details.
 */
public class GetCorpDetailEvent extends BaseEvent {
    public final int code;

    public GetCorpDetailEvent(int code) {
        this.code = code;
    }

}
