/*
 * Holds the parameters of one image download request: the file path, target id and display type,
 * plus message details such as size, id, source type and cut count when built through the longer
 * constructor.
 */
package com.baidu.hi.c.image;

/**
 * Description: 图片下载request
 */
public class ImageRequest {

    public String fileFullName;
    private final boolean isDownload;

    public long transferredBytes;
    public int displayImageType;
    public final long targetId;
    
    public final long fileSize;
    public final long msgId;
    public final int sourceType;
    public final int cutCount;
    public int msgType;

    /**
     * Short form: the message-related final fields are fixed at 0, and msgType and
     * transferredBytes keep or take the value 0.
     */
    public ImageRequest(String fileFullName, boolean isDownload, int displayImageType, long targetId){
        this.fileFullName = fileFullName;
        this.isDownload = isDownload;
        this.displayImageType = displayImageType;
        this.targetId = targetId;
        transferredBytes = 0;
        
        fileSize = 0;
        msgId = 0;
        sourceType = 0;
        cutCount = 0;
    }
    
    /**
     * Sets every field from the arguments except transferredBytes, which keeps the Java default of
     * 0.
     */
    public ImageRequest(String fileFullName, boolean isDownload, int displayImageType, long targetId,
            
            long fileSize, long msgId, int sourceType, int cutCount, int msgType){
        this.fileFullName = fileFullName;
        this.isDownload = isDownload;
        this.displayImageType = displayImageType;
        this.targetId = targetId;
        
        this.fileSize = fileSize;
        this.msgId = msgId;
        this.sourceType = sourceType;
        this.cutCount = cutCount;
        this.msgType = msgType;
    }
    
    /**
     * Omits the size, message and transfer fields, so two requests for the same file and target
     * print the same.
     */
    @Override
    public String toString() {
        return "ImageRequest [fileFullName=" + fileFullName + ", isDownload=" + isDownload + ", displayImageType="
                + displayImageType + ", targetId=" + targetId + "]";
    }

}
