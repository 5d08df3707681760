/*
 * Reads an InputStream to its end in 4096-byte chunks and returns all the bytes, or null if a read
 * fails. The stream is closed in every case, and errors from close are ignored.
 */
package com.baidu.bpit.android.utils;

import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Streams {

    @Nullable
    public static byte[] byteArrayFromInputStream(InputStream is) {
        byte[] b = new byte[4096];
        int n = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] byteArray = null;
        try {
            // read returns -1 only at the end of the stream. A shorter count writes just the n
            // bytes that were read.
            while ((n = is.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            bos.flush();
            byteArray = bos.toByteArray();
        } catch (IOException exc) {
            exc.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
        }

        return byteArray;
    }
}
