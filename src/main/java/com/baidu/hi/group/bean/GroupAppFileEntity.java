/*
 * Mutable record of one group-app file transfer task, keyed by a task id, holding the file's name,
 * size, md5, url and static path next to progress fields (process, offset, offchunk), a status, a
 * reference count and a direction value. It also keeps the UploadListener given to setTask, so the
 * task's listener travels with its state. The accessors store and return values without checks,
 * and toString gives a one-line log summary.
 */
package com.baidu.hi.group.bean;

import com.baidu.hi.http.UploadListener;

public class GroupAppFileEntity {

    private String taskId;//用Id标识任务

    //文件名称
    private String name;
    //文件的大小
    private long size;
    //文件的md5值
    private String md5;

    private String url;
    //文件的静态路径
    private String fileStaticPath;
    private float process;
    private long offset;

    private int referenceCount;
    //状态
    private int status;
    private int offchunk;
    private int uploadOrDownload;
    /**
     * Held by reference and left out of toString, so log output never shows the listener.
     */
    private UploadListener task;
    private String extraInfo;

    /**
     * Starts true and is not printed by toString.
     */
    private boolean enabled = true;


    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileStaticPath() {
        return fileStaticPath;
    }

    public void setFileStaticPath(String fileStaticPath) {
        this.fileStaticPath = fileStaticPath;
    }

    public float getProcess() {
        return process;
    }

    public void setProcess(float process) {
        this.process = process;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public int getReferenceCount() {
        return referenceCount;
    }

    public void setReferenceCount(int referenceCount) {
        this.referenceCount = referenceCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOffchunk() {
        return offchunk;
    }

    public void setOffchunk(int offchunk) {
        this.offchunk = offchunk;
    }

    public int getUploadOrDownload() {
        return uploadOrDownload;
    }

    public void setUploadOrDownload(int uploadOrDownload) {
        this.uploadOrDownload = uploadOrDownload;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setTask(UploadListener task) {
        this.task = task;
    }

    public UploadListener getTask() {
        return task;
    }

    @Override
    public String toString() {
        // Leaves out task, extraInfo and enabled; unset strings such as url or md5 print as
        // "null".
        return "GroupAppFileEntity: taskID:" + taskId
                + " | name:" + name
                + " | size:" + size
                + " | md5: " + md5
                + " | url:" + url
                + " | fileStaticPath:" + fileStaticPath
                + " | process:" + process
                + " | offset:" + offset
                + " | referenceCount:" + referenceCount
                + " | status:" + status
                + " | Offchunk:" + offchunk
                + " | uploadOrDownload: " + uploadOrDownload;
    }
}
