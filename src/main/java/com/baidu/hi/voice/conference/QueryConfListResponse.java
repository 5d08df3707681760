/*
 * Parses a conference list reply: a conflist element whose conf children each carry a Base64 block
 * holding a header section and an XML member body. For each conf, the block is decoded and
 * stripHeaders splits it into header fields and body. parseConf then builds a ConferenceMessage
 * from the fields and body and appends it to confs. The fields map is shared and rebuilt on every
 * stripHeaders call, so parseConf must run right after the stripHeaders call for the same conf.
 * Codes 200 and 210 are both accepted, and only 210 also reports a conflist index.
 */
package com.baidu.hi.voice.conference;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.security.Base64Util;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.entities.ConferenceMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryConfListResponse extends BaseResponse {
    /**
     * Set from the conflist index attribute only when the code is 210; otherwise it stays 0.
     */
    public int confListIndex;

    private long uid;

    private long time;

    private int index;

    private int limit;

    private List<ConferenceMessage> confs;

    /**
     * Header key-value pairs of the conf currently being parsed; cleared at the start of every
     * stripHeaders call.
     */
    private final Map<String, String> fields = new HashMap<>();

    public QueryConfListResponse(final BaseResponse r) {
        super(r);
        xml = r.getXml();
        // The paging values uid, time, index and limit are read only for codes 200 and 210, and
        // stay 0 otherwise.
        if (code == 200 || code == 210) {
            uid = r.getLong("uid");
            time = r.getLong("time");
            index = r.getInt("index");
            limit = r.getInt("limit");
        }

        // With no XML, create never runs and getConfs returns null rather than an empty list.
        if (xml != null) {
            create();
        }
    }

    /**
     * 获取会议列表
     * @return 会议列表 confMessage
     */
    public List<ConferenceMessage> getConfs() {
        return confs;
    }

    private void create() {
        // The list is created before the code check, so a reply with XML but another code yields
        // an empty list.
        confs = new ArrayList<>();

        if (code != 200 && code != 210)
            return;

        XmlPullParser parser = Xml.newPullParser();
        StringReader sr = new StringReader(xml);
        try {
            parser.setInput(sr);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:

                        break;

                    case XmlPullParser.START_TAG:
                        if ("conflist".equals(parser.getName())) {
                            if (code == 210) {
                                confListIndex = getIntAttr(parser, "index");
                            }
                        }

                        if ("conf".equals(parser.getName())) {
                            ConferenceMessage cm = new ConferenceMessage();

                            int flag = getIntAttr(parser, "flag");

                            // A flag attribute of 0 marks the message as flagged; any other value
                            // leaves it unflagged.
                            cm.setFlagged(flag == 0);

                            String data    = getAttrNonBlank(parser, "data");
                            String decoded = decodeBody(data);
                            String body    = stripHeaders(decoded);

                            // parseConf adds nothing when the header method is neither
                            // create_notify nor add_member_notify, or when the body is empty, so
                            // confs can end up shorter than the number of conf tags.
                            parseConf(cm, body);
                        }

                        break;

                    case XmlPullParser.END_TAG:

                        break;

                    default:
                    break;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            LogUtil.e("MultimediaQueryConfListResponse", "", e);
        } catch (IOException e) {
            LogUtil.e("MultimediaQueryConfListResponse", "", e);
        } finally {
            IoUtils.closeQuietly(sr);
        }
    }

    private String decodeBody(String data) {
        byte[] body = Base64Util.decode(data);
        // The decoded bytes are turned into a string using the platform default charset.
        return new String(body);
    }

    private String getFieldValue(String key) {
        // Absent keys give null, which the Long.parseLong and Integer.parseInt calls in parseConf
        // turn into a NumberFormatException.
        return fields.containsKey(key) ? fields.get(key) : null;
    }

    private String stripHeaders(String data) {
        String headers = "";
        fields.clear();

        // Headers end at the first blank line; without one, the whole text counts as headers and
        // the body is empty. For example, "a=1\r\n\r\n<x/>" gives headers "a=1" and body "<x/>".
        int idx = data.indexOf("\r\n\r\n");
        if (idx >= 0) {
            headers = data.substring(0, idx);
        } else
            headers = data;
        // consume the "\r\n\r\n" too
        idx = idx >= 0 ? idx + 4 : data.length();

        // Strip out headers.
        String content = data.substring(idx);

        BufferedReader reader = new BufferedReader(new StringReader(headers));

        LogUtil.i("xml", content);

        // lines handled so far; a malformed first line is not counted
        int count = 0;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The = test runs before the : test, so a line containing both is split on =. Only
                // the first two pieces are kept, so "k=a=b" stores "a" for k and "k=" stores an
                // empty value.
                if (line.contains("=")) {
                    String[] kv = line.split("=");
                    String k = kv[0];
                    String v = kv.length > 1 ? kv[1] : "";

                    fields.put(k, v);
                } else if (line.contains(":")) {
                    String[] kv = line.split(":");
                    // A colon line is kept only when it splits into exactly two pieces, so
                    // "t:10:20" is dropped.
                    if (kv.length == 2) {
                        String k = kv[0];
                        String v = kv[1];

                        fields.put(k, v);
                    }
                } else if (count == 0 && line.contains(" ")) {
                    // 写进response
                    String[] ss = line.split(" ");
                    // The first line may be a space-separated status line. When it has exactly
                    // four words, the first two are stored as super_method and version; for
                    // example, "A B C D" stores A and B.
                    if (ss.length != 4)
                    {
                        LogUtil.e("MultimediaQueryConfListResponse", "error Response!");
                        continue;
                    }
                    fields.put("super_method", ss[0]);
                    fields.put("version", ss[1]);
                }

                count++;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure returns an empty body, and parseConf then skips this conf.
            return "";
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                LogUtil.e("MultimediaQueryConfListResponse", "", e);
            }
        }

        return content;
    }

    private void parseConf(final ConferenceMessage cm, String data) {
        List<ConferenceMember> peers = null;
        ConferenceMember self = null;

        // method is read from the header fields; the first word of the status line is kept
        // separately as super_method and does not count here.
        String method = getFieldValue("method");

        if ("create_notify".equalsIgnoreCase(method) || "add_member_notify".equalsIgnoreCase(method)) {
            cm.setVersion(getFieldValue("version"));

            // Type 1 marks a two-party call with action 1. Any other type marks a multi-party
            // call, with action 2 for create_notify and 3 for add_member_notify. A missing or
            // non-numeric type throws NumberFormatException, which create does not catch.
            int type = Integer.parseInt(getFieldValue("type"));
            if (type == 1) {
                // call_type is looked up with getIntOr on this response itself, and -1 marks it as
                // absent.
                int call_type = getIntOr("call_type", -1);
                cm.setCallTypeAbsent(call_type == -1);

                cm.setConfType(ConferenceCall.CallType.DOUBLE);

                cm.setAction(1);

            } else {
                cm.setConfType(ConferenceCall.CallType.MULTI);

                if (method.equalsIgnoreCase("create_notify"))
                    cm.setAction(2);
                else if(method.equalsIgnoreCase("add_member_notify"))
                    cm.setAction(3);
            }

            // Each of these header fields must be present and numeric; sid may be absent, in which
            // case it is stored as null.
            cm.setBaseMsgId(Long.parseLong(getFieldValue("s_basemsgid")));
            cm.setUid(Long.parseLong(getFieldValue("uid")));
            cm.setId(Long.parseLong(getFieldValue("id")));
            cm.setCid(Long.parseLong(getFieldValue("cid")));
            cm.setRoomKey(getFieldValue("sid"));

            // The message is added to confs only inside this branch, so an empty body drops the
            // conf even when its headers parsed.
            if (data != null && data.length() > 0) {
                peers = new ArrayList<ConferenceMember>();

	            XmlPullParser parser = Xml.newPullParser();
	            StringReader sr = new StringReader(data);
	            try {
	                parser.setInput(sr);
	                int eventType = parser.getEventType();
	                while (eventType != XmlPullParser.END_DOCUMENT) {
	                    switch (eventType) {
	                        case XmlPullParser.START_DOCUMENT:

	                            break;

	                        case XmlPullParser.START_TAG:
	                            if ("inviter".equals(parser.getName())) {
	                                // A later inviter tag replaces an earlier one, so only the
	                                // last is kept as the message's own member.
	                                self = new ConferenceMember();
	                                self.imid = getLongAttr(parser, "imid");
	                                self.lid = parser.getAttributeValue(null, "lid");
	                                self.nickname = parser.getAttributeValue(null, "name");

                                    self.phoneType = getIntAttrOr(parser, "phone_type", -1);
                                    self.phoneNumber = parser.getAttributeValue(null, "phone");
	                            }

	                            if ("member".equals(parser.getName())) {
	                                ConferenceMember peer = new ConferenceMember();
	                                peer.imid = getLongAttr(parser, "imid");
	                                peer.lid = parser.getAttributeValue(null, "lid");
	                                peer.nickname = parser.getAttributeValue(null, "name");

                                    peer.phoneNumber = parser.getAttributeValue(null, "phone");

                                    // phone_type is set only when StringUtil.isNumeric accepts
                                    // it; otherwise the peer keeps its default.
                                    String phoneType = parser.getAttributeValue(null, "phone_type");
                                    if (StringUtil.isNumeric(phoneType)) {
                                        peer.phoneType = Integer.valueOf(phoneType);
                                    }

	                                peer.setState(getIntAttr(parser, "state"));

	                                peers.add(peer);
	                            }

	                            break;

	                        case XmlPullParser.END_TAG:

	                            break;

	                        default:
	                        break;
	                    }

	                    eventType = parser.next();
	                }
	            } catch (XmlPullParserException e) {
	                LogUtil.e("MultimediaQueryConfListResponse", "", e);
	            } catch (IOException e) {
	                LogUtil.e("MultimediaQueryConfListResponse", "", e);
	            } finally {
	                IoUtils.closeQuietly(sr);
	            }

	            // self stays null when the body has no inviter tag, and peers is an empty list
	            // when it has no member tags. After a parse error, both keep what was read before
	            // it.
	            cm.setMember(self);
	            cm.setMembers(peers);

	            confs.add(cm);
            }
        }
    }
}
