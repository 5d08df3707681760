/*
 * Decodes a manage reply. The constructor reads type, cid, sid and action from the header, then
 * create() turns each <member> element of the body into a ManageEntity. The body is parsed only
 * for codes 200, 281 and 467.
 */
package com.baidu.hi.voice.conference;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ManageEntity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ManageResponse extends BaseResponse {

    /**
     * 会话ID
     */
    private final String sessionId;

    public final int confType;

    public final String action;

    private final long cid;

    /**
     * Null unless a body is present and the code is one of the three accepted. For example, a 281
     * reply with two <member> elements gives two entries.
     */
    public List<ManageEntity> entities;

    public ManageResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        confType = response.getInt("type");
        cid = response.getLong("cid");
        sessionId = response.getString("sid");
        action = response.getString("action");

        if (xml != null) {
            create();
        }
    }

    private void create() {
        // For any other code, entities stays null even when a body exists.
        if (code == 200 || code == 281 || code == 467){
            entities = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            StringReader stringReader = new StringReader(xml);
            try {
                parser.setInput(stringReader);
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            String tag = parser.getName();
                            if("member".equals(tag)){
                                // Only code, imid and version are read; status and phone fields
                                // are left unset, unlike in ManageNotify.
                                ManageEntity conferenceMember = new ManageEntity();
                                conferenceMember.setCode(getIntAttr(parser,"code"));
                                conferenceMember.setImid(getLongAttr(parser,"imid"));
                                conferenceMember.setVersion(parser.getAttributeValue(null,"version"));
                                entities.add(conferenceMember);
                            }
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
            } catch (XmlPullParserException | IOException e) {
                LogUtil.e("MultimediaManageResponse", "", e);
            } finally {
                IoUtils.closeQuietly(stringReader);
            }
        }
    }
}
