/*
 * Builds command 6, which authenticates an attachment session, from the AttachmentsInfo values.
 * The 25-byte body holds the session id, the creation time, a read flag and 12 reserved zero
 * bytes, and the header carries fromId, toId and a 10240 buffer size.
 */
package com.baidu.hi.attachment.command;

import com.baidu.hi.attachment.cache.AttachmentsInfo;
import com.baidu.hi.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AttachmentsAuthenticationCommand extends AttachmentCommand {

	private final AttachmentsInfo params;

	public AttachmentsAuthenticationCommand(AttachmentsInfo params) {
		// Major version 1 and flags 0 are fixed, and the header's uid slot receives toId.
		super((short) 1, (short) 6, params.fromId, params.toId, 0, 10240 /* 10K */);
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
			// last
			dataStream.write(CommonUtils.intToBytes((int)params.createTime));
			// type
			byte tempByte = (byte) (params.isRead ? 1 : 0 & 0xFF);
			// createTime is cast to int, so only its low 32 bits are written, and this flag byte
			// is 1 when isRead is set and 0 otherwise.
			dataStream.write(tempByte);
			//reserved
			dataStream.write(new byte[12]);

			dataStream.flush();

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
		return "AttachmentsAuthenticationCommand";
	}

}
