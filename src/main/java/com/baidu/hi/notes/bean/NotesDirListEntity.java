/*
 * Plain holder of a response code and a folder list.
 */
package com.baidu.hi.notes.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The folder list answered by the server.
 */
public class NotesDirListEntity {
    private int code;
    /**
     * Starts as an empty list, so getDir is non-null until setDir replaces it, possibly with null.
     */
    private List<NotesDirEntity> dir = new ArrayList<NotesDirEntity>();

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<NotesDirEntity> getDir() {
        return dir;
    }

    public void setDir(List<NotesDirEntity> dir) {
        this.dir = dir;
    }
}
