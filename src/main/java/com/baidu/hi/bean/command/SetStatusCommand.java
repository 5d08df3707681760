/*
 * Builds the user:set request that updates the account's own status. The constructor adds the
 * current account's uid as a header. buildContent writes the status, the optional message and a
 * mobile_mode chosen by whether the app is visible, and each time it runs it also sets the shared
 * AppStateUtil.maxRetry.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.AppStateUtil;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * @Description the command to update self status
 */
public class SetStatusCommand extends ProtocolCommand {

    /** the new state */
    public final int status;

    private final String msg;

    /**
     * @param status the new state
     * @param msg status message appended after the state
     */
    public SetStatusCommand(int status, String msg) {
        super("user", "set", "2.0");
        this.status = status;
        this.msg = msg;
        putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
    }

    @Override
    protected String buildContent() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "user");
            serializer.startTag(null, "account");
            // Status 1 with msg "busy" becomes "1;busy"; a null msg leaves just "1".
            serializer.attribute(null, "status", "" + status + (msg == null ? "" : (";" + msg)));
            // Visible gives mobile_mode 1 and maxRetry 1; otherwise both become 2. Because this
            // runs inside buildContent, every buildRequest call overwrites maxRetry.
            if (AppStateUtil.isVisible()) {
                serializer.attribute(null, "mobile_mode", String.valueOf(1));
                AppStateUtil.maxRetry = 1;
            } else {
                serializer.attribute(null, "mobile_mode", String.valueOf(2));
                AppStateUtil.maxRetry = 2;
            }
            serializer.endTag(null, "account");
            serializer.endTag(null, "user");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException|IllegalStateException e) {
            LogUtil.e("UserSetStatus", "", e);
        }
        String result = writer.toString();
        // The text is read before closing, and closing a StringWriter does not clear it.
        IoUtils.closeQuietly(writer);
        LogUtil.d("UserSetStatus", "WWW" + result);
        return result;
    }
}
