/*
 * Holds one transfer record as private fields, with a getter and setter for each. No setter checks
 * a value or ties fields together, so status, opType and progress can be set in any order and to
 * any value. Every field starts at its Java default: strings null, numbers 0. A new record
 * therefore has status 0 and opType 0, which match none of the listed codes until they are set.
 */
package com.baidu.hi.file.data.bean;

/**
 * One row of the file transfer list (table file_list): a file sent to or received from a chat,
 * with its transfer state. opType is 1 for an upload and 2 for a download; status 1 is
 * transferring, 2 paused, 3 finished. uid (the owner) is not stored: the table lives in the
 * owner's own database.
 */
public class FileTransferRecord {

    /**
     * The file's id; toString prints it first, along with name, to identify the record.
     */
    private String fid;
    private String path;
    private String name;
    private String suffix;
    private long fromImid;
    /**
     * The two imids give the sender and the receiver of a one-to-one transfer.
     */
    private long toImid;
    /**
     * The group id; the class leaves it 0 unless a setter is called.
     */
    private long gid;
    /**
     * Holds one of the status codes described above; nothing stops other values.
     */
    private int status;
    private String md5;
    private String bmd5;
    private String msgId;
    /**
     * 1 or 2 as described above; the class itself accepts any int.
     */
    private int opType;
    private int targetType;
    /**
     * Stored as the long it is given; the class fixes no unit.
     */
    private long time;
    /**
     * The file size as a long, so files over 2 GB fit.
     */
    private long size;
    private String uploadUserName;
    /**
     * An int, unlike the long ids, and printed by toString so a log line ties the record to its
     * transfer.
     */
    private int transactionId;
    /**
     * Keeps the underscore in its name, so getDownload_url and setDownload_url give a bean
     * property called download_url; thumbnail_url works the same way.
     */
    private String download_url;
    private String thumbnail_url;
    /**
     * A plain int with no range check; the class does not clamp it when status changes.
     */
    private int progress;
    /**
     * Has a getter and setter like the other fields, but it is kept only in the object, as the
     * note above says.
     */
    private String uid;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public long getFromImid() {
        return fromImid;
    }

    public void setFromImid(long fromImid) {
        this.fromImid = fromImid;
    }

    public long getToImid() {
        return toImid;
    }

    public void setToImid(long toImid) {
        this.toImid = toImid;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getBmd5() {
        return bmd5;
    }

    public void setBmd5(String bmd5) {
        this.bmd5 = bmd5;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getOpType() {
        return opType;
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUploadUserName() {
        return uploadUserName;
    }

    public void setUploadUserName(String uploadUserName) {
        this.uploadUserName = uploadUserName;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Prints only fid, name, status, opType, progress and transactionId. Paths, URLs, hashes and
     * ids stay out of log lines built from it.
     */
    @Override
    public String toString() {
        return "FileTransferRecord{fid='" + fid + "', name='" + name + "', status=" + status
                + ", opType=" + opType + ", progress=" + progress + ", transactionId=" + transactionId + "}";
    }
}
