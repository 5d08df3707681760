/*
 * Runs StreamPortRequester and StreamRegistrar against a loopback Receiver that answers with a
 * fixed RTSP or HTTP head and an XML property list body, then checks what the client took from
 * that answer. The third case builds the session parameters, wraps them in a MirrorSession, and
 * parses the resulting bytes back with the dd-plist parser. Each Receiver accepts a single
 * connection on its own thread. Try-with-resources closes it, which closes the server socket and
 * joins that thread.
 */
package com.hpplay.hpcastsdk.controler.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.hpplay.hpcastsdk.module.mirror.HappyCastDevice;
import com.hpplay.hpcastsdk.module.session.MirrorSession;
import com.hpplay.hpcastsdk.module.stream.StreamRequestBody;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The property lists of the cast handshake: the data port and the receiver's picture size read from
 * a receiver's answer, and the session parameters sent as a binary property list.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorPlistTest {

    /**
     * The standard XML plist prologue. Each body below is appended to it and ends with the closing
     * plist tag.
     */
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\">";

    @Test
    public void readsTheDataPortFromAnXmlAnswer() throws Exception {
        byte[] body = (XML_HEAD + "<dict><key>streams</key><array><dict><key>dataPort</key>"
                + "<integer>7100</integer></dict></array></dict></plist>").getBytes(StandardCharsets.UTF_8);
        try (Receiver receiver = new Receiver("RTSP/1.0 200 OK\r\nCSeq: 0\r\n\r\n", body)) {
            // 7100 is the dataPort of the first dictionary in the answer's streams array.
            assertEquals(7100, new StreamPortRequester(receiver.device()).requestDataPort());
        }
    }

    @Test
    public void takesTheReceiversSizeFromItsAnswer() throws Exception {
        byte[] body = (XML_HEAD + "<dict><key>width</key><integer>1920</integer>"
                + "<key>height</key><integer>1080</integer></dict></plist>").getBytes(StandardCharsets.UTF_8);
        // An HTTP head that declares an XML plist content type and has no Content-Length, followed
        // by the 1920 by 1080 body.
        try (Receiver receiver = new Receiver("HTTP/1.1 200 OK\r\nContent-Type: text/x-apple-plist+xml\r\n\r\n", body)) {
            HappyCastDevice device = receiver.device();
            // The asked size is portrait, 720 wide and 1280 tall, against the receiver's landscape
            // 1920 by 1080.
            device.setRequestWidth(720);
            device.setRequestHeight(1280);
            assertTrue(new StreamRegistrar(device).registerStream(null));
            // the receiver's long side is longer than the one asked for: the asked size, turned wide
            assertEquals(1280, device.getRealWitdh());
            assertEquals(720, device.getRealHeight());
        }
    }

    @Test
    public void sendsTheSessionParametersAsABinaryPropertyList() throws Exception {
        HappyCastDevice device = new HappyCastDevice();
        device.setRemoteIPAddress("127.0.0.1");
        // Only the remote address is set on the device; the session parameters are built for
        // device id 42.
        byte[] body = StreamRequestBody.create(new MirrorSession(new StreamRegistrar(device).buildSessionParams(42L)));

        // A binary property list starts with the eight ASCII bytes bplist00, the magic and format
        // version.
        assertEquals("bplist00", new String(body, 0, 8, StandardCharsets.US_ASCII));
        NSDictionary params = (NSDictionary) PropertyListParser.parse(body);
        assertEquals(42L, ((NSNumber) params.get("deviceId")).longValue());
        assertEquals(90, ((NSNumber) params.get("latencyMs")).intValue());
        assertEquals(12345678L, ((NSNumber) params.get("sessionID")).longValue());
        assertEquals("150.33", params.get("version").toString());
        NSArray fpsInfo = (NSArray) params.get("fpsInfo");
        // Index 0 and index 7 are checked, so fpsInfo has at least eight entries; timestampInfo
        // below has at least seven.
        assertEquals("SubS", ((NSDictionary) fpsInfo.objectAtIndex(0)).get("name").toString());
        assertEquals("Sent", ((NSDictionary) fpsInfo.objectAtIndex(7)).get("name").toString());
        NSArray timestampInfo = (NSArray) params.get("timestampInfo");
        assertEquals("SubSu", ((NSDictionary) timestampInfo.objectAtIndex(0)).get("name").toString());
        assertEquals("SndFr", ((NSDictionary) timestampInfo.objectAtIndex(6)).get("name").toString());
    }

    /** A receiver on the loopback address that answers one request with the given head and body. */
    private static final class Receiver implements AutoCloseable {
        private final ServerSocket server;
        private final Thread thread;

        Receiver(final String head, final byte[] body) throws Exception {
            // Port 0 lets the system pick a free port, which device() reads back. The backlog of
            // one is enough for the single client.
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // accept returns once, so this thread answers at most one connection and then
                    // ends.
                    try (Socket s = server.accept()) {
                        InputStream in = s.getInputStream();
                        ByteArrayOutputStream request = new ByteArrayOutputStream();
                        // Reads one byte at a time until the blank line that ends the request
                        // head. Any request body is left unread.
                        while (!request.toString("US-ASCII").endsWith("\r\n\r\n")) {
                            int b = in.read();
                            // The client closed before the head was complete; the thread ends
                            // without sending an answer.
                            if (b < 0) {
                                return;
                            }
                            request.write(b);
                        }
                        // Head and body are joined so that they go out in a single write.
                        ByteArrayOutputStream answer = new ByteArrayOutputStream();
                        answer.write(head.getBytes(StandardCharsets.US_ASCII));
                        answer.write(body);
                        OutputStream out = s.getOutputStream();
                        out.write(answer.toByteArray());
                        out.flush();
                        // Keeps the connection open until the client closes it or sends another
                        // byte. The 5000 ms join in close() limits how long the test waits for
                        // this.
                        s.getInputStream().read();
                    } catch (Exception ignored) {
                        // the test fails on what the client got
                    }
                }
            });
            thread.start();
        }

        HappyCastDevice device() {
            HappyCastDevice device = new HappyCastDevice();
            device.setRemoteIPAddress("127.0.0.1");
            // Both the RAOP and mirror ports point at this one server, so either requester reaches
            // it.
            device.setRaopServicePort(server.getLocalPort());
            device.setMirrorServicePort(server.getLocalPort());
            return device;
        }

        @Override
        public void close() throws Exception {
            // Closing the server socket makes an accept still waiting for a connection throw. That
            // exception is caught in run(), so the thread ends and the join returns.
            server.close();
            thread.join(5000);
        }
    }
}
