/*
 * Converts between ints or shorts and byte arrays in big- or little-endian order. Each method
 * stands alone with no shared state, and bytes are masked with 0xFF wherever they must count as
 * unsigned.
 */
package com.baidu.hi.utils;

/**
 * 二进制工具类。
 */

public class ByteUtil {

    /**
     * 转大端int
     */
    public static int bytesToBigEndianInt(byte[] bytes) {

        int addr = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Byte i lands at bit 8*(3-i), so the array fills the high end of a big-endian int:
            // {0x01, 0x02} gives 0x01020000, not 0x0102.
            addr += (bytes[i] & 0xFF) << (8 * (3 - i));
        }
        return  addr;
    }

    public static byte[] shortToBytes(short n) {

        byte[] b = new byte[2];
        // The low byte goes to index 0, so this output is little-endian.
        b[1] = (byte) ((n >>> 8) & 0xFF);
        b[0] = (byte) ((n >>> 0) & 0xFF);
        return b;
    }
    /**
     * 转换byte数组为short
     *
     * @param b byte
     * @return short
     */
    public static final int bytesToShort(byte[] b) {

        // b[0] is not masked, so its sign carries into the result: {0xFF, 0x01} gives -256 + 1 =
        // -255.
        return (b[0] << 8) + (b[1] & 0xFF);
    }

    public static byte[] intToByteArray(int n) {

        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            int offset = (b.length - 1 - i) * 8;
            b[i] = (byte) ((n >>> offset) & 0xFF);
        }
        return b;
    }

    /**
     * 转换byte为int
     *
     * @param b byte
     * @return int
     */
    public static final int byteArrayToInt(byte[] b) {

        return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
    }

    public static byte[] intToLittleEndianBytes(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xFF);
        b[1] = (byte) (n >> 8 & 0xFF);
        b[2] = (byte) (n >> 16 & 0xFF);
        b[3] = (byte) (n >> 24 & 0xFF);
        return b;
    }

    /**
     * 大端序（高位在前）的无符号整数，数组长度 1 到 4。例如 {0x1f, 0x90} 得到 8080。
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
