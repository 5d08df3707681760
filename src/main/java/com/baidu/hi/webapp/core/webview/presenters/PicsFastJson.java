/*
 * Plain holder of the pictures a page asks to show: a list of files, arrays of urls and thumbs,
 * and a position. The getters return the stored list and arrays themselves, not copies, so
 * changing them changes this object.
 */
package com.baidu.hi.webapp.core.webview.presenters;

import java.util.List;

/**
 * Pictures a page asks to show.
 */
public class PicsFastJson {
    private List<PicsFilesFastJson> files;
    private String[] urls;
    private String[] thumbs;
    /**
     * Starts at 0 when never set; nothing here checks it against the size of files or urls.
     */
    private int position;

    public List<PicsFilesFastJson> getFiles() {
        return files;
    }

    public void setFiles(List<PicsFilesFastJson> files) {
        this.files = files;
    }

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public String[] getThumbs() {
        return thumbs;
    }

    public void setThumbs(String[] thumbs) {
        this.thumbs = thumbs;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
