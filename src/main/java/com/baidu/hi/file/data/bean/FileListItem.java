/*
 * Holds one entry of a file list as private fields with getters and setters and no validation. The
 * only derived value is getUploadTime, which scales ut by 1000; toString prints most fields but
 * leaves out upuid and fileType.
 */
package com.baidu.hi.file.data.bean;

import com.baidu.hi.file.bos.FILE_TYPE;

public class FileListItem {

    private String fn; //文件名

    private String fid;

    private long fs; //文件大小

    private String fm;
    private String up;

    private long uu;

    private long ut;  //上传时间（秒）

    private int ft;

    private long upuid;

    /**
     * Set only through setFileType; nothing in this class derives it from ft.
     */
    private FILE_TYPE fileType;

    public long getUpuid() {
        return upuid;
    }

    public void setUpuid(long upuid) {
        this.upuid = upuid;
    }

    private int dt;

    /**
     * Both flags are only stored and returned; nothing here computes them.
     */
    private boolean canDelete;
    private boolean alreadyDownload;
    private int rt;

    public String getFn() {
        return fn;
    }

    public void setFn(String fn) {
        this.fn = fn;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public long getFs() {
        return fs;
    }

    public void setFs(long fs) {
        this.fs = fs;
    }

    public String getUp() {
        return up;
    }

    public void setUp(String up) {
        this.up = up;
    }

    public long getUt() {
        return ut;
    }

    public void setUt(long ut) {
        this.ut = ut;
    }

    public int getFt() {
        return ft;
    }

    public void setFt(int ft) {
        this.ft = ft;
    }

    public int getDt() {
        return dt;
    }

    public void setDt(int dt) {
        this.dt = dt;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public long getUu() {
        return uu;
    }

    public void setUu(long uu) {
        this.uu = uu;
    }

    public int getRt() {
        return rt;
    }

    public void setRt(int rt) {
        this.rt = rt;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public boolean isAlreadyDownload() {
        return alreadyDownload;
    }

    public void setAlreadyDownload(boolean alreadyDownload) {
        this.alreadyDownload = alreadyDownload;
    }

    /**
     * Multiplies ut by 1000, e.g. ut 1500 gives 1500000; the product is a long, so large ut values
     * keep full precision.
     */
    public long getUploadTime() {
        return ut*1000;
    }

    public FILE_TYPE getFileType() {
        return fileType;
    }

    public void setFileType(FILE_TYPE fileType) {
        this.fileType = fileType;
    }

    @Override
    public String toString() {
        return "FileListItem{" +
                "fn='" + fn + '\'' +
                ", fid='" + fid + '\'' +
                ", fs=" + fs +
                ", fm='" + fm + '\'' +

                ", uu=" + uu +
                ", up='" + up + '\'' +
                ", ut=" + ut +
                ", ft=" + ft +
                ", dt=" + dt +
                ", rt=" + rt +
                ", canDelete=" + canDelete +
                ", alreadyDownload=" + alreadyDownload +
                '}';
    }
}
