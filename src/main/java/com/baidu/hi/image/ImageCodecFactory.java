/*
 * Supplies the MINA codec pair for image connections. It creates one decoder and one encoder up
 * front and returns the same two for every session, so any state they keep in fields is shared by
 * all sessions.
 */
package com.baidu.hi.image;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 编码和解码的工厂
 */

class ImageCodecFactory implements ProtocolCodecFactory  {
    private final ImageDecoder decoder;

    private final ImageEncoder encoder;

    public ImageCodecFactory() {
        this.decoder = new ImageDecoder();
        this.encoder = new ImageEncoder();
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }
}
