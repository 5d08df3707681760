/*
 * Plain holder of one server-configured splash logo: an id, the fromTime to toTime span it is
 * shown in, the time it was added, and the image's url, md5 and fileSize. Values are set and read
 * only through the getters and setters, with no checks, so a null url or md5 and a zero or
 * inverted span are kept as given.
 */
package com.baidu.hi.logo;

/**
 * A splash logo the server configured: the image (url, md5, size) and the time span it is shown
 * in. Stored in the "logo" table.
 */
public class LogoInfo {
    private long id;
    private long fromTime;
    private long toTime;
    private long addTime;
    private String url;
    private String md5;
    private long fileSize;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getFromTime() {
        return fromTime;
    }

    public void setFromTime(long fromTime) {
        this.fromTime = fromTime;
    }

    public long getToTime() {
        return toTime;
    }

    public void setToTime(long toTime) {
        this.toTime = toTime;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Shows only the id, the span and the url; addTime, md5 and fileSize stay out of log output.
     */
    @Override
    public String toString() {
        return "LogoInfo{id=" + id + ", fromTime=" + fromTime + ", toTime=" + toTime + ", url=" + url + "}";
    }
}
