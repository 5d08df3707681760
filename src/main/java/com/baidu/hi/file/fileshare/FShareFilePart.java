/*
 * Describes one part of a large file upload: its file and upload ids, part number, byte offset and
 * size, MD5, ETag, signature and type, carried between Android components as a Parcelable.
 * Equality and hashCode use only num, so in a set or map two parts with the same number count as
 * one, whatever their other fields hold. writeToParcel and readFromParcel move the ten fields in
 * the same fixed order.
 */
package com.baidu.hi.file.fileshare;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * fShare定义的大文件分片
 *
 */

public class FShareFilePart implements Parcelable {

    // 文件id
    private String fileId;
    private String eTag;
    // 文件分发建立分段上传任务返回的uploadId
    private String uploadId;
    // 文件分段是第几个Part
    private int num;
    // 文件分段的开始位置
    private long start;
    // 文件分段的大小
    private long size;
    // 文件分段的Md5
    private String md5;

    // 签名
    private String sign;

    private int type;

    // 分片是否存在
    private boolean existed;

    /**
     * Default constructor
     */
    public FShareFilePart() {
    }

    /**
     * Sets only the part number; the strings stay null and the numbers 0 until the setters run.
     */
    public FShareFilePart(int num) {
        this.num = num;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return "FShareFilePart [fileId=" + fileId + " uploadId=" + uploadId
                + " type=" + type
                + " num=" + num + ", md5=" + md5 + ", eTag=" + eTag
                + ", sign=" + sign + ", start=" + start + ", size=" + size + ", existed="
                + existed + "]";
    }

    @Override
    public int hashCode() {
        // Returning num keeps hashCode consistent with equals, which also compares only num.
        return num;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact-class check means an instance of a subclass is never equal to an
        // FShareFilePart.
        if (getClass() != obj.getClass())
            return false;
        FShareFilePart other = (FShareFilePart) obj;
        if (num != other.num) {
            return false;
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match readFromParcel field for field. Adding or reordering a field on
        // one side would shift every later value on read. The boolean is written as 1 or 0.
        out.writeString(fileId);
        out.writeString(uploadId);
        out.writeInt(type);
        out.writeInt(num);
        out.writeString(md5);
        out.writeString(eTag);
        out.writeString(sign);
        out.writeLong(start);
        out.writeLong(size);
        out.writeInt(existed ? 1 : 0);
    }

    /**
     * Android uses CREATOR to rebuild parts from a Parcel and to allocate typed arrays of them.
     */
    public static final Parcelable.Creator<FShareFilePart> CREATOR
            = new Parcelable.Creator<FShareFilePart>() {
        @Override
        public FShareFilePart createFromParcel(Parcel in) {
            return new FShareFilePart(in);
        }

        @Override
        public FShareFilePart[] newArray(int size) {
            return new FShareFilePart[size];
        }
    };

    /**
     * Package-private; CREATOR uses this constructor to rebuild a part from a Parcel.
     */
    FShareFilePart(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        fileId = in.readString();
        uploadId = in.readString();
        type = in.readInt();
        num = in.readInt();
        md5 = in.readString();
        eTag = in.readString();
        sign = in.readString();
        start = in.readLong();
        size = in.readLong();
        // Only 1 reads back as true, and any other stored int gives false.
        existed = in.readInt() == 1 ? true : false;
    }
}
