/*
 * Mutable holder of the task id, name and size of one shared file, filled through setters.
 */
package com.baidu.hi.eapp.entity.json;

/**
 * A file shared from the enterprise cloud.
 */
public class EEShareFileEntity {
    private String taskid;
    private String fname;
    /**
     * Held as a long, so sizes past the int range fit; it is 0 until set.
     */
    private long fsize;

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public long getFsize() {
        return fsize;
    }

    public void setFsize(long fsize) {
        this.fsize = fsize;
    }
}
