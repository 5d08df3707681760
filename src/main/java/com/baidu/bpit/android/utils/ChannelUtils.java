/*
 * Reads a whole InputStream into memory through NIO channels, and readStreamAsString then decodes
 * the bytes as UTF-8. Both methods return null on a read failure. The input stream is closed in
 * every case, because closing the channel closes the stream.
 */
package com.baidu.bpit.android.utils;

import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class ChannelUtils {

    @Nullable
    public static String readStreamAsString(InputStream inputStream) {
        String result = null;
        try {
            byte[] data = readStreamAsBytes(inputStream);
            if (data != null) {
                result = new String(data, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Nullable
    public static byte[] readStreamAsBytes(InputStream in) {
        // read till eof..
        ReadableByteChannel rc = Channels.newChannel(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableByteChannel oc = Channels.newChannel(out);
        byte[] array;
        ByteBuffer bb = ByteBuffer.allocate(512);
        try {
            // The loop goes on while a read brings in bytes or the buffer still holds some. Flip,
            // write and compact carry any bytes the write left over into the next pass. The loop
            // stops only once the stream reports its end and the buffer is empty.
            while ((rc.read(bb) > 0) || (bb.position() > 0)) {
                ((Buffer) bb).flip();
                oc.write(bb);
                bb.compact();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                rc.close();
            } catch (IOException e) {
            }
            try {
                oc.close();
            } catch (IOException e) {
            }
        }
        array = out.toByteArray();
        return array;
    }
}
