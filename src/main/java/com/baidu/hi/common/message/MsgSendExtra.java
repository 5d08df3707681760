/*
 * Holds the optional extra data attached to a send notification: upload type and progress, image
 * path and URLs, photos, a task, a video and a total count. It extends TransactionNotification
 * with plain getters and setters only; the int fields start at 0 and the references at null.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.transaction.TransactionNotification;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.task.models.OATask;

import java.util.List;

/**
 * 附加数据
 */
public class MsgSendExtra extends TransactionNotification {

    private int uploadType;

    /**
     * setPhotos keeps the array reference it is given and getPhotos returns that same array, so
     * changes made by either side are visible to the other.
     */
    private Photo[] photos;

    /**
     * Stored and returned by reference, like photos; no copy is made.
     */
    private List<String> imageUrls;

    private OATask oaTask;

    private int totalCount;

    private String imagePath;

    /**
     * No range is enforced; any int passed to the setter is stored as is.
     */
    private int uploadProgress;

    private VideoEntity videoEntity;

    public VideoEntity getVideoEntity() {
        return videoEntity;
    }

    public void setVideoEntity(VideoEntity videoEntity) {
        this.videoEntity = videoEntity;
    }

    public OATask getOaTask() {
        return oaTask;
    }

    public void setOaTask(OATask oaTask) {
        this.oaTask = oaTask;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public Photo[] getPhotos() {
        return photos;
    }

    public void setPhotos(Photo[] photos) {
        this.photos = photos;
    }

    public int getUploadType() {
        return uploadType;
    }

    public void setUploadType(int uploadType) {
        this.uploadType = uploadType;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
