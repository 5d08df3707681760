/*
 * Turns an event notification into an EAppEvent. The constructor copies header values such as
 * s_basemsgid from the base response, then create walks the XML. An event element starts a new
 * EAppEvent, a following issue_command element attaches a command only if it passes checks, a
 * params element fills that command's content, and corp_auth is parsed into the event. A local
 * flag, isRightCorpEvent, links these steps in document order, so a rejected command turns off the
 * handling of later issue_command and params elements until another event element sets it again.
 * getCorpEvent returns the result, or null when no event element was seen.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.eapp.entity.CorpAuthEntity;
import com.baidu.hi.eapp.entity.EAppEvent;
import com.baidu.hi.eapp.entity.ISSUE_COMMAND_TYPE;
import com.baidu.hi.eapp.entity.IssueCommandEntity;
import com.baidu.hi.eapp.entity.SetLogLevelEntity;
import com.baidu.hi.eapp.entity.UploadLogEntity;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 处理事件通知消息
 */
public class CorpEventResponse extends BaseResponse {
    /**
     * Null until an event element is parsed; replaced by a new object at each event element, so
     * only the last one in the document is kept.
     */
    private EAppEvent corpEvent;
    private final long uid;
    private final long from;
    private final long to;
    private final long time;
    /**
     * Header s_basemsgid value, stored as the event's timestamp.
     */
    private final long msgKeyOne;
    private final int chatType;

    public CorpEventResponse(BaseResponse baseResponse) {
        super(baseResponse);
        xml = baseResponse.getXml();
        uid = baseResponse.getLong("uid");
        from = baseResponse.getLong("from");
        to = baseResponse.getLong("to");
        time = baseResponse.getLong("time");
        msgKeyOne = baseResponse.getLong("s_basemsgid");
        chatType = baseResponse.getInt("type");
        if (xml != null) {
            create();
        }
    }

    /**
     * 解析xml数据
     */
    private void create() {
        // Both a null and an empty xml skip parsing, leaving corpEvent null.
        if (!TextUtils.isEmpty(xml)) {
            XmlPullParser mXmlParser = Xml.newPullParser();
            StringReader mXmlStringReader = new StringReader(xml);
            try {
                // Set by an event element and cleared by any failed check on issue_command;
                // issue_command and params elements are handled only while it is true.
                boolean isRightCorpEvent = false;
                mXmlParser.setInput(mXmlStringReader);
                // 获取触发的事件类型
                int type = mXmlParser.getEventType();
                // 当解析不到文档结束标签的时候
                while (type != XmlPullParser.END_DOCUMENT) {
                    switch (type) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if ("event".equals(mXmlParser.getName())) {
                                corpEvent = new EAppEvent();
                                corpEvent.setKey(mXmlParser.getAttributeValue(null, "key"));
                                corpEvent.setSource(mXmlParser.getAttributeValue(null, "source"));
                                corpEvent.setType(mXmlParser.getAttributeValue(null, "type"));
                                corpEvent.setTimestamp(msgKeyOne);
                                isRightCorpEvent = true;
                            } else if (isRightCorpEvent && "issue_command".equals(mXmlParser.getName())) {
                                IssueCommandEntity issueCommand = new IssueCommandEntity();
                                // Only upload-log and set-log-level commands are accepted; any
                                // other value logs an error and clears the flag, but the plat and
                                // trace_id steps below still run for this element.
                                ISSUE_COMMAND_TYPE type1 = ISSUE_COMMAND_TYPE.parse(mXmlParser.getAttributeValue(null, "command"));
                                switch (type1) {
                                    case UPLOAD_LOG:
                                        issueCommand.setCommandType(ISSUE_COMMAND_TYPE.UPLOAD_LOG);
                                        break;
                                    case SET_LOG_LEVEL:
                                        issueCommand.setCommandType(ISSUE_COMMAND_TYPE.SET_LOG_LEVEL);
                                        break;
                                    default:
                                        LogUtil.e("issue_command", "can not parse commandType.");
                                        isRightCorpEvent = false;
                                }

                                String platStr = mXmlParser.getAttributeValue(null, "plat");
                                // A missing or empty plat attribute skips the platform check, so
                                // the command is accepted for any platform.
                                if (platStr != null && platStr.length() > 0) {
                                    try {
                                        int plat = Integer.parseInt(platStr);
                                        issueCommand.setPlatform(plat);
                                        // 只处理平台 8 的命令
                                        if (plat != 8) {
                                            // Example: plat="3" clears the flag here, and the
                                            // break leaves the outer event-type switch, so
                                            // trace_id is never read and the command is not
                                            // attached to the event.
                                            isRightCorpEvent = false;
                                            break;
                                        }
                                    } catch (NumberFormatException e) {
                                        LogUtil.e("issue_command", "can not parse plat", e);
                                        // A non-numeric plat such as "x" is rejected the same way,
                                        // skipping the trace_id step.
                                        isRightCorpEvent = false;
                                        break;
                                    }
                                }

                                String traceId = mXmlParser.getAttributeValue(null, "trace_id");
                                // The command is attached to the event only when it carries a
                                // non-empty trace_id; without one, the event keeps no command and
                                // later params elements find nothing to fill.
                                if (traceId != null && traceId.length() > 0) {
                                    issueCommand.setTraceId(traceId);
                                    corpEvent.setIssueCommand(issueCommand);
                                } else {
                                    LogUtil.e("issue_command", "can not parse traceId.");
                                    isRightCorpEvent = false;
                                }
                            } else if (isRightCorpEvent && "params".equals(mXmlParser.getName())) {
                                // Content is built only for a command that was attached; its
                                // command type picks which entity the params attributes go into.
                                if (corpEvent.getIssueCommand() != null) {
                                    switch (corpEvent.getIssueCommand().getCommandType()) {
                                        case UPLOAD_LOG:
                                            UploadLogEntity uploadLogEntity = new UploadLogEntity();
                                            // Each timestamp that is missing, empty or not a valid
                                            // long is logged and left unset; the other attributes
                                            // are still read.
                                            String beginTStampStr = mXmlParser.getAttributeValue(null, "b_tstamp");
                                            if (beginTStampStr != null && beginTStampStr.length() > 0) {
                                                try {
                                                    long bTStamp = Long.parseLong(beginTStampStr);
                                                    uploadLogEntity.setBeginTimestamp(bTStamp);
                                                } catch (NumberFormatException e) {
                                                    LogUtil.e("issue_command", "can not parse b_tstamp", e);
                                                }
                                            }
                                            String endTStampStr = mXmlParser.getAttributeValue(null, "e_tstamp");
                                            if (endTStampStr != null && endTStampStr.length() > 0) {
                                                try {
                                                    long bEndStamp = Long.parseLong(endTStampStr);
                                                    uploadLogEntity.setEndTimestamp(bEndStamp);
                                                } catch (NumberFormatException e) {
                                                    LogUtil.e("issue_command", "can not parse e_tstamp", e);
                                                }
                                            }

                                            String dstUrl = mXmlParser.getAttributeValue(null, "dst_url");
                                            if (dstUrl != null && dstUrl.length() > 0) {
                                                uploadLogEntity.setDestUrl(dstUrl);
                                            }
                                            String forceUpload = mXmlParser.getAttributeValue(null, "force");
                                            // force is stored as the raw attribute string.
                                            if (!TextUtils.isEmpty(forceUpload)) {
                                                uploadLogEntity.setForce(forceUpload);
                                            }

                                            // The content entity is set even when none of its
                                            // attributes were present.
                                            corpEvent.getIssueCommand().setContentEntity(uploadLogEntity);
                                            break;
                                        case SET_LOG_LEVEL:
                                            SetLogLevelEntity setLogLevelEntity = new SetLogLevelEntity();
                                            String logLevelStr = mXmlParser.getAttributeValue(null, "log_level");
                                            if (logLevelStr != null && logLevelStr.length() > 0) {
                                                try {
                                                    // The numeric log_level is mapped through
                                                    // SetLogLevelEntity.SLEVEL.parseBySLevel; a
                                                    // non-numeric value is logged and leaves the level
                                                    // unset.
                                                    setLogLevelEntity.setSLevel(SetLogLevelEntity.SLEVEL
                                                            .parseBySLevel(Integer.parseInt(logLevelStr)));
                                                } catch (NumberFormatException e) {
                                                    LogUtil.e("issue_command", "can not parse log_level", e);
                                                }
                                            }

                                            String durationStr = mXmlParser.getAttributeValue(null, "duration");
                                            if (durationStr != null && durationStr.length() > 0) {
                                                try {
                                                    // A non-numeric duration is logged and left unset,
                                                    // while the log level already read is kept.
                                                    int duration = Integer.parseInt(durationStr);
                                                    setLogLevelEntity.setDuration(duration);
                                                } catch (NumberFormatException e) {
                                                    LogUtil.e("issue_command", "can not parse duration", e);
                                                }
                                            }

                                            corpEvent.getIssueCommand().setContentEntity(setLogLevelEntity);
                                            break;
                                    }
                                }
                            } else if ("corp_auth".equals(mXmlParser.getName()) && corpEvent != null) {
                                corpEvent.setCorpAuth(CorpAuthEntity.parse(mXmlParser));
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        default:
                            break;
                    }
                    type = mXmlParser.next();
                }
            } catch (Exception e) {
                // Any error, including a runtime one, ends parsing; whatever was set on corpEvent
                // before it stays in place.
                LogUtil.e("CorpEventNotify", "can not parse xml", e);
            } finally {
                IoUtils.closeQuietly(mXmlStringReader);
            }
        }
    }

    /**
     * Returns null when xml was null or empty, or when no event element was reached before parsing
     * ended.
     */
    public EAppEvent getCorpEvent() {
        return corpEvent;
    }
}
