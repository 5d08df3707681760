/*
 * Plain bean describing a note to create: title, content, remark and a content MD5, where it came
 * from, its format, creation and update times, attached files and the source chat.
 */
package com.baidu.hi.notes.bean;

import java.util.List;

/**
 * A note to be created: its body, files, source and times.
 */
public class NotesCreateEntity {
    private String title;
    private String content;
    private String remark;
    /**
     * Set apart from content; setContent does not recompute it, so the two match only if the
     * caller sets both.
     */
    private String contentMD5;
    private int fromType;
    /**
     * The only field with a non-zero default: format is 1 unless setFormat changes it, while
     * fromType and both times start at 0.
     */
    private int format = 1;
    private long createTime;
    private long updateTime;
    /**
     * files and chatSource start null rather than empty, so readers have to handle null before
     * iterating or reading them.
     */
    private List<NotesFilesEntity> files;
    private NotesChatSourceEntity chatSource;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getContentMD5() {
        return contentMD5;
    }

    public void setContentMD5(String contentMD5) {
        this.contentMD5 = contentMD5;
    }

    public int getFromType() {
        return fromType;
    }

    public void setFromType(int fromType) {
        this.fromType = fromType;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public List<NotesFilesEntity> getFiles() {
        return files;
    }

    public void setFiles(List<NotesFilesEntity> files) {
        this.files = files;
    }

    public NotesChatSourceEntity getChatSource() {
        return chatSource;
    }

    public void setChatSource(NotesChatSourceEntity chatSource) {
        this.chatSource = chatSource;
    }
}
