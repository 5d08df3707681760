/*
 * Encodes command 41, which uploads one slice of an attachment. A fixed prefix holds the session,
 * seq, segment number, type and option flags, position, size, an end marker and 12 reserved bytes,
 * and the slice data follows it. This is the one command that overrides needsRealVersion, so its
 * header's realVersion depends on the attachment and on the audio format.
 */
package com.baidu.hi.attachment.command;

import com.baidu.hi.attachment.cache.AttachmentsSlice;
import com.baidu.hi.audio.AudioMessage;
import com.baidu.hi.utils.ByteUtil;
import com.baidu.hi.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AttachmentsSliceUploadCommand extends AttachmentCommand {

	private final AttachmentsSlice params;

	public AttachmentsSliceUploadCommand(AttachmentsSlice slice) {
		super((short) 1, (short) 41, slice.attachments.fromId, slice.attachments.toId, 0, 10240 /* 10K */);
		this.params = slice;
	}

	@Override
	public byte[] encodeBody() {

		byte[] encodeByte = null;

		ByteArrayOutputStream byStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byStream);

		try {
			// session
			dataStream.write(CommonUtils.longToBytes(params.attachments.sessionId));
			// seq序列/ key
			dataStream.write(CommonUtils.intToBytes(params.attachments.seq));
			// seg
			dataStream.write(ByteUtil.shortToBytes(params.seg));
			// type
			dataStream.write(params.attachments.typeFlag);
			// opt flag
			dataStream.write(params.attachments.optFlag);
			// position
			dataStream.write(CommonUtils.intToBytes(params.position));
			// size
			dataStream.write(CommonUtils.intToBytes(params.size));
			// isEnd
			byte tempByte = (byte)(params.isEnd ? 1 : 0 & 0xFF);
			// The end marker is 1 when isEnd is set and 0 otherwise.
			dataStream.write(tempByte);
			//reserved
			dataStream.write(new byte[12]);
			// data
			dataStream.write(params.data);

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
	protected boolean needsRealVersion() {
		// With no attachments object the header reports realVersion 1, and the check runs before
		// params.attachments is read below.
		if (params.attachments == null) {
			return true;
		}
		// realVersion 0 is sent when the attachment already has a matching header or when the
		// global AudioMessage.FORMAT is ".amr", and 1 is sent in every other case.
		if (params.attachments.hasMatchingHeader() || ".amr".equals(AudioMessage.FORMAT)) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public String describe() {
		// super.describe already appends type= with the class name, so the result holds two type=
		// entries, and its realVersion is the one set by the latest encodeHeader call.
		return super.describe() + ", type=" + params.attachments.typeFlag
				+ ", session=" + params.attachments.sessionId + ", seq=(" + params.attachments.seq + "," + params.seg + ")";
	}

	@Override
	public String getClassName() {
		return "AttachmentsSliceUploadCommand";
	}

}
