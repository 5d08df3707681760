/*
 * Holds one play request: the id it is registered under, the audio file path and the callbacks
 * AudioPlayer fires when playback starts, stops and completes. Any callback may be null, and
 * AudioPlayer checks each one before calling it.
 */
package com.baidu.hi.player;

class PlayEntry {
    private String id;
    private String path;
    private PlayCallback startCallback;
    private PlayCallback stopCallback;
    private PlayCallback completeCallback;

    public PlayEntry() {
        super();
    }

    public PlayEntry(String id, String path, PlayCallback startCallback, PlayCallback stopCallback, PlayCallback completeCallback) {
        super();
        this.id = id;
        this.path = path;
        this.startCallback = startCallback;
        this.stopCallback = stopCallback;
        this.completeCallback = completeCallback;
    }

    public String getPath() {
        return path;
    }

    public PlayCallback getStartCallback() {
        return startCallback;
    }

    public PlayCallback getStopCallback() {
        return stopCallback;
    }

    public PlayCallback getCompleteCallback() {
        return completeCallback;
    }
}
