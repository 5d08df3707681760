/*
 * Encodes command 45, which cancels an upload. The body is 12 bytes, the 8-byte session id
 * followed by the 4-byte seq, and the header uses major version 1, flags 0 and a 10240 buffer
 * size.
 */
package com.baidu.hi.attachment.command;

import com.baidu.hi.attachment.cache.Attachments;
import com.baidu.hi.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AttachmentsUploadCancelCommand extends AttachmentCommand {

	private final Attachments params;

	public AttachmentsUploadCancelCommand(Attachments params) {
		// The body layout is the same as in AttachmentsUploadStatusQueryCommand, so only this
		// command id, 45, tells the two apart.
		super((short)1, (short) 45, params.fromId, params.toId, 0, 10240 /* 10K */);
		this.params = params;
	}

	@Override
	public byte[] encodeBody() {

		byte[] encodeByte = null;

		ByteArrayOutputStream byStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byStream);

		try {
			// session
			dataStream.write(CommonUtils.longToBytes(params.sessionId));
			// seq序列
			dataStream.write(CommonUtils.intToBytes(params.seq));


			dataStream.flush();

			// encodeByte is assigned only after the flush, so a failed write leaves the method
			// returning null.
			encodeByte = byStream.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				dataStream.close();
				byStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return encodeByte;
	}

	@Override
	public String getClassName() {
		return "AttachmentsUploadCancelCommand";
	}

}
