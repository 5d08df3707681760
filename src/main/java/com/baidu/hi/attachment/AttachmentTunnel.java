/*
 * Keeps one MINA socket connection per attachment type and sends authentication requests over it.
 * connect tears down any earlier session and connector, then builds a new connector with the
 * attachment codec and an event handler tagged with this type. It waits for the connection, then
 * takes the type's next pending Attachments and stores it on the session under "key_attachment".
 * send, close, getAttachment and the event handler all read that attribute, so progress and error
 * codes go to the attachment that was current when the session opened.
 */
package com.baidu.hi.attachment;

import com.baidu.hi.attachment.cache.Attachments;
import com.baidu.hi.attachment.request.AttachmentsAuthRequest;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;

import java.net.InetSocketAddress;
import java.util.HashMap;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 附件数据通道
 */
public class AttachmentTunnel {

    private final String host;
    private final int port;
    private final String type;

    private IoConnector connector;
    private ConnectFuture connectFuture;
    private IoSession session;

    /**
     * Tunnels are cached by type alone, and only the synchronized obtain touches this map.
     */
    private static final HashMap<String, AttachmentTunnel> TUNNELS = new HashMap<>();

    private AttachmentTunnel(String ip, int port, String type) {
        this.host = ip;
        this.port = port;
        this.type = type;
    }

    /**
     * The first call for a type fixes host and port; later calls with another ip or port get the
     * existing tunnel unchanged.
     */
    public static synchronized AttachmentTunnel obtain(String ip, int port, String type) {
        AttachmentTunnel tunnel = TUNNELS.get(type);
        if (tunnel == null) {
            tunnel = new AttachmentTunnel(ip, port, type);
            TUNNELS.put(type, tunnel);
        }
        return tunnel;
    }

    public synchronized void open() {
        connect(1);
    }

    public synchronized void connect(int workCount) {
        // close disposes an active connector and the check below disposes an inactive one, so
        // connector is always null by the next check and every call builds a fresh connector.
        close("close for open");
        if (connector != null && !connector.isActive()) {
            connector.dispose();
            connector = null;
        }
        if (connector == null || !connector.isActive()) {
            // A workCount of zero or less becomes one processor thread; connect(0) and connect(1)
            // both use one.
            connector = new NioSocketConnector(workCount <= 0 ? 1 : workCount);
            connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new AttachmentCodecFactory()));
            connector.setConnectTimeoutMillis(60000);
            AttachmentTunnelEventHandler eventHandler = new AttachmentTunnelEventHandler();
            eventHandler.type = type;
            connector.setHandler(eventHandler);
        }
        connectFuture = connector.connect(new InetSocketAddress(host, port));
        // Blocks the caller for up to 60 seconds, the same as the connect timeout, and ignores
        // interrupts.
        connectFuture.awaitUninterruptibly(60000);
        session = connectFuture.getSession();
        Attachments attachments = AttachmentsClientManager.getInstance(type).pollNextAttachment();
        if (attachments != null) {
            if (session != null) {
                // Stored on the session so close, send, getAttachment and the event handler can
                // report on this attachment.
                session.setAttribute("key_attachment", attachments);
            }
        }
    }

    public boolean send(final AttachmentsAuthRequest request) {
        LogUtil.w("Attachments", "send AttachmentsPacket length=" + request.getBytes().length);
        try {
            // Both the connect future and the session must report connected; otherwise nothing is
            // written and false is returned.
            if (connectFuture != null && connectFuture.isConnected() && session != null && session.isConnected()) {
                WriteFuture writeFuture = session.write(request);
                Attachments attachment = getAttachment();
                if (attachment != null) {
                    // Progress is the session's written byte count, read right after the write is
                    // queued, so it may not yet include this request.
                    attachment.report.setProgress(session.getWrittenBytes());
                }
                writeFuture.addListener(new IoFutureListener<IoFuture>() {

                    @Override
                    public void operationComplete(IoFuture future) {
                        LogUtil.w("Attachments", "send Complete " + request.getDescription());
                    }
                });
                // true means the request was queued, not that it was delivered; the listener above
                // only logs.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.w("Attachments", "send end false");
        return false;
    }

    public void close(final String reason) {
        LogUtil.w("Attachments", "AttachmentTunnel close : " + reason);
        if (session != null) {
            // Before closing, the session's attachment gets error code 7 for "audio" or 5 for
            // "audio_download", and connect's own close does this too.
            Attachments attachments = (Attachments) session.getAttribute("key_attachment");
            if (attachments != null) {
                if (attachments.type.equals("audio")) {
                    attachments.report.setErrorCode(7);
                } else if (attachments.type.equals("audio_download")) {
                    attachments.report.setErrorCode(5);
                }
            }
            // true closes the session at once instead of waiting for queued writes.
            session.close(true);
            session = null;
        }
        if (connector != null && connector.isActive()) {
            connector.dispose();
            connector = null;
        }
    }

    public String getAddress() {
        return host + ":" + port;
    }

    boolean isReady() {
        // Ready only when the device has network, NetManager's connection is up, and both the
        // connect future and the session report connected.
        return
                NetworkUtil.isConnected()
                        && NetManager.getInstance().isConnected()
                        && isConnected()
                        && isSessionConnected();
    }

    private boolean isConnected() {
        return connectFuture != null && connectFuture.isConnected();
    }

    private boolean isSessionConnected() {
        return session != null && session.isConnected();
    }

    /**
     * Returns null when no session is open or when nothing was stored on it.
     */
    public Attachments getAttachment() {
        if (session != null) {
            return (Attachments) session.getAttribute("key_attachment");

        } else {
            return null;
        }
    }
}
