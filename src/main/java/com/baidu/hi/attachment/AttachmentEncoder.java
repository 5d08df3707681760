/*
 * Turns each outgoing message, expected to be an AttachmentsAuthRequest, into its byte form and
 * writes it to the session at once.
 */
package com.baidu.hi.attachment;

import com.baidu.hi.attachment.request.AttachmentsAuthRequest;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

class AttachmentEncoder extends ProtocolEncoderAdapter {

	@Override
	public void encode(IoSession session, Object message,
                       ProtocolEncoderOutput out) {

		// Any other message type fails this cast with a ClassCastException.
		AttachmentsAuthRequest request = (AttachmentsAuthRequest) message;
		IoBuffer buffer = IoBuffer.allocate(100).setAutoExpand(true);
		buffer.put(request.getBytes());
		// Flipping makes the written bytes readable from the start before the buffer is handed on.
		buffer.flip();
		out.write(buffer);
		out.flush();
	}

}
