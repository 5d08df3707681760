/*
 * Sets the current user's card name in a group. The public constructor fills in the user's own
 * imid from AccountUtil as the member header. buildContent then writes a card element whose name
 * is the remark, with email and remark sent empty.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.xml.XmlSerializerImpl;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 设置群成员备注.
 * 
 */
public class GroupSetCard2Command extends GroupCommand {

	private final String remark;

	public static String commandKey() {
		return "group:" + "set_card2";
	}

	/**
	 * @param gid
	 *            群gid
	 * @param imid
	 *            需修改备注的群成员id
	 * @param remark
	 *            备注名
	 */
	private GroupSetCard2Command(final long gid, final long imid,
			final String remark) {
		super("set_card2", "1.0");

		this.putHeader("gid", Long.toString(gid));
		this.putHeader("member", Long.toString(imid));

		this.remark = remark;
	}

	/**
	 * @param gid
	 *            群gid
	 * @param remark
	 *            备注名
	 */
	public GroupSetCard2Command(final long gid, final String remark) {
		// Always targets the logged-in account; another member's imid can only be given through
		// the private constructor.
		this(gid, AccountUtil.getInstance().getImid(), remark);
	}

	@Override
	protected String buildContent() {
		// Uses the project's XmlSerializerImpl, and only IOException is caught, so any other
		// exception from the serializer reaches the caller.
		final XmlSerializer serializer = new XmlSerializerImpl();
		final StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			serializer.startTag(null, "card");
			serializer.attribute(null, "name", remark);
			serializer.attribute(null, "email", "");
			serializer.attribute(null, "remark", "");
			serializer.endTag(null, "card");
			serializer.endDocument();
		} catch (IOException e) {
			LogUtil.e("GroupSetCard2Command", e.toString());
		}

		return writer.toString();
	}
}
