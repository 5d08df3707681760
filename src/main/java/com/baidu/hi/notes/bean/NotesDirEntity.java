/*
 * Plain bean for a note folder: id, type, name, a count, creation and update times, and deleted
 * and synced flags.
 */
package com.baidu.hi.notes.bean;

/**
 * A note folder, as stored in the noteDir table and sent by the server.
 */
public class NotesDirEntity {
    private long dirId;
    private int dirType;
    private String dirName;
    /**
     * An int count with no range check; it starts at 0 and changes only through setNum.
     */
    private int num;
    private long createTime;
    private long updateTime;
    /**
     * delete and sync are independent flags that start false; setting either one touches neither
     * updateTime nor the other flag.
     */
    private boolean delete;
    private boolean sync;

    public long getDirId() {
        return dirId;
    }

    public void setDirId(long dirId) {
        this.dirId = dirId;
    }

    public int getDirType() {
        return dirType;
    }

    public void setDirType(int dirType) {
        this.dirType = dirType;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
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

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
