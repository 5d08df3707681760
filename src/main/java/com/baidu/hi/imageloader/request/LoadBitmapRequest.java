package com.baidu.hi.imageloader.request;

import com.baidu.hi.c.image.ImageRequest;

/**
 * A request to fetch one image file from the image server into the local cache.
 */
public class LoadBitmapRequest {

    /** Display type of a head image. */
    public static final int TYPE_HEAD = 4;

    private final String fileName;
    private final boolean download;
    private final int displayImageType;
    private final long targetId;

    /**
     * @param fileName         the file name on the image server
     * @param download         true to download, false to upload
     * @param displayImageType how the image is shown, e.g. {@link #TYPE_HEAD}
     * @param targetId         the id of whom the image belongs to
     */
    public LoadBitmapRequest(String fileName, boolean download, int displayImageType, long targetId) {
        this.fileName = fileName;
        this.download = download;
        this.displayImageType = displayImageType;
        this.targetId = targetId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getDisplayImageType() {
        return displayImageType;
    }

    public long getTargetId() {
        return targetId;
    }

    public ImageRequest toImageRequest() {
        return new ImageRequest(fileName, download, displayImageType, targetId);
    }
}
