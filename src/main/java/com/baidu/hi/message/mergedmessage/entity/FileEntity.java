/*
 * Adds two string identifiers, a message file id and a file id, to the notes file entity it
 * extends, each with a plain getter and setter, and marks the class Serializable for Java
 * serialization.
 */
package com.baidu.hi.message.mergedmessage.entity;

import com.baidu.hi.notes.bean.NotesFilesEntity;

import java.io.Serializable;

public class FileEntity extends NotesFilesEntity implements Serializable {
    private String messageFid;
    private String fid; //文件id

    public String getMessageFid() {
        return messageFid;
    }

    public void setMessageFid(String messageFid) {
        this.messageFid = messageFid;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }
}
