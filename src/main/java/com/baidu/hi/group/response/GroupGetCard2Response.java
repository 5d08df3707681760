/*
 * Decodes a batch of group member cards from a binary payload. count, gid and timestamp come from
 * the base response, and create reads count records from rawBytes, each holding a member uid and a
 * length-prefixed card XML string. parseCardXml turns every card start tag in a record into a
 * GroupCard with that uid and the response gid, and appends it to list. Errors are logged or
 * printed and stop only the step they occur in, so list holds whatever was decoded before a
 * failure.
 */
package com.baidu.hi.group.response;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.group.card.GroupCard;
import com.baidu.hi.group.api.BigEndianReader;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupGetCard2Response extends BaseResponse {

    private final long gid;

    private final int count;

    public final long timestamp;

    public final List<GroupCard> list = new ArrayList<GroupCard>();

    public GroupGetCard2Response(BaseResponse base) {
        super(base);
        this.rawBytes = base.getRawBytes();
        this.gid = base.getLong("gid");
        // count drives the record loop; a value of zero or less reads nothing.
        this.count = base.getInt("count");
        this.timestamp = base.getLong("timestamp");
        if (rawBytes != null && rawBytes.length > 0) {
            create();
        }
    }

    /**
     * Reads {@code count} records of uid, length and card XML from the raw bytes.
     */
    private void create() {
        DataInputStream dateInputStream = new DataInputStream(new ByteArrayInputStream(rawBytes));
        try {
            for (int index = 0; index < count; ++index) {
                // Each record is a uid read with readUnsignedInt, then an int byte length, then
                // exactly that many bytes of XML.
                long uid = BigEndianReader.readUnsignedInt(dateInputStream);
                int xmlLen = BigEndianReader.readInt(dateInputStream);
                byte[] xmlBytes = BigEndianReader.readBytes(dateInputStream, xmlLen);
                // Decoded explicitly as UTF-8 rather than with the platform default charset.
                String xml = new String(xmlBytes, Charset.forName("UTF-8"));
                parseCardXml(uid, xml);
            }
        } catch (IOException e) {
            // An IOException ends the loop, so later records are dropped while cards already added
            // stay in list.
            e.printStackTrace();
        }
        try {
            // The close sits outside the reading try, so it runs whether or not a record failed.
            dateInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.E("GroupCard", "Close dateInputStream error.", e);
        }
    }

    private void parseCardXml(long uid, String xml) {
        XmlPullParser pullParser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            pullParser.setInput(reader);
            int type = pullParser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        // Every card tag within one record becomes its own card with the same uid.
                        if ("card".equals(pullParser.getName())) {
                            String name = this.getAttrOrNull(pullParser, "name");
                            String phone = this.getAttrNonBlank(pullParser, "phone");
                            String eamil = this.getAttrNonBlank(pullParser, "email");
                            String remark = this.getAttrNonBlank(pullParser, "remark");
                            GroupCard card = new GroupCard();
                            card.uid = uid;
                            card.name = name;
                            card.phone = phone;
                            card.email = eamil;
                            card.remark = remark;
                            card.gid = gid;
                            list.add(card);
                        }
                        break;
                }
                type = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            // A malformed XML record is logged and skipped, and the loop in create moves on to the
            // next record.
            LogUtil.e("GroupCard", "Parse group card error", e);
        } catch (IOException e) {
            LogUtil.e("GroupCard", "Parse group card error, can not read next", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    @Override
    public String toString() {
        return "GroupGetCard2Response [gid=" + gid + ", count=" + count + ", timestamp=" + timestamp + ", list=" + list
                + "]";
    }
}
