/*
 * Turns a card-change notification into a GroupCard. The constructor copies the XML, reads gid and
 * imid from the base response, and parses only when both ids are positive and the XML is
 * non-empty. parseCard walks the pull-parser events and builds a card from the attributes of each
 * card start tag, stamping it with those ids. card stays null when an id is not positive, the XML
 * is empty, no card tag appears, or parsing fails before one.
 */
package com.baidu.hi.group.response;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.group.card.GroupCard;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupCardChangeNotifyResponse extends BaseResponse {

    public GroupCard card;

    private final long gid;

    private final long uid;

    public GroupCardChangeNotifyResponse(BaseResponse base) {
        super(base);
        this.xml = base.getXml();
        this.gid = base.getLong("gid");
        this.uid = base.getLong("imid");
        if (gid <= 0 || uid <= 0) {
            return;
        }
        if (xml != null && xml.length() > 0) {
            parseCard(xml);
        }
    }

    private void parseCard(String xml) {
        XmlPullParser pullParser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            pullParser.setInput(reader);
            int type = pullParser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if ("card".equals(pullParser.getName())) {
                            // name is read with getAttrOrNull, while the other three attributes
                            // use getAttrNonBlank.
                            String name = this.getAttrOrNull(pullParser, "name");
                            String phone = this.getAttrNonBlank(pullParser, "phone");
                            String email = this.getAttrNonBlank(pullParser, "email");
                            String remark = this.getAttrNonBlank(pullParser, "remark");
                            // A later card tag replaces an earlier one, so the last tag wins.
                            card = new GroupCard();
                            card.name = name;
                            card.phone = phone;
                            card.email = email;
                            card.remark = remark;
                            card.gid = gid;
                            card.uid = uid;
                        }
                        break;
                }
                type = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            // Parse and read errors are only logged; a card built before the error is kept.
            LogUtil.e("GroupCard", "Parse group card error", e);
        } catch (IOException e) {
            LogUtil.e("GroupCard", "Parse group card error, can not read next", e);
        } finally {
            // The reader is closed on every path, including after an exception.
            IoUtils.closeQuietly(reader);
        }
    }

    @Override
    public String toString() {
        return "GroupCardChangeNotifyResponse [card=" + card + "]";
    }
}
