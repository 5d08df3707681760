// Stand-in for com.hpplay.hpcastsdk.utils.mirror.MirrorSocket, of the screen-cast SDK: the TCP
// connection to a cast receiver, with a request/response call and buffer sends.
package com.hpplay.hpcastsdk.utils.mirror;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class MirrorSocket {
    private static final int TIMEOUT_MS = 5000;

    private final String host;
    private final int port;
    private Socket socket;

    public MirrorSocket(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public synchronized boolean connect() {
        if (socket != null && socket.isConnected()) {
            return true;
        }
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            s.setSoTimeout(TIMEOUT_MS);
            s.setTcpNoDelay(true);
            socket = s;
            return true;
        } catch (IOException | IllegalArgumentException e) {
            HappyLog.error("MirrorSocket", "connect " + host + ":" + port + " failed: " + e);
            return false;
        }
    }

    /** Sends the request and reads the answer into buffer; the bytes read, or -1. */
    public synchronized int request(String request, byte[] buffer) {
        if (socket == null) {
            return -1;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            return in.read(buffer, 0, buffer.length);
        } catch (IOException e) {
            HappyLog.error("MirrorSocket", "request failed: " + e);
            return -1;
        }
    }

    public synchronized boolean send(ByteBuffer buffer) {
        return send(new ByteBuffer[]{buffer});
    }

    public synchronized boolean send(ByteBuffer[] buffers) {
        if (socket == null || buffers == null) {
            return false;
        }
        try {
            OutputStream out = socket.getOutputStream();
            for (ByteBuffer b : buffers) {
                if (b == null) {
                    continue;
                }
                byte[] bytes = new byte[b.remaining()];
                b.duplicate().get(bytes);
                out.write(bytes);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            HappyLog.error("MirrorSocket", "send failed: " + e);
            return false;
        }
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                HappyLog.warn("MirrorSocket", "close: " + e);
            }
            socket = null;
        }
    }
}
