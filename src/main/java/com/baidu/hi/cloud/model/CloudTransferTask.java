/*
 * A plain mutable holder with no logic of its own. Which fields matter depends on actionType: an
 * upload reads filePath, while a download reads fid, filePath as the folder, and fileName and
 * fileType for the name. The listener's callbacks take the task as an argument, so one listener
 * can serve several tasks and tell them apart.
 */
package com.baidu.hi.cloud.model;

import com.baidu.hi.cloud.transfer.CloudTransferListener;

/**
 * One file to move to or from the cloud space. actionType 1 uploads filePath; 0 downloads fid
 * into the folder filePath as fileName.fileType. object is the caller's own item the file
 * belongs to.
 */
public class CloudTransferTask {

    private int actionType;
    /**
     * Untyped, so whoever reads it back must cast it to the type they stored.
     */
    private Object object;
    private int fileCategory;
    private String filePath;
    private String fileName;
    private String fileType;
    /**
     * A long, so sizes over 2 GB fit.
     */
    private long fileSize;
    /**
     * md5 and fid are both printed by toString, which helps match a log line to a file.
     */
    private String md5;
    private String fid;
    /**
     * This task's listener, or null if none has been set.
     */
    private CloudTransferListener transferListener;

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public int getFileCategory() {
        return fileCategory;
    }

    public void setFileCategory(int fileCategory) {
        this.fileCategory = fileCategory;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public CloudTransferListener getTransferListener() {
        return transferListener;
    }

    public void setTransferListener(CloudTransferListener transferListener) {
        this.transferListener = transferListener;
    }

    @Override
    public String toString() {
        // Prints only actionType, fid, md5, filePath and fileSize; object, the listener, the name,
        // type and category are left out.
        return "CloudTransferTask{actionType=" + actionType + ", fid='" + fid + "', md5='" + md5
                + "', filePath='" + filePath + "', fileSize=" + fileSize + "}";
    }
}
