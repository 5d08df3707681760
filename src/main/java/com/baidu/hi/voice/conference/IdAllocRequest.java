/*
 * Builds the id_alloc request that asks for IDs for phone numbers. The constructor sets the type
 * and cid parameters, and buildBody serializes the stored contact list as <phone> elements under
 * <data>.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.request.ContactItem;
import com.baidu.hi.xml.XmlSerializerImpl;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 电话号码ID分配请求
 */
public class IdAllocRequest extends BaseMessage {

    /**
     * Stored as the caller's list reference, so changes to that list before buildBody runs show up
     * in the body.
     */
    private final List<ContactItem> phones;

    IdAllocRequest(int confType, long groupId, List<ContactItem> members) {
        super("id_alloc");
        this.phones = members;
        addParam("type", String.valueOf(confType));
        addParam("cid", String.valueOf(groupId));
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = new XmlSerializerImpl();
        StringWriter stringWriter = new StringWriter();
        try {
            serializer.setOutput(stringWriter);
            serializer.startTag(null, "data");
            // A null list or null entries yield an empty <data/> body rather than an error.
            if (phones != null) {
                for (ContactItem phone : phones) {
                    if (phone != null) {
                        serializer.startTag(null, "phone");
                        // Every phone is written with type "1". need_append appears only when set
                        // and is never written as "0".
                        serializer.attribute(null, "type", "1");
                        serializer.attribute(null, "value", phone.getPhone());
                        if (phone.isNeedAppend()) {
                            serializer.attribute(null, "need_append", "1");
                        }
                        serializer.endTag(null, "phone");
                    }
                }
            }
            serializer.endTag(null, "data");
            serializer.endDocument();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            LogUtil.e("MultimediaIdAllocRequest", "", e);
        }
        return stringWriter.toString();
    }

    /**
     * Appends ":id_alloc" to the shared command prefix from getCommand.
     */
    public static String getIdAllocCommand() {
        return getCommand() + ":" + "id_alloc";
    }
}
