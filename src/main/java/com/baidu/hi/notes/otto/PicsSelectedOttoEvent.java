/*
 * Event holding one picked picture as a nested path-and-md5 pair, set after construction.
 */
package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;

/**
 * Carries one picture picked for a note: its path and md5.
 */
public class PicsSelectedOttoEvent extends BaseEvent {
    /**
     * Null until setPicture is called, so a listener should check it before reading path or md5.
     */
    private Picture picture;

    public Picture getPicture() {
        return picture;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    /**
     * Plain pair of strings; both start null and nothing ties md5 to the file at path.
     */
    public static class Picture {
        private String path;
        private String md5;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }
    }
}
