/*
 * Pairs an int part number with that part's signature; the part-sign responses fill it from the pn
 * and sign fields.
 */
package com.baidu.hi.file.fileshare;

/**
 * 分段的签名，包含分段序号和签名
 *
 */
public class FSharePartSign {
    public int partNum;
    public String partSign;

    @Override
    public String toString() {
        return "FSharePartSign [partNum=" + partNum + ", partSign=" + partSign
                + "]";
    }
}
