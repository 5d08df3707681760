/*
 * Holds a finished part's long number and its etag, and formats both in toString.
 */
package com.baidu.hi.file.fileshare;

/**
 * 已完成上传的分段，包含分段序号和etag
 *
 */
public class FSharePartComplete {
    public long partNumber;
    public String etag;

    @Override
    public String toString() {
        return "FSharePartComplete [partNumber=" + partNumber + ", eTag=" + etag
                + "]";
    }
}
