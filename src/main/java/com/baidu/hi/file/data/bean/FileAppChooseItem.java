/*
 * Plain private fields with a getter and setter each, all null or 0 until set. Because fastjson
 * builds the JSON keys from the getter names, renaming a getter changes the key the web app
 * receives.
 */
package com.baidu.hi.file.data.bean;

/**
 * A file chosen for a web app, handed to it as JSON (fastjson names the keys after the getters).
 */
public class FileAppChooseItem {

    private String fileName;
    private long fileSize;
    private String mime;
    /**
     * The getter getFileID gives the key fileID with a capital ID; sessionID and ownerID follow
     * the same pattern.
     */
    private String fileID;
    /**
     * The md5 and sha256 fields are kept as the strings they are set to; the class does not
     * compute or check them.
     */
    private String md5;
    private String sha256;
    /**
     * The thumbnail travels inside the JSON as Base64 text, so it adds to the payload in
     * proportion to the image size.
     */
    private String thumbBase64;
    private String sessionID;
    /**
     * A numeric owner id, sent next to the readable ownerName.
     */
    private long ownerID;
    private String ownerName;

    /**
     * Each getter gives one JSON key of the same name with its first letter lower-cased, for
     * example fileName and fileSize.
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getFileID() {
        return fileID;
    }

    public void setFileID(String fileID) {
        this.fileID = fileID;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSha256() {
        return sha256;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public String getThumbBase64() {
        return thumbBase64;
    }

    public void setThumbBase64(String thumbBase64) {
        this.thumbBase64 = thumbBase64;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public long getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(long ownerID) {
        this.ownerID = ownerID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }
}
