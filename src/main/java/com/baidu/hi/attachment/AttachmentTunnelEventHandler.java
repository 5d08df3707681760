/*
 * Receives the tunnel's MINA session events. Decoded responses go to the client manager for this
 * handler's type. Errors close the session and stop that type's uploads, and both errors and idle
 * events record an error code on the attachment stored under "key_attachment".
 */
package com.baidu.hi.attachment;

import com.baidu.hi.attachment.cache.Attachments;
import com.baidu.hi.attachment.response.AttachmentsResponse;
import com.baidu.hi.utils.LogUtil;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketSessionConfig;

class AttachmentTunnelEventHandler extends IoHandlerAdapter {
    // type="audio" 或 "audio_download"
    public String type = "";

    @Override
    public void messageReceived(final IoSession session, final Object message) {
        // The codec is expected to emit only AttachmentsResponse objects; the extra "" and 0
        // arguments are passed unchanged to handleResponse.
        AttachmentsResponse resp = (AttachmentsResponse) message;
        if (resp != null) {
            LogUtil.w("Attachments", "messageReceived=>" + resp.toString());
            AttachmentsClientManager.getInstance(type).handleResponse(resp, "", 0);
        }
    }

    @Override
    public void exceptionCaught(final IoSession session, final Throwable cause) {
        LogUtil.e("Attachments", "exceptionCaught:", cause);
        // Closes first, then stops uploads, then reuses handleIdle so an exception records the
        // same error codes as an idle session.
        session.close(true);
        AttachmentsClientManager.getInstance(type).stopTunnelUploads();
        handleIdle(session);
    }

    @Override
    public void sessionCreated(IoSession session) {
        LogUtil.d("Attachments", "sessionCreated");
        SocketSessionConfig sessionConfig = (SocketSessionConfig) session.getConfig();
        sessionConfig.setKeepAlive(true);
        // Keep-alive probes stay on, and a linger of zero makes close reset the connection and
        // discard any unsent data.
        sessionConfig.setSoLinger(0); // as soon as possible
    }

    @Override
    public void sessionOpened(IoSession session) {
    }

    @Override
    public void sessionIdle(final IoSession session, final IdleStatus status) {
        handleIdle(session);
    }
    
    @Override
    public void sessionClosed(IoSession session) {
        LogUtil.w("Attachments", "AttachmentsTunnelEventHandler::sessionClosed!");
    }

    private void handleIdle(IoSession session) {
        LogUtil.w("Attachments", "AttachmentsTunnelEventHandler::sessionIdle!");
        // Records 5 for "audio" and 4 for "audio_download"; other types, or a session with no
        // attachment, are left alone.
        Attachments attachments = (Attachments) session.getAttribute("key_attachment");
        if (attachments != null) {
            if (attachments.type.equals("audio")) {
                attachments.report.setErrorCode(5);
            } else if (attachments.type.equals("audio_download")) {
                attachments.report.setErrorCode(4);
            }
        }
    }
}
