package com.baidu.hi.entity;

import com.baidu.hi.BaseEntity;
import com.baidu.hi.file.bos.FILE_TYPE;
import com.baidu.hi.logic.HttpFileDownloadLogic;

import java.io.Serializable;
import java.util.List;

/**
 * The entity of the file to be downloaded.
 */
public class HttpDownloadFile extends BaseEntity implements Serializable {

    /**
     * key of the database.
     */
    private String primaryKey;

    /**
     * mimg must key!
     */
    private String fid;
    /**
     * local file path to save files.
     */
    private String fileLocalPath;
    /**
     * the file name.
     */
    private String name;
    /**
     * file type likes mp3,jpg etc.
     */
    private String extension;
    /**
     * the size of the file.
     */
    private long file_size;
    /**
     * the thumbnail url.
     */
    private String thumbnail_url;
    /**
     * the download url.
     */
    private String download_url;
    /**
     * not exist.
     */
    public static final int STATUS_NOT_EXIST = 0X00;
    /**
     * task deleted.
     */
    public static final int STATUS_DELETE = 0X06;
    /**
     * download not started.
     */
    public static final int STATUS_START = 0X07;
    /**
     * download paused and can be continue with offset.
     */
    public static final int STATUS_RESUME = 0X08;
    /**
     * download pending.
     */
    public static final int STATUS_PENDING = 0X09;


    /**
     * various status shows the status of downloading task (or file).
     */
    private int status = STATUS_NOT_EXIST;
    /**
     * the process step of the seek bar showing the progress.
     */
    private int progressStep = 1;

    /**
     * the path that determine which 'DIR' to use.
     */
    private FILE_TYPE fileType;

    /**
     * Holds the type that picks which directory is used for the file; null until set.
     */
    public FILE_TYPE getFileType() {
        return fileType;
    }

    public void setFileType(final FILE_TYPE fileType) {
        this.fileType = fileType;
    }

    /**
     * has another same task to load the file.
     */
    private boolean isGoing;

    /**
     * True when another task is already loading the same file.
     */
    public boolean isGoing() {
        return isGoing;
    }

    public void setGoing(final boolean isGoing) {
        this.isGoing = isGoing;
    }

    /**
     * get the step of the progress bar.
     * @return the step number.
     */
    public int getProgressStep() {
        // Defaults to 1 until setProgressStep is called.
        return progressStep;
    }

    /**
     * set the step of the progress bar.
     * @param progressStep the number of the step.
     */
    public void setProgressStep(final int progressStep) {
        // Stored as given, with no range check.
        this.progressStep = progressStep;
    }

    /**
     * get the primaryKey.
     * @return primaryKey.
     * */
    public String getPrimaryKey() {
        return primaryKey;
    }

    /**
     * set the primaryKey.
     * @param primaryKey the primaryKey.
     * */
    public void setPrimaryKey(final String primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * get the download file id.
     *
     * @return String file id
     */
    public String getFid() {
        return fid;
    }

    /**
     * set the download file id.
     *
     * @param fid file id
     */
    public void setFid(final String fid) {
        this.fid = fid;
    }

    /**
     * get the file local path.
     *
     * @return the local path of the file
     */
    public String getFileLocalPath() {
        return fileLocalPath;
    }

    /**
     * set the file local path.
     *
     * @param fileLocalPath the local path to set
     */
    public void setFileLocalPath(final String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    /**
     * get the name of the file to download.
     *
     * @return the fileName
     */
    public String getName() {
        return name;
    }

    /**
     * set the name of the file to download.
     *
     * @param name the fileName to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * get the extension name of the file to download.
     *
     * @return the extension
     */
    public String getExtension() {
        return extension;
    }

    /**
     * set the extension name of the file to download.
     *
     * @param extension the extension to set
     */
    public void setExtension(final String extension) {
        this.extension = extension;
    }

    /**
     * get the file size of the file to download.
     *
     * @return the file_size
     */
    public long getFile_size() {
        return file_size;
    }

    /**
     * set the file size of the file to download.
     *
     * @param fileSize the file_size to set
     */
    public void setFile_size(final long fileSize) {
        this.file_size = fileSize;
    }

    /**
     * get the thumbnail url of the file to download.
     *
     * @return the thumbnail_url
     */
    public String getThumbnail_url() {
        return thumbnail_url;
    }

    /**
     * set the thumbnail url of the file to download.
     *
     * @param thumbnailUrl the thumbnail_url to set
     */
    public void setThumbnail_url(final String thumbnailUrl) {
        this.thumbnail_url = thumbnailUrl;
    }

    /**
     * get the download url of the file to download.
     *
     * @return the download_url
     */
    public String getDownload_url() {
        return download_url;
    }

    /**
     * set the download url of the file to download.
     *
     * @param downloadUrl the download_url to set
     */
    public void setDownload_url(final String downloadUrl) {
        this.download_url = downloadUrl;
    }

    /**
     * get the download status.
     *
     * @return the status
     */
    public int getStatus() {
        // Starts at STATUS_NOT_EXIST (0x00) until set.
        return status;
    }

    /**
     * set the download status.
     *
     * @param status the status to set
     */
    public void setStatus(final int status) {
        // Any int is accepted; the value is not checked against the STATUS_ constants.
        this.status = status;
    }

    /**
     * Defaults to 0.
     */
    private int percent;

    /**
     * get the download percentage.
     *
     * @return the percent
     */
    public int getPercent() {
        return percent;
    }

    /**
     * set the download percentage.
     *
     * @param percent the percentage to show
     */
    public void setPercent(final int percent) {
        // Stored as given, with no clamping, so values outside 0 to 100 pass through.
        this.percent = percent;
    }

    /**
     * the callback interfaces.
     */
    private List<HttpFileDownloadLogic.JsCallback> listeners;

    /**
     * get the callback list.
     *
     * @return List the callback list
     */
    public List<HttpFileDownloadLogic.JsCallback> getCallbacks() {
        // Returns the stored list itself, so changes made by the caller affect this entity.
        return listeners;
    }

    /**
     * set the callback list.
     *
     * @param listeners the callBack list to set
     */
    public void setCallbacks(final List<HttpFileDownloadLogic.JsCallback> listeners) {
        // Keeps the caller's list reference rather than copying it; null is allowed and is
        // returned as null by getCallbacks.
        this.listeners = listeners;
    }

    /**
     * the finish time of the task.
     */
    private long finishTime;

    /**
     * get the task finish time.
     *
     * @return long the task finish time
     */
    public long getFinishTime() {
        // Stays 0 until setFinishTime is called.
        return finishTime;
    }

    /**
     * set the task finish time.
     *
     * @param finishTime the task finish time
     */
    public void setFinishTime(final long finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * the md5 of the task.
     */
    private String md5;

    /**
     * get the task md5 code.
     *
     * @return String the task md5 code
     */
    public String getMd5() {
        return md5;
    }

    /**
     * set the task md5 code.
     *
     * @param md5 the task md5 code
     */
    public void setMd5(final String md5) {
        this.md5 = md5;
    }
}
