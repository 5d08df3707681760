/*
 * Pairs a part number with that part's MD5, bmd5, and formats both in toString.
 */
package com.baidu.hi.file.fileshare;

/**
 * 分段签名请求中的一个分段，包含分段序号和分段的md5
 *
 */
public class FSharePartRequest {
    public String bmd5;
    public long partNum;

    @Override
    public String toString() {
        return "FSharePartRequest [partNum=" + partNum
                                 + ", bmd5=" + bmd5 + "]";
    }

}
