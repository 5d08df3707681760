/*
 * Parses a transfer of group ownership. The base message id comes from the base response, the
 * group id comes from the transfer element, and member elements typed from or to supply the
 * previous and new parties' imid and name. Parsing runs once in the constructor. A member element
 * with any other type is ignored.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * TopicTransferNotifyResponse.
 */
public class TopicTransferNotifyResponse extends BaseResponse {

    /**
     * 群id
     */
    public long topicId;

    /**
     * from id
     */
    private long fromId;

    /**
     * from name
     */
    private String fromName;

    /**
     * to id
     */
    public long toImid;

    /**
     *  to name
     */
    private String toName;

    /**
     * Holds the type of the last member element read. It starts as "" so the equals checks below
     * never run on null.
     */
    private String type = "";

    /**
     * 原消息体的msgid
     */
    public final long msgKeyOne;

    /**
     * 构造函数
     *
     * @param resp BaseResponse
     */
    public TopicTransferNotifyResponse(final BaseResponse resp) {
        super(resp);
        xml = resp.getXml();
        msgKeyOne = resp.getLong("s_basemsgid");
        if (xml != null) {
            create();
        }
    }

    @SuppressWarnings(value = "DuplicateBranchesInSwitch")
    private void create() {
        XmlPullParser xpp = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            xpp.setInput(reader);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equals("transfer")) {
                            topicId = getLongAttr(xpp, "topic_id");
                        }

                        if (xpp.getName().equals("member")) {
                            // A null result from getAttrNonBlank becomes "", so the comparisons
                            // that follow are safe.
                            type = getAttrNonBlank(xpp, "type") == null ? "" : getAttrNonBlank(xpp, "type");
                            // For example, <member type="to" imid="42" name="n"/> sets toImid to
                            // 42, while type="owner" matches neither branch.
                            if (type.equals("from")) {
                                fromId = getLongAttr(xpp, "imid");
                                fromName = getAttrNonBlank(xpp, "name");
                            } else if (type.equals("to")) {
                                toImid = getLongAttr(xpp, "imid");
                                toName = getAttrNonBlank(xpp, "name");
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
