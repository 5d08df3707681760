/*
 * Gives MINA a single decoder and encoder, created once in the constructor and returned for every
 * session. The decoder keeps each session's partial-message progress in session attributes rather
 * than in its own fields.
 */
package com.baidu.hi.attachment;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

class AttachmentCodecFactory implements ProtocolCodecFactory {

	private final AttachmentDecoder decoder;
	private final AttachmentEncoder encoder;

	public AttachmentCodecFactory() {
		decoder = new AttachmentDecoder();
		encoder = new AttachmentEncoder();
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession s) {
		return decoder;
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession s) {
		return encoder;
	}

}
