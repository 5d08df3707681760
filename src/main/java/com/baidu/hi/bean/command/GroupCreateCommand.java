/*
 * Builds the version 2.0 group create request. The constructor stores the group name, the
 * description, the optional verification values and the inner-group flag. It puts each non-blank
 * verification value into a header. buildContent then writes a create_group element holding
 * group_info and, when a user was logged in, creator_info. The creator is read once when the
 * command is built, not when the content is serialized.
 */
package com.baidu.hi.bean.command;

import android.text.TextUtils;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.xml.XmlSerializerImpl;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class GroupCreateCommand extends GroupCommand {

    private final String groupName;

    private final String groupDesc;

    /**
     * Optional verification values; blank ones produce no header.
     */
    private final String verifyUrl, verifyTime, verifyPeriod, verifyCode;

    private final boolean innerGroup;

    public static String getCommandName() {
        return "group:create";
    }

    public static String getInfoNotifyName() {
        return "group:info_notify";
    }

    /**
     * Field initializers run right after the superclass constructor, so this captures the user at
     * construction time; it may be null.
     */
    private final UserAccount currentUser = AccountUtil.getInstance().getNowUser();

    public GroupCreateCommand(String groupName, String groupDesc, String verifyUrl, String verifyTime, String verifyPeriod, String verifyCode, boolean innerGroup) {
        super("create", "2.0");
        this.groupName = groupName;
        this.groupDesc = groupDesc;
        this.verifyUrl = verifyUrl;
        this.verifyTime = verifyTime;
        this.verifyPeriod = verifyPeriod;
        this.verifyCode = verifyCode;
        // Must follow the field assignments above, because putVerifyFields reads those fields.
        putVerifyFields();
        this.innerGroup = innerGroup;
    }

    /**
     * Adds one header per non-blank value; for example, an empty verifyCode adds no v_code header
     * while a non-blank verifyUrl adds v_url.
     */
    private void putVerifyFields() {
        if (StringUtil.isNotBlank(verifyUrl)) {
            putHeader("v_url", verifyUrl);
        }

        if (StringUtil.isNotBlank(verifyTime)) {
            putHeader("v_time", verifyTime);
        }

        if (StringUtil.isNotBlank(verifyPeriod)) {
            putHeader("v_period", verifyPeriod);
        }

        if (StringUtil.isNotBlank(verifyCode)) {
            putHeader("v_code", verifyCode);
        }

    }

    @Override
    protected String buildContent() {
        final XmlSerializer serializer = new XmlSerializerImpl();
        final StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "create_group");
            // The outer element carries empty placeholder attributes; the real name and
            // description go on group_info below.
            serializer.attribute(null, "name", "");
            serializer.attribute(null, "desc", "");
            serializer.attribute(null, "friendly_level", "");
            serializer.attribute(null, "creator_info", "");
            serializer.attribute(null, "email", "");
            serializer.startTag(null, "group_info");
            // friendly_level is fixed at "2" and web_visible at "0" for every group created here.
            serializer.attribute(null, "friendly_level", "2");
            serializer.attribute(null, "name", groupName);
            serializer.attribute(null, "tag", "");
            serializer.attribute(null, "class1", "");
            serializer.attribute(null, "class2", "");
            serializer.attribute(null, "web_visible", "0");
            serializer.attribute(null, "desc", groupDesc);
            // Only non-inner groups get inner_group="0"; inner groups leave the attribute out.
            if (!innerGroup) {
                serializer.attribute(null, "inner_group", "0");
            }
            serializer.endTag(null, "group_info");
            // Without a current user, creator_info is omitted entirely.
            if (currentUser != null) {
                serializer.startTag(null, "creator_info");
                serializer.attribute(null, "name", getUserName());
                serializer.attribute(null, "email", getCreatorEmail());
                serializer.endTag(null, "creator_info");
            }
            serializer.endTag(null, "create_group");
            serializer.endDocument();
        } catch (IOException e) {
            LogUtil.e("GroupCreateCommand", e.toString(), e);
        }
        LogUtil.i("GroupCreateCommand", writer.toString());
        return writer.toString();
    }

    /**
     * Only reached when currentUser is non-null. A display name longer than 10 characters is cut
     * to its first 10: a 14-character name keeps characters 0 to 9. A null name is returned as
     * null.
     */
    private String getUserName() {
        String name = currentUser.getDisplayName();
        if (name != null && name.length() > 10) {
            name = name.substring(0, 10);
        }

        return name;
    }

    /**
     * Falls back to an empty string when there is no user or the corporate email is null or empty.
     */
    private String getCreatorEmail() {
        String email = "";
        if (currentUser != null && !TextUtils.isEmpty(currentUser.getCorpEmail())) {
            email = currentUser.getCorpEmail();
        }
        return email;
    }
}
