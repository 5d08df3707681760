/*
 * Builds a manage request. The constructor puts type, id, sid, cid and action into parameters, and
 * buildBody lists the affected members by imid inside <conference><member_set>.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.xml.XmlSerializerImpl;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class ManageRequest extends BaseMessage {

    /**
     * Stored as the caller's reference; a null list means buildBody returns null.
     */
    private final List<ConferenceMember> members;

    ManageRequest(int type, long id, long cid, String sid, String op, List<ConferenceMember> members) {
        super("manage");
        this.members = members;
        addParam("type", String.valueOf(type));
        addParam("id", String.valueOf(id));
        addParam("sid", sid);
        addParam("cid", String.valueOf(cid));
        addParam("action", op);
    }

    @Override
    protected String buildBody() {
        // A null list returns null, while an empty list still gives an empty member_set. For
        // example, two members give two <member imid=.../> elements.
        if (members != null) {
            XmlSerializer serializer = new XmlSerializerImpl();
            StringWriter writer = new StringWriter();
            try {
                serializer.setOutput(writer);
                serializer.startTag(null, "conference");
                serializer.startTag(null, "member_set");
                // Elements must be non-null, since member.imid is read without a check. Only imid
                // is written for each member.
                for (ConferenceMember member : members) {
                    serializer.startTag(null, "member");
                    serializer.attribute(null, "imid", String.valueOf(member.imid));
                    serializer.endTag(null, "member");
                }
                serializer.endTag(null, "member_set");
                serializer.endTag(null, "conference");
                serializer.endDocument();
            } catch (IllegalArgumentException | IOException | IllegalStateException e) {
                LogUtil.e("MultimediaManageRequest", "", e);
            }
            return writer.toString();
        }
        return null;
    }

    public static String getManageCommand() {
        return getCommand() + ":" + "manage";
    }

    /**
     * The manage command with "_notify" appended.
     */
    public static String getManageNotifyCommand() {
        return getManageCommand() + "_" + "notify";
    }
}
