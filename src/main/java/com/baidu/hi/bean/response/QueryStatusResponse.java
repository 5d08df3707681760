/*
 * Copies a base response and parses its XML body once, in the constructor, into a paging flag, a
 * next query id, a corporation record with its agent type, an employee authorization record and a
 * list of events. Parsing is one forward pass over start tags. Tags are matched by name only, so
 * nesting is never checked, and an "authenticator" tag attaches to whichever corporation tag came
 * before it. Any failure stops the pass and leaves a numeric code that getParseStatus reports,
 * while fields filled before the failure keep their values.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.eapp.entity.AppAgentTypeEntity;
import com.baidu.hi.eapp.entity.CorpInfoEntity;
import com.baidu.hi.eapp.entity.EAppEvent;
import com.baidu.hi.eapp.entity.EappAuthEntity;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QueryStatusResponse extends BaseResponse {

    /**
     * Stays null until the first "event" tag, so callers get null rather than an empty list when
     * the body has no events.
     */
    private List<EAppEvent> events;
    /**
     * Replaced by a new object on each "corporation" tag, so when several appear the last one
     * wins.
     */
    private CorpInfoEntity corporation;
    private EappAuthEntity employeeAuth;

    /**
     * 0 when parsing succeeds or is skipped, 1 for an XML error, 2 for an IO error, 3 for any
     * other exception such as a non-numeric id.
     */
    private int parseStatus = 0;
    private boolean hasNext = false;
    private long nextQueryId = 0;

    /**
     * A null body skips parsing, so every field keeps its default: null objects, false, 0.
     */
    public QueryStatusResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        if (xml != null) {
            create();
        }
    }

    private void create() {
        // An empty body also returns before parsing, and parseStatus stays 0 in that case.
        if (TextUtils.isEmpty(xml)) {
            return;
        }
        // Newlines are replaced by spaces so the whole body logs as one line.
        LogUtil.d("QueryStatusDataResponse", xml.replace("\n", " "));
        parseStatus = 0;
        XmlPullParser xpp = Xml.newPullParser();
        StringReader stringReader = new StringReader(xml);
        try {
            xpp.setInput(stringReader);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("query_rs".equals(xpp.getName())) {
                            String hasNextStr = xpp.getAttributeValue(null, "has_next");
                            // Only the exact lowercase "true" sets hasNext; "TRUE", "1" or a
                            // missing attribute all leave it false.
                            hasNext = (!TextUtils.isEmpty(hasNextStr)) && hasNextStr.equals("true");

                            String nextQueryIdStr = xpp.getAttributeValue(null, "next_qtid");
                            if (!TextUtils.isEmpty(nextQueryIdStr)) {
                                // A non-numeric value throws NumberFormatException, which the
                                // generic catch below turns into parseStatus 3.
                                nextQueryId = Long.parseLong(nextQueryIdStr);
                            }
                        } else if ("corporation".equals(xpp.getName())) {
                            corporation = new CorpInfoEntity();
                            String corpIdStr = xpp.getAttributeValue(null, "corp_id");
                            if (!TextUtils.isEmpty(corpIdStr)) {
                                corporation.setCorpId(Long.parseLong(corpIdStr));
                            }
                            corporation.setLogo(xpp.getAttributeValue(null, "logo"));
                        } else if ("authenticator".equals(xpp.getName())) {
                            AppAgentTypeEntity type = new AppAgentTypeEntity();
                            // app_agent_id is preferred, and agent_id is read only when
                            // app_agent_id is missing or empty; with neither, the agent id is left
                            // unset.
                            String appAgentIdStr = xpp.getAttributeValue(null, "app_agent_id");
                            if (!TextUtils.isEmpty(appAgentIdStr)) {
                                type.setAppAgentId(Long.parseLong(appAgentIdStr));
                            } else {
                                String agentId = xpp.getAttributeValue(null, "agent_id");
                                if (!TextUtils.isEmpty(agentId)) {
                                    type.setAppAgentId(Long.parseLong(agentId));
                                }
                            }
                            type.setType(xpp.getAttributeValue(null, "type"));
                            // Without an earlier corporation tag, the parsed agent type is
                            // dropped.
                            if (corporation != null) {
                                corporation.setAppAgentType(type);
                            }
                        } else if ("ee".equals(xpp.getName())) {
                            employeeAuth = new EappAuthEntity();
                            employeeAuth.setAuthed("true".equals(xpp.getAttributeValue(null, "authed")));
                            employeeAuth.setStatus(xpp.getAttributeValue(null, "status"));
                            employeeAuth.setUserId(xpp.getAttributeValue(null, "user_id"));
                            // A refresh_auth value of exactly "true" is what gets stored through
                            // setNoAuth.
                            employeeAuth.setNoAuth("true".equals(xpp.getAttributeValue(null, "refresh_auth")));
                        } else if ("event".equals(xpp.getName())) {
                            if (events == null) {
                                events = new ArrayList<EAppEvent>();
                            }
                            EAppEvent evt = new EAppEvent();
                            evt.setKey(xpp.getAttributeValue(null, "key"));
                            evt.setSource(xpp.getAttributeValue(null, "source"));
                            evt.setType(xpp.getAttributeValue(null, "type"));
                            events.add(evt);
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            parseStatus = 1;//"xml解析错误";
            LogUtil.e("QueryStatusDataResponse", "", e);
        } catch (IOException e) {
            parseStatus = 2;//"io错误";
            LogUtil.e("QueryStatusDataResponse", "", e);
        } catch (Exception e) {
            parseStatus = 3;//"未知错误Exception";
            LogUtil.e("QueryStatusDataResponse", "", e);
        } finally {
            // The reader is closed on every path, including after any caught exception.
            com.baidu.hi.utils.IoUtils.closeQuietly(stringReader);
        }
    }

    public List<EAppEvent> getEvents() {
        return events;
    }

    public CorpInfoEntity getCorporation() {
        return corporation;
    }

    public EappAuthEntity getEmployeeAuth() {
        return employeeAuth;
    }

    public int getParseStatus() {
        return parseStatus;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public long getNextQueryId() {
        return nextQueryId;
    }

}
