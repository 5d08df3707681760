/*
 * Builds the "multimedia:create" command that opens a call. Three public constructors feed one
 * private one. A two-party call passes a single callee, a multi-party call passes a list and adds
 * "mute" and "expire", and a phone call adds "display_number". Every parameter becomes a header
 * through addParam, which drops null values, while buildBody writes the callees as a member_set
 * XML body.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.xml.XmlSerializerImpl;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * The "create" command: a two-party call with one callee (type 1), or a multi-party call with a
 * member list (type 0). The parameters go in the header lines; the callees go in the member_set
 * body, phone users with their number.
 */
public class CreateConferenceCommand extends BaseMessage {

    /** 1: two-party call, 0: multi-party call */
    public final int type;

    public final long id;

    public final int orderConf;

    /** The callee of a two-party call, else null */
    public final ConferenceMember secondaryMember;

    /** The callees of a multi-party call, else null */
    public final List<ConferenceMember> memberList;

    /**
     * A two-party call.
     */
    public CreateConferenceCommand(int scene, int mediaType, int codecType, int type, long id, String name,
                                   ConferenceMember member, int orderConf) {
        // The list argument is null here, so memberList stays null and buildBody writes only this
        // callee.
        this(scene, mediaType, codecType, type, id, name, member, null, orderConf);
    }

    /**
     * A multi-party call.
     */
    public CreateConferenceCommand(int scene, int mediaType, int codecType, int type, long id, String name,
                                   List<ConferenceMember> members, int mute, int expire) {
        // order_conf is fixed at 0 for multi-party calls. The mute and expire headers are added
        // after the shared ones.
        this(scene, mediaType, codecType, type, id, name, null, members, 0);
        addParam("mute", String.valueOf(mute));
        addParam("expire", String.valueOf(expire));
    }

    /**
     * A two-party call to a phone, showing the given number to the callee.
     */
    public CreateConferenceCommand(int scene, int role, int codecType, int type, long id, String name,
                                   ConferenceMember member, int orderConf, String displayNumber) {
        this(scene, role, codecType, type, id, name, member, null, orderConf);
        // A null displayNumber adds no header, because addParam skips nulls.
        addParam("display_number", displayNumber);
    }

    private CreateConferenceCommand(int scene, int mediaType, int codecType, int type, long id, String name,
                                    ConferenceMember member, List<ConferenceMember> members, int orderConf) {
        super("create");
        this.type = type;
        this.id = id;
        this.orderConf = orderConf;
        this.secondaryMember = member;
        this.memberList = members;
        // Each number is turned into a string first, so these headers are always present. Only
        // name can be missing, when it is null.
        addParam("scene", String.valueOf(scene));
        addParam("type", String.valueOf(type));
        addParam("id", String.valueOf(id));
        addParam("name", name);
        addParam("media_type", String.valueOf(mediaType));
        addParam("codec_type", String.valueOf(codecType));
        addParam("order_conf", String.valueOf(orderConf));
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = new XmlSerializerImpl();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // The member_set element is written even when there are no callees, which gives an
            // empty member_set body.
            serializer.startTag(null, "member_set");
            // The two-party callee is written first, then the list. Each public constructor sets
            // only one of the two.
            if (secondaryMember != null) {
                writeMember(serializer, secondaryMember);
            }
            if (memberList != null) {
                for (ConferenceMember member : memberList) {
                    writeMember(serializer, member);
                }
            }
            serializer.endTag(null, "member_set");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("MultimediaCreateConferenceCommand", "", e);
        }
        return writer.toString();
    }

    private static void writeMember(XmlSerializer serializer, ConferenceMember member) throws IOException {
        serializer.startTag(null, "member");
        // An app-client member with imid 42 gives <member imid="42"/>. A phone member (phoneType ≥
        // 0 and a non-empty number) also gets call_type="1" and a call_number attribute.
        serializer.attribute(null, "imid", String.valueOf(member.imid));
        if (member.isPhoneUser()) {
            serializer.attribute(null, "call_type", String.valueOf(1));
            serializer.attribute(null, "call_number", member.phoneNumber);
        }
        serializer.endTag(null, "member");
    }

    public static String getCommandName() {
        // getCommand() returns "multimedia", so this yields "multimedia:create".
        return getCommand() + ":create";
    }

    public static String getNotifyCommandName() {
        // Yields "multimedia:create_notify".
        return getCommandName() + "_notify";
    }
}
