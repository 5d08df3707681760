/*
 * Encodes command 42, which asks to download chosen segments of a stored attachment. The body
 * carries the session id, the md5 hex string packed into raw bytes, the file id, a fixed
 * last-segment size of 7680, the segment count and 12 zero bytes. After these comes one pair of
 * shorts for each entry of params.segments, and describe lists the same pairs.
 */
package com.baidu.hi.attachment.command;

import com.baidu.hi.attachment.cache.AttachmentsRequest;
import com.baidu.hi.utils.ByteUtil;
import com.baidu.hi.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

public class AttachmentsSliceDownloadRequestCommand extends AttachmentCommand {

	private final AttachmentsRequest params;

	public AttachmentsSliceDownloadRequestCommand(AttachmentsRequest request) {
		super((short) 1, (short) 42, request.attachments.fromId, request.attachments.toId, 0, 10240);
		this.params = request;
	}

	@Override
	public byte[] encodeBody() {
		ByteArrayOutputStream byStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byStream);

		byte[] encodeByte = null;
		try {
			// session
			dataStream.write(CommonUtils.longToBytes(params.attachments.sessionId));
			// 散列值
			dataStream.write(md5ToBytes(params.attachments.md5));
			// fid
			dataStream.write(CommonUtils.longToBytes(params.attachments.fid));
			// lastSegmentSize
			dataStream.write(ByteUtil.shortToBytes((short) 7680));
			// segmentCount
			dataStream.write(ByteUtil.shortToBytes(params.segmentCount));
			// 12
			dataStream.write(new byte[12]);
			//写所有段的信息
			for (short[] seg : params.segments) {
				// Each entry adds 4 bytes, and the count field above comes from segmentCount, not
				// from the length of this array.
				dataStream.write(ByteUtil.shortToBytes(seg[0]));
				dataStream.write(ByteUtil.shortToBytes(seg[1]));
			}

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

	/**
	 * Lowercases the string, then packs each two hex characters into one byte; for example "1f"
	 * gives 1<<4 | 15 = 31. A 32-character digest yields 16 bytes, a trailing odd character is
	 * dropped, and null or empty input returns null.
	 */
	private byte[] md5ToBytes(String s) {
		byte[] bytes = null;
		if (s != null && !s.isEmpty()) {
			s = s.toLowerCase(Locale.getDefault());
			final int len = s.length();
			final int byteLen = len / 2;
			final char[] chars = s.toCharArray();
			bytes = new byte[byteLen];
			for (int i = 0; i < byteLen; i++) {
				int idx = i * 2;
				bytes[i] = (byte)(hexCharToNibble(chars[idx]) << 4 | hexCharToNibble(chars[idx + 1]));
			}
		}
		return bytes;
	}

	private byte hexCharToNibble(char ch) {
		// A character's position in the lowercase hex alphabet is its nibble value, so 'c' gives
		// 12.
		return (byte) "0123456789abcdef".indexOf(ch);
	}


	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder("sessionId=" + params.attachments.sessionId + ",count=" + params.segmentCount + ";range=");
		for (short[] seg : params.segments) {
			// Each pair prints as first#second followed by an ideographic comma, and the comma
			// also follows the last pair.
			sb.append(seg[0]).append("#").append(seg[1]).append("\u3001");
		}
		return sb.toString();
	}

	@Override
	public String getClassName() {
		return "AttachmentsSliceDownloadRequestCommand";
	}

}
