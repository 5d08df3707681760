/*
 * One chunk of an attachment. initResend sets seg as its index, position as seg times 7680, and
 * data and size from the bytes read.
 */
package com.baidu.hi.attachment.cache;

public class AttachmentsSlice {
    public Attachments attachments;
    public short seg;
    public int position;
    public int size;
    public boolean isEnd;
    public boolean isFinish;
    public byte[] data;

    @Override
    public String toString() {
        return "AttachmentsSlice{" +
                "seg=" + seg +
                ", position=" + position +
                ", isEnd=" + isEnd +
                ", data=" + (data == null ? null : data.length) +
                '}';
    }
}
