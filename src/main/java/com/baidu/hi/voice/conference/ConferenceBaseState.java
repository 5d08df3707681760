package com.baidu.hi.voice.conference;

/**
 * The base of the results that {@link CallProtocolChannel} builds from a reply: the seq of the
 * request it answers, by which the waiting callback finds it.
 */
public class ConferenceBaseState {

    public int seq;
}
