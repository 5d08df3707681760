/*
 * Serializable holder of a forwarded group of messages; beyond plain getters and setters,
 * updateFileLocalPath copies a downloaded file's local path onto the matching entries of files.
 */
package com.baidu.hi.message.mergedmessage.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Several messages forwarded as one: title, abstract, the messages, the ids of card messages among them (mids), their files, and the source and destination chats.
 */
public class MergedMessageEntity implements Serializable {
    private String title;
    private String abstractInfo;
    /**
     * The three lists start empty, not null, but their setters accept any list, including null.
     */
    private List<SubMessage> content = new ArrayList<>();
    private List<Long> mids = new ArrayList<>();
    private List<FileEntity> files = new ArrayList<>();
    private ChatSourceEntity sourceChat;
    private ChatDestinationEntity destinationChat;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAbstractInfo() {
        return abstractInfo;
    }

    public void setAbstractInfo(String abstractInfo) {
        this.abstractInfo = abstractInfo;
    }

    public List<SubMessage> getContent() {
        return content;
    }

    public void setContent(List<SubMessage> content) {
        this.content = content;
    }

    public List<Long> getMids() {
        return mids;
    }

    public void setMids(List<Long> mids) {
        this.mids = mids;
    }

    public List<FileEntity> getFiles() {
        return files;
    }

    public void setFiles(List<FileEntity> files) {
        this.files = files;
    }

    public ChatSourceEntity getSourceChat() {
        return sourceChat;
    }

    public void setSourceChat(ChatSourceEntity sourceChat) {
        this.sourceChat = sourceChat;
    }

    public ChatDestinationEntity getDestinationChat() {
        return destinationChat;
    }

    public void setDestinationChat(ChatDestinationEntity destinationChat) {
        this.destinationChat = destinationChat;
    }

    /**
     * A file of this message was downloaded: the file of the same id takes its local path.
     */
    public void updateFileLocalPath(FileEntity downloaded) {
        if (downloaded == null || files == null) {
            return;
        }
        for (FileEntity file : files) {
            // Every entry whose fid equals the downloaded one is updated, so duplicates all take
            // the path, and the path is copied even when null; entries with a null fid are
            // skipped, and a downloaded file with a null fid matches nothing because equals(null)
            // is false. Example: fids a, b, a with a downloaded a at /x leave both a entries at /x
            // and b unchanged.
            if (file.getFid() != null && file.getFid().equals(downloaded.getFid())) {
                file.setLocalPath(downloaded.getLocalPath());
            }
        }
    }
}
