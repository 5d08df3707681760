package com.baidu.speech;

/**
 * Told of the events of a speech session (wake-up, recognition, slots): the event name, its JSON
 * parameters, and audio or result bytes when the event carries them.
 */
public interface EventListener {

    void onEvent(String name, String params, byte[] data, int offset, int length);
}
