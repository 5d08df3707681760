// Stand-in for the image relay server that chat images and video thumbnails are uploaded to (the
// chat core names its address in answer to "imagesvr"), which can't be reached here. A TCP server
// on this machine (127.0.0.1, a free port) speaking the relay's whole-image protocol (version 1)
// as the app's image client writes it, all numbers little-endian. Every packet opens with a 36-byte
// header (version, service type, check, reserved, source id, 4 spare, busy flag, speed, the
// 8-byte target id, 4 spare); each answer echoes the request's header with the service type's top
// bit set (4 gives -32764, 0x22 gives -32734, 37 gives -32731):
// - a sign-in (types 2, 3, 4) carries a 4-byte token, the sender's id: result 0 when it is the
//   header's source id, else -1, as a 4-byte answer;
// - an upload query (0x20 to 0x22) carries the image info (md5, position, length, three flag bytes
//   and 8 reserved, 36 bytes): result 0 (send it) for an md5 that is not held, 1 for one held;
// - an upload (35 to 37) carries the image info and then the file of its length: the file is kept
//   under its md5 when its bytes have that md5 (result 0), else refused (-1);
// the query and upload answers are 40 bytes: md5, result, position, length, then zeros. Any other
// packet closes the connection.
package com.baidu.hi.imagerelay;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageRelayStandIn {

    private static final int HEADER = 36;
    private static final int IMAGE_INFO = 36;

    private final ServerSocket server;
    /** The images uploaded, by md5 in upper-case hex. */
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public ImageRelayStandIn() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    public void start() {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket), "image-relay-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "image-relay");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The image uploaded with this md5 (hex, either case), or null. */
    public byte[] stored(String md5) {
        return images.get(md5.toUpperCase(Locale.US));
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[HEADER];
            while (true) {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                short type = h.getShort(2);
                if (h.getShort(0) != 1) {
                    return;
                }
                h.putShort(2, (short) (type | 0x8000));
                if (type >= 2 && type <= 4) {
                    int token = readInt(in);
                    out.write(header);
                    out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                            .putInt(token == h.getInt(8) ? 0 : -1).array());
                } else if (type >= 0x20 && type <= 0x22) {
                    ByteBuffer info = readInfo(in);
                    String md5 = md5Of(info);
                    out.write(header);
                    out.write(answer(info, images.containsKey(md5) ? 1 : 0));
                } else if (type >= 35 && type <= 37) {
                    ByteBuffer info = readInfo(in);
                    byte[] file = new byte[info.getInt(20)];
                    in.readFully(file);
                    String md5 = md5Of(info);
                    boolean intact = md5.equals(hex(MessageDigest.getInstance("MD5").digest(file)));
                    if (intact) {
                        images.put(md5, file);
                    }
                    out.write(header);
                    out.write(answer(info, intact ? 0 : -1));
                } else {
                    return;
                }
                out.flush();
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            // the client went away, or sent what the relay does not speak
        }
    }

    private static int readInt(DataInputStream in) throws IOException {
        byte[] bytes = new byte[4];
        in.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static ByteBuffer readInfo(DataInputStream in) throws IOException {
        byte[] info = new byte[IMAGE_INFO];
        in.readFully(info);
        return ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String md5Of(ByteBuffer info) {
        return hex(Arrays.copyOf(info.array(), 16));
    }

    /** md5, result, position, length, then the token, checksum, padding, reserve and raw byte. */
    private static byte[] answer(ByteBuffer info, int result) {
        return ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
                .put(info.array(), 0, 16).putInt(result).putInt(info.getInt(16)).putInt(info.getInt(20))
                .array();
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return hex.toString();
    }
}
