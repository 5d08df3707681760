/*
 * Builds the add_member request. The constructor stores conference type, caller id, conference id,
 * session id and a scene, then registers them as parameters. buildBody turns the member list into
 * XML with one member element per entry. Phone users also get call attributes. Two static helpers
 * derive the request and notify command strings from the shared command prefix.
 */
package com.baidu.hi.voice.conference;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 请求服务器添加会议成员的协议类.
 */
public class AddMemberRequest extends BaseMessage {
    private final int type;

    private final long id;

    private final long cid;

    private final String sessionId;

    private final String scene;

    public final List<ConferenceMember> members;

    public AddMemberRequest(final int conferenceType,
                            final long selfId,
                            final long conferenceId,
                            final String sid,
                            final List<ConferenceMember> members,
                            boolean transfer) {
        super("add_member");

        type = conferenceType;
        id = selfId;
        cid = conferenceId;
        sessionId = sid;
        // For example, transfer=true gives scene "transfer", and false gives "default".
        scene = transfer ? "transfer" : "default";
        this.members = members;
        // This must run after every field is assigned. Otherwise the parameters would carry
        // default values such as 0 or null.
        addParams();
    }

    private void addParams() {
        addParam("type", String.valueOf(type));
        addParam("id", String.valueOf(id));
        addParam("cid", String.valueOf(cid));
        // sid is passed straight through here, while the other values are converted to strings.
        addParam("scene", String.valueOf(scene));
        addParam("sid", sessionId);
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "add_member");
            // A null member list still yields an empty add_member element rather than no body.
            if (members != null) {
                for (ConferenceMember member : members) {
                    serializer.startTag(null, "member");
                    serializer.attribute(null, "imid", String.valueOf(member.imid));
                    //判断是否是电话用户
                    if (member.isPhoneUser()) {//属于电话用户
                        serializer.attribute(null, "call_type", String.valueOf(1));
                        serializer.attribute(null, "call_number", member.phoneNumber);//电话号码
                    }
                    serializer.endTag(null, "member");
                }
            }
            serializer.endTag(null, "add_member");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("MultimediaAddMemberRequest", "", e);
        }
        return writer.toString();
    }

    public static String getRequestCommand() {
        return getCommand() + ":" + "add_member";
    }

    public static String getNotifyCommand() {
        // The request command with "_notify" appended, so a command ending in ":add_member"
        // becomes one ending in ":add_member_notify". This is the command AddMemberNotifyResponse
        // corresponds to.
        return getRequestCommand() + "_notify";
    }
}
