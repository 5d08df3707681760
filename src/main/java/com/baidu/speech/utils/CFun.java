/*
 * Byte-level helpers: subrange copy, Knuth-Morris-Pratt byte search (indexOf built on the
 * computeFailure prefix table), int and short conversions in a chosen or native byte order, MD5
 * hex, full stream reads and gzip. An instance sizes a short array and a byte buffer once, and
 * byteToShortArray reuses both on every call.
 */
package com.baidu.speech.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

public class CFun {

    /**
     * Both buffers are sized once from the constructor length and reused by byteToShortArray.
     */
    private short[] shortArray = null;
    private ByteBuffer byteBuffer = null;

    public CFun(int length) {
        this.shortArray = new short[length];
        this.byteBuffer = ByteBuffer.allocate(2 * length);
    }

    public static String app(Context paramContext) {
        return paramContext.getPackageName();
    }

    /**
     * Copies from start inclusive to end exclusive, e.g. start 2 and end 5 give bytes 2, 3 and 4;
     * returns null if start exceeds end, a bound is negative or end passes the array length.
     */
    public static byte[] copyBytesOfRange(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        byte[] arrayOfByte = null;
        if (paramInt1 <= paramInt2) {
            if (paramInt1 >= 0) {
                if (paramInt2 >= 0) {
                    int j = paramArrayOfByte.length;
                    if (paramInt2 <= j) {
                        arrayOfByte = new byte[paramInt2 - paramInt1];
                        for (int k = paramInt1; k < paramInt2; k++) {
                            arrayOfByte[(k - paramInt1)] = paramArrayOfByte[k];
                        }
                    }
                }
            }
        }
        return arrayOfByte;
    }

    /**
     * Returns the first match start at or after the offset, or -1; i counts matched pattern bytes
     * and falls back through the prefix table on a mismatch, so the text is never rescanned.
     */
    public static int indexOf(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt) {
        int[] arrayOfInt = computeFailure(paramArrayOfByte2);
        if (paramArrayOfByte1.length == 0) {
            return -1;
        }
        if (paramInt < paramArrayOfByte1.length) {
            int i = 0;
            for (int j = paramInt; j < paramArrayOfByte1.length; j++) {
                while ((i > 0) && (paramArrayOfByte2[i] != paramArrayOfByte1[j])) {
                    i = arrayOfInt[(i - 1)];
                }
                if (paramArrayOfByte2[i] == paramArrayOfByte1[j]) {
                    i++;
                }
                if (i == paramArrayOfByte2.length) {
                    // The match ends at j, so pattern ABAB ending at j=5 starts at 5-4+1=2.
                    return j - paramArrayOfByte2.length + 1;
                }
            }
        }
        return -1;
    }

    public static byte[] getDESKey() {
        // placeholder key seed
        byte[] arrayOfByte1 = {0, 0, 0, 0, 0, 0, 0, 0};
        byte[] arrayOfByte2 = new byte[8];
        for (int i = 0; i < 8; i++) {
            // The remainder of division by 95 plus 32 keeps each byte within printable ASCII 32 to
            // 126.
            arrayOfByte2[i] = ((byte) (Math.abs(arrayOfByte1[i] * 127) % 95 + 32));
        }
        return arrayOfByte2;
    }

    public static byte[] intToByteArray(int paramInt, ByteOrder paramByteOrder) {
        ByteBuffer localByteBuffer = ByteBuffer.allocate(4);
        localByteBuffer.order(paramByteOrder);
        localByteBuffer.putInt(paramInt);
        return localByteBuffer.array();
    }

    public static int[] byteToIntArray(byte[] paramArrayOfByte) {
        ByteBuffer localByteBuffer = ByteBuffer.allocate(paramArrayOfByte.length);
        localByteBuffer.order(ByteOrder.nativeOrder());
        localByteBuffer.put(paramArrayOfByte);
        localByteBuffer.clear();
        // Trailing bytes past a multiple of four are dropped: 10 bytes give 2 ints.
        int[] arrayOfInt = new int[paramArrayOfByte.length / 4];
        localByteBuffer.asIntBuffer().get(arrayOfInt);
        return arrayOfInt;
    }

    /**
     * Entry j is the length of the longest proper prefix that also ends at j; ABAB gives 0,0,1,2.
     */
    private static int[] computeFailure(byte[] paramArrayOfByte) {
        int[] arrayOfInt = new int[paramArrayOfByte.length];
        int i = 0;
        for (int j = 1; j < paramArrayOfByte.length; j++) {
            while ((i > 0) && (paramArrayOfByte[i] != paramArrayOfByte[j])) {
                i = arrayOfInt[(i - 1)];
            }
            if (paramArrayOfByte[i] == paramArrayOfByte[j]) {
                i++;
            }
            arrayOfInt[j] = i;
        }
        return arrayOfInt;
    }

    /**
     * Returns the shared array, so the next call overwrites it; input longer than 2*length bytes
     * overflows the buffer.
     */
    public short[] byteToShortArray(byte[] paramArrayOfByte) {
        this.byteBuffer.order(ByteOrder.nativeOrder());
        this.byteBuffer.put(paramArrayOfByte);
        this.byteBuffer.clear();
        this.byteBuffer.asShortBuffer().get(this.shortArray);
        return this.shortArray;
    }

    public static String pfm(Context paramContext) {
        return Util.pfm(paramContext);
    }

    public static String md5(String paramString) {
        String md5Str = paramString;
        try {
            MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
            localMessageDigest.update(paramString.getBytes());
            // toString(16) omits leading zeros, so the hex can be shorter than 32 characters; on
            // failure the input is returned as is.
            md5Str = new BigInteger(1, localMessageDigest.digest()).toString(16);
        } catch (Exception localException) {
        }
        return md5Str;
    }

    /**
     * Returns the bytes read, below the requested count only at end of stream; a zero-byte read
     * waits 10 ms before retrying.
     */
    public static final int readFully(InputStream paramInputStream, byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws IOException {
        if (paramInt2 < 0) {
            throw new IndexOutOfBoundsException();
        }
        int i = 0;
        while (i < paramInt2) {
            int j = paramInputStream.read(paramArrayOfByte, paramInt1 + i, paramInt2 - i);
            if (j < 0) {
                break;
            }
            if (j == 0) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ie) {

                }
            }
            i += j;
        }
        return i;
    }

    /**
     * finish writes the gzip trailer before the bytes are taken; any exception yields null.
     */
    public static byte[] zip(byte[] bt) {
        byte[] bs = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(bt);
            gzip.finish();
            gzip.close();
            bs = out.toByteArray();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bs;
    }

    /**
     * True only for big-endian native order.
     */
    public boolean testCPU() {
        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            return true;
        }
        return false;
    }
}
