/*
 * Parses the XML of a get-card reply into one GroupCard held in the public card field. The
 * constructor copies the XML from the base response and parses only when it is non-empty.
 * parseCard scans pull-parser events and builds a card from each card start tag. Unlike the
 * change-notify and batch responses, this one sets no gid or uid on the card.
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

/**
 * Get current card of a group.
 *
 */
public class GroupGetCardResponse extends BaseResponse {

    public GroupCard card;

    public GroupGetCardResponse(BaseResponse base) {
        super(base);
        this.xml = base.getXml();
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
                            String name = this.getAttrOrNull(pullParser, "name");
                            String phone = this.getAttrNonBlank(pullParser, "phone");
                            String email = this.getAttrNonBlank(pullParser, "email");
                            String remark = this.getAttrNonBlank(pullParser, "remark");
                            // A later card tag replaces the earlier card, so the last one wins;
                            // card stays null if no tag appears.
                            card = new GroupCard();
                            card.name = name;
                            card.phone = phone;
                            card.email = email;
                            card.remark = remark;
                        }
                        break;
                }
                type = pullParser.next();
            }
        } catch (XmlPullParserException e) {
            // Errors are only logged: a card built before the failure remains, and the reader is
            // still closed in finally.
            LogUtil.e("GroupCard", "Parse group card error", e);
        } catch (IOException e) {
            LogUtil.e("GroupCard", "Parse group card error, can not read next", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    @Override
    public String toString() {
        return "GroupGetCardResponse [card=" + card + "]";
    }

}
