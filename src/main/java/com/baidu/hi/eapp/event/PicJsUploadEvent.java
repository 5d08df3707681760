package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.entity.Photo;

/**
 * Photos picked for a web app that asked for pictures; they are to be uploaded.
 */
public class PicJsUploadEvent extends BaseEvent {
    private final Photo[] photos;

    public PicJsUploadEvent(Photo[] photos) {
        this.photos = photos;
    }

    public Photo[] getPhotos() {
        return photos;
    }
}
