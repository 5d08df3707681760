/*
 * Rebuilds attachment-server replies from a MINA byte stream that may arrive in arbitrary
 * fragments, and emits one typed response per complete message. Each session's progress lives in a
 * DecodeState stored under a session attribute. A fixed 36-byte header is gathered first, and its
 * message type picks a fixed-size body part; for two of the three types, that part states how many
 * further bytes follow. Partial chunks are appended to the state, and doDecode returns false to
 * wait for more. Once a message is whole, the state is removed and header plus body go to the
 * matching parseMessage method.
 */
package com.baidu.hi.attachment;

import com.baidu.hi.attachment.cache.Attachments;
import com.baidu.hi.attachment.response.AttachmentsAuthenticationResponse;
import com.baidu.hi.attachment.response.AttachmentsResponse;
import com.baidu.hi.attachment.response.AttachmentsSliceDownloadResponse;
import com.baidu.hi.attachment.response.AttachmentsUploadStatusQueryResponse;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

class AttachmentDecoder extends CumulativeProtocolDecoder {

	/**
	 * Attribute name under which each session's in-progress DecodeState is stored; the class-name
	 * prefix keeps it apart from other attributes such as key_attachment.
	 */
	private static final String STATE_KEY = AttachmentDecoder.class.getName()
			+ ".STATE";

	@Override
	protected boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {
		// State survives between calls for the same session, so a message split across several
		// reads resumes where the last call stopped; a missing attribute means a new message
		// begins.
		DecodeState state = (DecodeState) session.getAttribute(STATE_KEY);
		if (state == null) {
			state = new DecodeState();
			session.setAttribute(STATE_KEY, state);
		}

		byte[] bb = null;
		int bodylength = 0;
		long reccount = 0;
		// Optional progress target for this session; when it is absent, no progress is reported.
		Attachments attachments = (Attachments) session
				.getAttribute("key_attachment");
		while (true) {
			// Re-read on every pass because each branch below consumes bytes from in.
			bodylength = in.remaining();

			// With one byte or none left, returning false tells the cumulative decoder to keep the
			// unread bytes and call again after the next read.
			if (bodylength <= 1) { // 剩余数据不足
				return false;
			}

			// Adds the bytes still buffered at this pass to the running total that is pushed to
			// the attachment report.
			reccount += bodylength;
			if (null != attachments) {
				attachments.report.setProgress(reccount);
			}

			if (!state.headerParsed) { // 没有包头
				// A short fragment is appended to the partial header and length drops by its size;
				// for example, 20 bytes of the initial 36 leaves 16 still needed.
				if (bodylength < state.length) { // 不够一个包头
					byte[] bheader_temp = null;
					bb = new byte[bodylength];
					in.get(bb);
					bheader_temp = new byte[state.header.length + bb.length];
					System.arraycopy(state.header, 0, bheader_temp, 0,
							state.header.length);
					System.arraycopy(bb, 0, bheader_temp, state.header.length,
							bb.length);
					state.header = bheader_temp; // 将本次解析到的数据暂时保存
					state.headerParsed = false; // 表明包头还没有完整
					state.length = (state.length - bb.length); // 下次解析需要的包长度
					return false; // 返回，等待下次解析。
				}

				// Here length is exactly the rest of the header, so only header bytes are taken
				// and any body bytes after them stay in the buffer.
				bb = new byte[state.length];
				in.get(bb); // 取一个包头的数据
				bodylength -= bb.length; // 还剩下的数据总长度。下标已自增

				// 保存包头数据。
				// 进入body解析时需要用到包头中的数据
				byte temp[] = null;
				temp = new byte[state.header.length + bb.length];
				System.arraycopy(state.header, 0, temp, 0, state.header.length);
				System.arraycopy(bb, 0, temp, state.header.length, bb.length);
				state.header = temp;

				state.headerParsed = true; // 包头已经解析完整了

				// 计算状态与包体内容.
				DataInputStream dataInput = new DataInputStream(
						new ByteArrayInputStream(state.header));
				try {
					// The first 16-bit value is skipped and the second is the message type, which
					// sets the size of the body part read next: 26 bytes for 0x8006, 42 for 0x002C
					// and 60 for 0x8029. An unknown type leaves length unchanged and is rejected
					// below.
					CommonUtils.readShort(dataInput);
					state.messageType = CommonUtils.readShort(dataInput); // 报文类型
					// A 0x8006
					// B 0x002C
					// C 0x8029
					if (state.messageType == (short) 0x8006) {
						state.length = 26;
					} else if (state.messageType == (short) 0x002C) {
						state.length = 42;
					} else if (state.messageType == (short) 0x8029) {
						state.length = 60;
					}
				} catch (IOException e) {
					LogUtil.e("AttachmentsBaiduHiDecoder", "doDecode", e);
				} finally {
					dataInput.close();
				}

				// 可能有这种情况，刚好一个包头一个包头的连过来
				// 那下次进来的时候 in.remaining() <= 1, 已经在上面处理了
				if (bodylength == 0) { // 数据正好处理完了，返回false，等待再次接收数据
					// The header ended exactly at the buffer's end; headerParsed is already true,
					// so the next call goes straight to the body.
					return false;
				}
			}

			// 如果已解析完了，则重新解析
			if (state.complete) {
				continue;
			}

			// Type 0x8006 has a fixed 26-byte body, collected across calls with length counting
			// down what is missing, then turned with the header into an authentication response.
			if (state.messageType == (short) 0x8006) {
				if (bodylength >= state.length) {
					bb = new byte[state.length];
					in.get(bb);
					byte temp[] = null;
					temp = new byte[state.body.length + bb.length];
					System.arraycopy(state.body, 0, temp, 0, state.body.length);
					System.arraycopy(bb, 0, temp, state.body.length, bb.length);
					state.body = temp;

					state.complete = true; // 包体解析完整。

					AttachmentsResponse response = parseMessageA(state.header,
							state.body);
					// Removing the state before writing means the next doDecode call, which the
					// cumulative decoder makes while bytes remain after a true return, begins a
					// new 36-byte header.
					session.removeAttribute(STATE_KEY);
					out.write(response);
					return true; // 返回，表明一条消息解析完毕。
				} else {
					// Not enough data yet: take everything available, append it, and lower length
					// so the next call asks only for the remainder.
					bb = new byte[bodylength];
					in.get(bb);
					byte temp[] = null;
					temp = new byte[state.body.length + bb.length];
					System.arraycopy(state.body, 0, temp, 0, state.body.length);
					System.arraycopy(bb, 0, temp, state.body.length, bb.length);
					state.body = temp;

					state.complete = false;
					state.length = (state.length - bb.length); // 下次解析需要的包长度
					return false;
				}
			} else if (state.messageType == (short) 0x002C) {
				// Type 0x002C is read in two stages: bodyParsed false means the 42-byte prefix is
				// still being gathered; true means the tail whose size the prefix gave is being
				// gathered.
				if (state.bodyParsed == false) {
					if (bodylength >= state.length) {
						bb = new byte[state.length];
						in.get(bb);
						byte temp[] = null;
						temp = new byte[state.body.length + bb.length];
						System.arraycopy(state.body, 0, temp, 0,
								state.body.length);
						System.arraycopy(bb, 0, temp, state.body.length,
								bb.length);
						state.body = temp;
						state.bodyParsed = true;

						DataInputStream dataInputbody = new DataInputStream(
								new ByteArrayInputStream(state.body));
						try {
							// The prefix holds a long, an int, 16 raw bytes, a long and a short
							// (38 bytes), then two shorts at body offsets 38 and 40 that give the
							// tail size.
							CommonUtils.readLong(dataInputbody);
							CommonUtils.readInt(dataInputbody);
							dataInputbody.read(new byte[16]);

							CommonUtils.readLong(dataInputbody);
							CommonUtils.readShort(dataInputbody);
							// 剩余包体的长度
							state.length = (CommonUtils
									.readShort(dataInputbody) * 4
									+ 12
									+ CommonUtils.readShort(dataInputbody) * 4);
							// A negative size, which the signed shorts can produce, clears the
							// state and aborts decoding with an exception.
							checkBodyLength(session, state.length);
						} catch (IOException e) {
							LogUtil.e("AttachmentsBaiduHiDecoder",
									"doDecode", e);
						} finally {
							dataInputbody.close();
						}
						// Loops back with bodyParsed set so the tail is taken from what is left in
						// the buffer, or waits if too little remains.
						continue; // 继续解析剩余的包体
					}
					bb = new byte[bodylength];
					in.get(bb);
					byte temp[] = null;
					temp = new byte[state.body.length + bb.length];
					System.arraycopy(state.body, 0, temp, 0,
							state.body.length);
					System.arraycopy(bb, 0, temp, state.body.length,
							bb.length);
					state.body = temp;

					state.complete = false;
					state.bodyParsed = false; // 还需要解析包体呢
					state.length = (state.length - bb.length); // 下次解析需要的包长度
					return false;
				} else if (bodylength >= state.length) {
					bb = new byte[state.length];
					in.get(bb);
					byte temp[] = null;
					temp = new byte[state.body.length + bb.length];
					System.arraycopy(state.body, 0, temp, 0, state.body.length);
					System.arraycopy(bb, 0, temp, state.body.length, bb.length);
					state.body = temp;

					state.complete = true;

					AttachmentsResponse response = parseMessageB(state.header,
							state.body);
					session.removeAttribute(STATE_KEY);
					out.write(response);
					return true;
				} else {
					bb = new byte[bodylength];
					in.get(bb);
					byte temp[] = null;
					temp = new byte[state.body.length + bb.length];
					System.arraycopy(state.body, 0, temp, 0, state.body.length);
					System.arraycopy(bb, 0, temp, state.body.length, bb.length);
					state.body = temp;

					state.complete = false;
					state.length = (state.length - bb.length); // 下次解析需要的包长度
					return false;
				}
			} else if (state.messageType == (short) 0x8029) {
				// Type 0x8029 follows the same two-stage pattern with a 60-byte prefix, but its
				// tail size is an int field, and some file types have no tail.
				if (state.bodyParsed == false) {
					if (bodylength >= state.length) {
						bb = new byte[state.length];
						in.get(bb);
						byte temp[] = null;
						temp = new byte[state.body.length + bb.length];
						System.arraycopy(state.body, 0, temp, 0,
								state.body.length);
						System.arraycopy(bb, 0, temp, state.body.length,
								bb.length);
						state.body = temp;
						state.bodyParsed = true;

						DataInputStream dataInputbody = new DataInputStream(
								new ByteArrayInputStream(state.body));
						try {
							// Reads a long, 16 bytes, a long, the file-type short, a short, an
							// int, the tail-length int and an int (48 bytes); the prefix's last 12
							// bytes are not read here but remain in the body.
							CommonUtils.readLong(dataInputbody);
							dataInputbody.read(new byte[16]);

							CommonUtils.readLong(dataInputbody);
							short ft = CommonUtils.readShort(dataInputbody); // 文件类型
							CommonUtils.readShort(dataInputbody);
							CommonUtils.readInt(dataInputbody);
							state.length = CommonUtils.readInt(dataInputbody); // 剩余包体的长度
							CommonUtils.readInt(dataInputbody);

							// File types 1 and 2 end the message at the prefix, so the response is
							// emitted without reading a tail, whatever the length field says.
							if (ft == 1 || ft == 2) {
								state.complete = true;
								AttachmentsResponse response = parseMessageC(
										state.header, state.body);
								session.removeAttribute(STATE_KEY);
								out.write(response);
								return true;
							}
							// For other file types, a negative tail length aborts decoding as it
							// does for 0x002C.
							checkBodyLength(session, state.length);
						} catch (IOException e) {
							LogUtil.e("AttachmentsBaiduHiDecoder",
									"doDecode", e);
						} finally {
							dataInputbody.close();
						}
						continue; // 继续解析剩余的包体
					}
					bb = new byte[bodylength];
					in.get(bb);
					byte temp[] = null;
					temp = new byte[state.body.length + bb.length];
					System.arraycopy(state.body, 0, temp, 0,
							state.body.length);
					System.arraycopy(bb, 0, temp, state.body.length,
							bb.length);
					state.body = temp;

					state.complete = false;
					state.bodyParsed = false; // 还需要解析包体呢
					state.length = (state.length - bb.length); // 下次解析需要的包长度
					return false;
				} else if (bodylength >= state.length) {
					bb = new byte[state.length];
					in.get(bb);
					byte temp[] = null;
					temp = new byte[state.body.length + bb.length];
					System.arraycopy(state.body, 0, temp, 0, state.body.length);
					System.arraycopy(bb, 0, temp, state.body.length, bb.length);
					state.body = temp;

					state.complete = true;

					AttachmentsResponse response = parseMessageC(state.header,
							state.body);
					session.removeAttribute(STATE_KEY);
					out.write(response);
					return true;
				} else {
					bb = new byte[bodylength];
					in.get(bb);
					byte temp[] = null;
					temp = new byte[state.body.length + bb.length];
					System.arraycopy(state.body, 0, temp, 0, state.body.length);
					System.arraycopy(bb, 0, temp, state.body.length, bb.length);
					state.body = temp;

					state.complete = false;
					state.length = (state.length - bb.length); // 下次解析需要的包长度
					return false;
				}
			} else {
				// Any other type clears the session state and fails decoding, so a later call
				// starts over at a new header.
				session.removeAttribute(STATE_KEY);
				throw new ProtocolDecoderException("Unknown message type: "
						+ state.messageType);
			}
		}
	}

	/**
	 * Rejects only negative values, so zero passes; the state is cleared before throwing so the
	 * session does not keep a half-filled DecodeState.
	 */
	private static void checkBodyLength(IoSession session, int length)
			throws ProtocolDecoderException {
		if (length < 0) {
			session.removeAttribute(STATE_KEY);
			throw new ProtocolDecoderException("Invalid body length: "
					+ length);
		}
	}

	/**
	 * Progress of one message for one session; header and body grow by array copies as fragments
	 * arrive.
	 */
	static class DecodeState {

		byte[] header = new byte[0];
		boolean headerParsed = false; // 表明是否创建了完整的包头，只有创建了包头才能开始创建包体。
		boolean complete = false; // 包是否完全接收，是否取到所有完整了数据
		boolean bodyParsed = false; // 是否取过包体的头
		/**
		 * Starts at the header size of 36, then becomes the size of the next body part and counts
		 * down as fragments arrive.
		 */
		int length = 36; // 下次解析还需要的长度
		/**
		 * Set from the header and stays 0 until then.
		 */
		short messageType = 0;
		byte[] body = new byte[0]; // 包体

	}

	/**
	 * Each parseMessage method joins header and body into one array and parses the common response
	 * from it. It then hands that result to the type-specific parser: authentication here, upload
	 * status in B, slice download in C.
	 */
	private AttachmentsResponse parseMessageA(byte[] bheader, byte[] bbodymsg) {
		byte[] bb = null;
		bb = new byte[bheader.length + bbodymsg.length];
		System.arraycopy(bheader, 0, bb, 0, bheader.length);
		System.arraycopy(bbodymsg, 0, bb, bheader.length, bbodymsg.length);

		AttachmentsResponse response = AttachmentsResponse.parse(bb);

		return AttachmentsAuthenticationResponse.parseAuthentication(response);
	}

	private AttachmentsResponse parseMessageB(byte[] bheader, byte[] bbodymsg) {
		byte[] bb = null;
		bb = new byte[bheader.length + bbodymsg.length];
		System.arraycopy(bheader, 0, bb, 0, bheader.length);
		System.arraycopy(bbodymsg, 0, bb, bheader.length, bbodymsg.length);

		AttachmentsResponse response = AttachmentsResponse.parse(bb);

		return AttachmentsUploadStatusQueryResponse.parseUploadStatus(response);
	}

	private AttachmentsResponse parseMessageC(byte[] bheader, byte[] bbodymsg) {
		byte[] bb = null;
		bb = new byte[bheader.length + bbodymsg.length];
		System.arraycopy(bheader, 0, bb, 0, bheader.length);
		System.arraycopy(bbodymsg, 0, bb, bheader.length, bbodymsg.length);

		AttachmentsResponse response = AttachmentsResponse.parse(bb);

		return AttachmentsSliceDownloadResponse.parseSliceDownload(response);
	}

}
