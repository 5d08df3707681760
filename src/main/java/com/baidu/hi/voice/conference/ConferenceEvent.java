/*
 * Plain event record whose public mutable fields are read and written directly, bundling a
 * conference, its call constants, call or query parameters, sid, type, ids and a description.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.request.CallParams;
import com.baidu.hi.voice.request.ConferenceQuery;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;

/**
 * voice conference event define
 */

public class ConferenceEvent {

    public String sid;
    public ConferenceInfo conference;
    public ConferenceCall constants;
    public CallParams callParams;
    public ConferenceQuery queryParams;
    public int type;
    public long cid;
    public long oppositeUid;
    public String desc;
}
