/*
 * Reads big-endian 32-bit integers and raw byte blocks from a DataInputStream, building each
 * integer from four bytes with the first byte as the most significant.
 */
package com.baidu.hi.group.api;

import java.io.DataInputStream;
import java.io.IOException;

public class BigEndianReader {

  private static long toUnsignedLong(byte[] bytes) {
    // Each byte is masked to 0..255 before shifting so its sign cannot spread into higher bits;
    // e.g. bytes FF FF FF FF give 4294967295 here, where toInt gives -1.
    return ((((long) bytes[3] & 0xffL) + (((long) bytes[2] & 0xffL) << 8) + (((long) bytes[1] & 0xffL) << 16) + (((long) bytes[0] & 0xffL) << 24))
        & 0xffffffffL);
  }

  private static int toInt(byte[] bytes) {
    return (bytes[3] & 0xff) + 0 + ((bytes[2] & 0xff) << 8) + ((bytes[1] & 0xff) << 16) + ((bytes[0] & 0xff) << 24);
  }

  public static int readInt(DataInputStream in) throws IOException {
    byte[] bytes = new byte[4];
    in.readFully(bytes, 0, 4);
    return toInt(bytes);
  }

  public static long readUnsignedInt(DataInputStream in) throws IOException {
    byte[] bytes = new byte[4];
    in.readFully(bytes, 0, 4);
    return toUnsignedLong(bytes);
  }

  public static byte[] readBytes(DataInputStream in, int size) throws IOException {
    byte[] bytes = new byte[size];
    in.readFully(bytes, 0, size);
    return bytes;
  }
}
