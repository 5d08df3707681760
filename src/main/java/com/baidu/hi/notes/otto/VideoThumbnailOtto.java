/*
 * Event reporting a video thumbnail result: a code and message, the thumbnail and video file ids
 * and a local path, each set through its own setter.
 */
package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;

/**
 * Carries the thumbnail made for a video in a note.
 */
public class VideoThumbnailOtto extends BaseEvent {
    /**
     * code starts at 0 and the strings at null; nothing here ties the code's value to whether the
     * ids or path were filled, so a listener has to check each one itself.
     */
    private int code;
    private String message;
    private String thumbnailId;
    private String videoFileId;
    private String localPath;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    public String getVideoFileId() {
        return videoFileId;
    }

    public void setVideoFileId(String videoFileId) {
        this.videoFileId = videoFileId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
