/*
 * Base for the attachment protocol commands. Subclasses pass fixed header values to the
 * constructor and supply encodeBody, and encodeHeader turns those values into a fixed-layout
 * header. The realVersion field is set only inside encodeHeader, from needsRealVersion, so
 * describe reports the true value only after the header has been encoded and reads 0 before that.
 */
package com.baidu.hi.attachment.command;

import com.baidu.hi.utils.ByteUtil;
import com.baidu.hi.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AttachmentCommand {

	private short realVersion;

	private final short majorVersion;

	private final short commandId;

	private final short maxPacketSize;

	private final long fromId;

	private final long uid;

	private final int flags;

	private final int bufferSize;

	private static final boolean USE_REAL_VERSION = false;

	AttachmentCommand(short majorVersion, short commandId, long fromId, long uid, int flags, int bufferSize) {
		this.majorVersion = majorVersion;
		this.commandId = commandId;
		this.fromId = fromId;
		this.uid = uid;
		this.flags = flags;
		this.bufferSize = bufferSize;
		// Every command advertises 4096 as its maximum packet size, and no constructor argument
		// can change it.
		maxPacketSize = 4096;
	}

	public byte[] encodeHeader() {

		byte[] encodeHeader = null;

		// USE_REAL_VERSION is false, so this writes 0 unless a subclass overrides
		// needsRealVersion.
		realVersion = needsRealVersion() ? (short)1 : (short)0;

		ByteArrayOutputStream byStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byStream);

		// The header is a fixed 36 bytes: four shorts, fromId in 4 bytes (the int cast keeps only
		// its low 32 bits), 4 zero bytes, flags, bufferSize, uid in 8 bytes and 4 final zero
		// bytes.
		try {

			// majorVersion
			dataStream.write(ByteUtil.shortToBytes(majorVersion));
			// command Id
			dataStream.write(ByteUtil.shortToBytes(commandId));
			// max Packet size
			dataStream.write(ByteUtil.shortToBytes(maxPacketSize));
			// real version
			dataStream.write(ByteUtil.shortToBytes(realVersion));
			// from id
			dataStream.write(CommonUtils.intToBytes((int)fromId));
			// 4 byte
			dataStream.write(new byte[4]);
			// flags
			dataStream.write(CommonUtils.intToBytes(flags));
			// buffer size
			dataStream.write(CommonUtils.intToBytes(bufferSize));
			// uid
			dataStream.write(CommonUtils.longToBytes(uid));
			// 4 byte
			dataStream.write(new byte[4]);

			dataStream.flush();

			encodeHeader = byStream.toByteArray();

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

		// Null is returned only if a write failed, because the array is assigned after the flush.
		return encodeHeader;
	}

	public abstract byte[] encodeBody();

	boolean needsRealVersion() {
		return USE_REAL_VERSION;
	}

	public String describe() {
		return "realVersion=" + realVersion + ", type=" + getClassName();
	}

	String getClassName() {
		return getClass().getName();
	}

}
