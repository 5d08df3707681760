/*
 * Serializes an outgoing ImagePacket and writes it to the session in chunks of at most
 * MAX_UNIT_LEN bytes. When ImageProgressUtil deems the packet's service type sendable for the
 * session's task, it reports cumulative upload progress after each chunk.
 */
package com.baidu.hi.image;

import com.baidu.hi.utils.ImageProgressUtil;

import java.io.ByteArrayInputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 编码器;
 */
class ImageEncoder extends ProtocolEncoderAdapter {
    /**
     * 16 << 10 is 16384. A 40000-byte packet goes out as chunks of 16384, 16384 and 7232 bytes,
     * with progress reported as 16384, 32768 and 40000 of 40000.
     */
    private static final int MAX_UNIT_LEN = 16 << 10;

    @Override
    public void encode(IoSession pSession, Object pObject, ProtocolEncoderOutput pOut) throws Exception {
        final ImagePacket imagePacket = (ImagePacket) pObject;
        SessionImageState imgState = (SessionImageState) pSession.getAttribute("image");
        ImageTask imageTask = imgState.imageTask;
        boolean sendable = ImageProgressUtil.isSendable(imagePacket.header.serviceType, imageTask);
        final byte[] b = imagePacket.getBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        byte[] bytes = new byte[MAX_UNIT_LEN];
        int num;
        int len = 0;
        try {
            while ((num = bais.read(bytes)) != -1) {
                IoBuffer ib = IoBuffer.allocate(MAX_UNIT_LEN);
                ib.put(bytes, 0, num);
                ib.flip();
                pOut.write(ib);
                ib.free();
                if (sendable) {
                    len += num;
                    ImageProgressUtil.updateUploadProgress(imageTask, len, b.length);
                }
            }
            pOut.flush();
        } finally {
            bais.close();
        }
    }
}
