/*
 * Tells the server the client is ready after login. The uid header comes from the current account.
 * buildContent writes a login/user element carrying the app id, the current status, the package
 * version, a locale id, the MobileUtil.getImei value as pc_hash, and an ability bit mask.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MobileUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 通知PS已经准备好接受命令和通知.
 * 
 */
public class LoginReadyCommand extends UserCommand {

	public static String commandKey() {
	    return "user:login_ready";
	}

	private final boolean ready;

	public LoginReadyCommand(final boolean ready) {
		super("login_ready", "3.2");
		this.ready = ready;
		this.putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
	}

	@Override
	protected String buildContent() {
		final XmlSerializer serializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			serializer.startTag(null, "login");

			serializer.startTag(null, "user");

			if ("com.baidu.hi.duenergy".contains("duenergy")) {
				serializer.attribute(null, "appid", "1");
			}
			// The status is read from AccountUtil's current user when the body is built, not at
			// construction.
			serializer.attribute(null, "status", "" + AccountUtil.getInstance().getNowUser().userStatus);
			serializer.attribute(null, "imversion", UserAccount.getPackageVersion());
			serializer.attribute(null, "localeid", "2052");
			serializer.attribute(null, "pc_hash", MobileUtil.getImei(HiApplication.context));
			// 能力位: 最低位取决于 ready
			serializer.attribute(null, "ability",
			        Integer.toString((ready ? 1 : 0) | 2 | 4 | 8 | 256 | 1024));
			// The ability value above is 1295 when ready and 1294 otherwise, because
			// 2|4|8|256|1024 is 1294.
			serializer.endTag(null, "user");
			serializer.endTag(null, "login");
			serializer.endDocument();
		} catch (IllegalArgumentException | IOException | IllegalStateException e) {
			LogUtil.e("LoginReadyCommand", "", e);
		}

		// The finished XML, including pc_hash, is logged at debug level before being returned.
		LogUtil.d("LoginReadyCommand", writer.toString());
		return writer.toString();
	}
}
