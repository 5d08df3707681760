/*
 * Stream helpers. closeQuietly closes any Closeable and logs instead of throwing. toString reads a
 * whole stream into a String in the named charset, 4096 chars at a time. Its finally block closes
 * the reader, and with it the caller's input stream, on success and on failure alike.
 */
package com.baidu.hi.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class IoUtils {

    /**
     * A null argument is ignored. Any Exception from close is caught and logged, runtime ones
     * included, so cleanup never throws.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            LogUtil.e("", "Exception", e);
        }
    }

    public static String toString(InputStream inputStream, String charSet) throws IOException {
        InputStreamReader reader = null;
        StringWriter writer = null;
        try {
            char[] buffer = new char[4096];
            writer = new StringWriter();
            reader = new InputStreamReader(inputStream, charSet);
            int n;
            // read returns -1 only at end of stream, so the loop copies every char.
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            return writer.toString();
        } finally {
            closeQuietly(reader);
            closeQuietly(writer);
        }
    }
}
