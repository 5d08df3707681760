/*
 * Replies to a group transfer request using version 1.1 of the method. The gid goes in a header,
 * and buildContent writes a transfer_ack element with the request sequence id and the agree value.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Transfer ack命令.
 * 
 *
 */
public class GroupTransferAckCommand extends GroupCommand {
	public final int reqSeqId;
	public final int agree;
	public final long gid;

	public static String commandKey() {
		return "group:" + "transfer_ack";
	}

	/**
	 * Notification key "group:transfer_ack_notify".
	 */
	public static String notifyCommandKey() {
		return commandKey() + "_notify";

	}

	/**
	 * 构造方法.
	 * 
	 * @param auId 用户id
	 * @param gid 群id
	 * @param agree 是否同意
	 * @param reqSeqId 请求跟踪id
	 */
	public GroupTransferAckCommand(long auId, final long gid, final int agree, final int reqSeqId) {
		super("transfer_ack", "1.1");

		this.gid = gid;

		this.agree = agree;
		this.reqSeqId = reqSeqId;

		this.putHeader("gid", String.valueOf(this.gid));
	}

	@Override
	protected String buildContent() {
		final XmlSerializer serializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			serializer.startTag(null, "transfer_ack");

			serializer.attribute(null, "req_seq_id", String.valueOf(this.reqSeqId));
			serializer.attribute(null, "agree", String.valueOf(this.agree));

			serializer.endTag(null, "transfer_ack");

			serializer.endDocument();
		} catch (IllegalArgumentException | IOException | IllegalStateException e) {
			LogUtil.e("GroupSysMsgJoinAckCommand", "", e);
		}
		return writer.toString();
	}
}
