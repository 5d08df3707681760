/*
 * Turns an offline-message response into chat messages and topic updates. The constructor copies
 * header values such as last_time, last_id, gid and type from the wrapped response. It then hands
 * the raw byte payload to splitMessages, which cuts the payload into framed records and parses
 * each one back into a BaseResponse through dispatchMessage. Chat notifications (msg_notify,
 * tmsg_request) are collected into messages. Commands whose superCommand is topic go to handlers
 * that read the record's headers or XML and pass topic ids, operator details and member lists to
 * TopicLogic for storage and system-message display. The static parseOfflineMsg is separate: it
 * builds a SysMessage from a friend-add request's XML.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.utils.ByteUtil;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.entities.ConferenceMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 离线消息接口
 *
 */
public class OfflineMsgResponse extends BaseResponse {
    /**
     * Chat messages from msg_notify and tmsg_request records, in payload order; splitMessages
     * replaces this list with a fresh one each time it runs.
     */
    public List<ChatMessage> messages;
    /**
     * Paging values are copied from the wrapped response's headers as given and are not derived
     * from the parsed messages.
     */
    public String lastId;
    public String lastTime;
    private long gid;
    private String mType;
    /**
     * 会议系统消息
     */
    private List<ConferenceMessage> voiceEntities;

    /**
     * Headers and the log id are copied before splitting, so they are set even when the payload is
     * empty and the constructor returns early.
     */
    public OfflineMsgResponse(BaseResponse baseResponse) {
        super(baseResponse);
        messages = new ArrayList<>();
        voiceEntities = new ArrayList<>();
        rawBytes = baseResponse.getRawBytes();
        lastTime = baseResponse.getString("last_time");
        lastId = baseResponse.getString("last_id");
        gid = baseResponse.getLong("gid");
        mType = baseResponse.getString("type");
        setLogId(baseResponse.getLogId());
        // A null or zero-length payload leaves both lists empty, because they were created just
        // above.
        if (rawBytes == null || rawBytes.length == 0) {
            return;
        }
        splitMessages(rawBytes);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Reads the payload as repeated frames: a 12-byte header that is skipped, a 4-byte length,
     * then that many bytes of message text. Both lists are recreated on entry, so a call replaces
     * earlier results rather than extending them.
     */
    private synchronized void splitMessages(byte[] data) {
        messages = new ArrayList<ChatMessage>();
        voiceEntities = new ArrayList<ConferenceMessage>();
        ByteArrayInputStream bArrayInputStream = new ByteArrayInputStream(data);
        BufferedInputStream buffInputStream = new BufferedInputStream(bArrayInputStream);
        try {
            int headSize = 12;
            int entitySize = 0;
            final int lenBufLen = 4;

            // The loop ends once fewer than 12 bytes can be skipped, which is how the end of the
            // payload is detected.
            while (buffInputStream.skip(headSize) == headSize) {
                byte[] lenBuf = new byte[lenBufLen];

                int readCount = 0;
                if ((readCount = buffInputStream.read(lenBuf)) == -1) {
                    break;
                }

                // A length below zero or larger than the whole payload cannot describe a frame
                // inside it, so parsing stops before allocating a buffer of that size.
                entitySize = ByteUtil.bytesToInt(lenBuf);
                if ((entitySize < 0 || entitySize > data.length)) {
                    break;
                }

                final int forSize = entitySize;
                byte[] mData = new byte[forSize];
                readCount = buffInputStream.read(mData);
                // A short read means the frame runs past the end of the data; the remaining bytes
                // are dropped and no later frame is read.
                if (readCount != forSize) {
                    break;
                }

                // Scans backwards for the last '>' so that any bytes after the closing tag are cut
                // off. For example, with 10 bytes read and the last '>' at index 7, only bytes 0
                // to 7 are dispatched.
                int index = -1;
                for (int i = readCount - 1; i >= 0; i--) {
                    if (mData[i] == '>') {
                        index = i;
                        break;
                    }
                }
                // A frame with no '>' at all ends parsing of the whole payload, not just this
                // frame.
                if (index == -1) {
                    break;
                }

                // When the frame already ends with '>', the buffer is dispatched as is, without a
                // copy.
                if (index + 1 == readCount) {
                    dispatchMessage(mData);
                    continue;
                }

                byte[] messageBody = new byte[index + 1];

                System.arraycopy(mData, 0, messageBody, 0, index + 1);
                dispatchMessage(messageBody);
            }
        } catch (Exception e) {
            // Any exception stops splitting, and messages dispatched before it stay in the lists.
            e.printStackTrace();
        } finally {
            // Both streams are closed here whether the loop finished normally or threw.
            IoUtils.closeQuietly(buffInputStream);
            IoUtils.closeQuietly(bArrayInputStream);
        }
    }

    /**
     * 解析消息
     */
    private void dispatchMessage(byte[] data) {
        // Parses one frame; a null result or a response with code 10000 is skipped without adding
        // anything.
        BaseResponse baseResponse = BaseResponse.parse(data);
        if (null == baseResponse || baseResponse.code == 10000) {
            return;
        }
        final String command = baseResponse.command;
        String superCommand = baseResponse.superCommand;
        // Chat commands are tested first, so a msg_notify or tmsg_request record is never routed
        // to a topic handler, whatever its superCommand.
        if (command.equals("msg_notify") || command.equals("tmsg_request")) {
            MsgNotifyResponse response = new MsgNotifyResponse(baseResponse);
            ChatMessage msg = response.message;
            msg.isOfflineMsg = true;
            // 系统消息无需主动发送回执
            msg.noNeedReceipt = true;
            messages.add(msg);
        } else if (null != superCommand && superCommand.equals("topic")) {
            // The header map carries values such as s_basemsgid and type; for quit_notify it also
            // carries all of the topic and user fields.
            Map<String, String> head = baseResponse.getHeaders();
            switch (command) {
                case "create_notify":
                    onCreateNotify(head, baseResponse.getXml());
                    break;

                case "delete_member_notify":
                    onDeleteMemberNotify(head, baseResponse.getXml());
                    break;

                case "add_member_notify":
                    onAddMemberNotify(head, baseResponse.getXml());
                    break;

                case "set_info_notify":
                    onSetInfoNotify(head, baseResponse.getXml());
                    break;

                case "quit_notify":
                    onQuitNotify(head, xml);
                    break;

                default:// 不处理
                    break;
            }
        }
    }

    /**
     * 解析好友上浮离线消息
     *
     * @param reqResp FriendAddRequestResponse
     * @return SysMessage
     */
    public static SysMessage parseOfflineMsg(FriendAddRequestResponse reqResp) {
        // Sets fixed fields first (verType 1, reqType 10001, recipient taken from the current
        // account), then overlays values from the add_notify element. Returns null only when
        // add_notify lacks a non-blank imid. A parse or number error is logged, and the partly
        // filled message is still returned.
        SysMessage sysMessage = new SysMessage();
        sysMessage.setVerType(1);
        sysMessage.setToUid(AccountUtil.getInstance().getImid());
        sysMessage.setToAccount(AccountUtil.getInstance().getAccount());
        sysMessage.setReqType(10001);
        StringReader sr = null;
        try {
            // 消息ID
            final long baseMsgId = reqResp.baseMsgId;
            sysMessage.setBaseMsgId(baseMsgId);
            XmlPullParser parser = Xml.newPullParser();
            LogUtil.i("OfflineMsgResponse", reqResp.xml);
            sr = new StringReader(reqResp.xml);
            parser.setInput(sr);
            int event = parser.getEventType();
            String attrName = "";
            // Only add_notify start tags are read; if several appear, later ones overwrite fields
            // set by earlier ones.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        attrName = parser.getName();
                        if ("add_notify".equals(attrName)) {
                            String imid = parser.getAttributeValue(null, "imid");
                            if (!StringUtil.isNotBlank(imid)) {
                                return null;
                            }
                            sysMessage.setFromUid(Long.parseLong(imid));
                            String name = parser.getAttributeValue(null, "baiduid");
                            if (StringUtil.isNotBlank(name)) {
                                sysMessage.setFromAccount(name);
                            }
                            // 消息时间戳
                            String time = parser.getAttributeValue(null, "time");
                            if (StringUtil.isNotBlank(time)) {
                                // 时间戳长度需统一，不够的后面补000
                                if (time.length() == 13) {
                                    sysMessage.setMsgTime(time);
                                } else {
                                    sysMessage.setMsgTime(time + "000");
                                }
                            }
                            // A non-zero baseMsgId overrides the time attribute: msgTime becomes
                            // baseMsgId shifted right by 20 bits. For example, 5242880 (5 << 20)
                            // gives "5".
                            if (baseMsgId != 0L) {
                                sysMessage.setMsgTime(Long
                                        .toString(baseMsgId >> 20));
                            }
                            // 是否自动验证
                            String autoValidate = parser.getAttributeValue(null,
                                    "auto_validate");
                            if (StringUtil.isNotBlank(autoValidate)) {
                                // A non-numeric auto_validate throws, which is caught below and
                                // leaves request_note unread.
                                sysMessage
                                        .setAutoValidate(Integer.parseInt(autoValidate));
                            }
                            // 个人上浮中的验证信息
                            String requestNote = parser.getAttributeValue(null,
                                    "request_note");
                            if (StringUtil.isNotBlank(requestNote)) {
                                sysMessage.setMessage(requestNote);
                            }
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            LogUtil.e("OfflineMsgResponse", "", e);
        } finally {
            IoUtils.closeQuietly(sr);
        }
        return sysMessage;
    }

    /**
     * Handles a topic creation record. It reads the topic element's owner and naming attributes
     * and builds one TopicMember per member element, then passes them to TopicLogic. Nothing
     * happens without a non-blank s_basemsgid.
     */
    private void onCreateNotify(Map<String, String> head, String xml) {
        String sbasemsgId = head.get("s_basemsgid");
        // The type header is parsed before any other check, so a missing or non-numeric value
        // throws out of this handler and ends the splitMessages loop.
        int iType = Integer.valueOf(head.get("type"));
        if (StringUtil.isNotBlank(sbasemsgId)) {
            long baseMsgId = Long.parseLong(sbasemsgId);
            List<TopicMember> memberList = new ArrayList<TopicMember>();
            XmlPullParser parser = Xml.newPullParser();
            StringReader sr = new StringReader(xml);
            int innerTopic = 0;
            int isAutoName = 0;
            String name = null;
            long createUid = 0;
            String createLid = null;
            String createName = null;
            long topicId = 0;
            try {
                parser.setInput(sr);
                int evtType = parser.getEventType();
                while (evtType != XmlPullParser.END_DOCUMENT) {
                    switch (evtType) {
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            TopicMember member;
                            if ("topic".equals(tagName)) {
                                topicId = getLongAttr(parser, "topic_id");
                                createUid = getLongAttr(parser, "owner_uid");
                                createLid = parser.getAttributeValue(null, "owner_lid");
                                createName = parser.getAttributeValue(null, "owner_name");
                                name = parser.getAttributeValue(null, "name");
                                isAutoName = getIntAttrOr(parser, "is_auto_name", 0);
                                innerTopic = getIntAttrOr(parser, "inner_topic", 0);
                            }
                            if ("member".equals(tagName)) {
                                member = new TopicMember();
                                member.imid = member.friendId = getLongAttr(parser, "imid");
                                member.loginId = parser.getAttributeValue(null, "lid");
                                member.moniker = parser.getAttributeValue(null, "name");
                                // topic_abi defaults to 1 when the attribute is absent.
                                member.topicAbility = getIntAttrOr(parser, "topic_abi", 1);
                                // Members take the topicId read so far, so a member element that
                                // comes before the topic element gets 0.
                                member.topicId = topicId;
                                memberList.add(member);
                            }
                            break;
                    }
                    evtType = parser.next();
                }
            } catch (XmlPullParserException | IOException e) {
                // A parse error is only logged; whatever was read before it is still used below.
                LogUtil.e("OfflineMsgResponse", "", e);
            } finally {
                IoUtils.closeQuietly(sr);
            }
            // With type 1, a summary is built only if members were read, and a kind-23 system
            // message is raised without display names. Otherwise a kind-2 message is raised, but
            // only when members are present.
            if (topicId != 0 && createUid != 0 && iType == 1) {
                if (!memberList.isEmpty()) {
                    TopicLogic.getInstance().buildTopicInfoSummary(topicId, createUid,
                            createLid, createName, memberList, isAutoName, name, innerTopic);
                }
                TopicLogic.getInstance().handleSystemMessage(topicId, createUid, createLid, 23, baseMsgId, null, null, null);
            } else if (topicId != 0 && createUid != 0 && !memberList.isEmpty()) {
                // Display name fallback: the stored contact name first, then owner_name, then
                // owner_lid, then the uid digits. For example, with no contact name, a blank
                // owner_name and owner_lid "abc", the result is "abc".
                String displayName = TopicLogic.getInstance().getContactDisplayName(createUid);
                if (!StringUtil.isNotBlank(displayName)) {
                    if (StringUtil.isNotBlank(createName)) {
                        displayName = createName;
                    } else if (StringUtil.isNotBlank(createLid)) {
                        displayName = createLid;
                    } else {
                        displayName = Long.toString(createUid);
                    }
                }
                // The summary string returned by buildTopicInfoSummary becomes the names text of
                // the kind-2 system message.
                String names = TopicLogic.getInstance().buildTopicInfoSummary(
                        topicId, createUid, createLid, createName, memberList, isAutoName, name, innerTopic);
                TopicLogic.getInstance().handleSystemMessage(topicId, createUid, createLid, 2, baseMsgId, null, displayName, names);
            }
        }
    }

    /**
     * Handles added members. It returns without action when s_basemsgid is blank or when the type
     * header is exactly "1"; s_basemsgid is parsed as a number before the type is checked.
     */
    private void onAddMemberNotify(Map<String, String> head, String xml) {
        String type = head.get("type");
        String sBaseMsgId = head.get("s_basemsgid");
        List<TopicMember> list = new ArrayList<TopicMember>();
        long topicId = 0;
        long manager = 0;
        String manageLid = "";
        String manageName = "";
        String topicName = "";
        if (StringUtil.isNotBlank(sBaseMsgId)) {
            long baseMsgId = Long.parseLong(sBaseMsgId);
            if (StringUtil.isNotBlank(type) && type.equals("1")) {
                return;
            }
            XmlPullParser parser = Xml.newPullParser();
            StringReader sr = new StringReader(xml);
            try {
                parser.setInput(sr);
                int evtType = parser.getEventType();
                while (evtType != XmlPullParser.END_DOCUMENT) {
                    switch (evtType) {
                        case XmlPullParser.START_TAG:
                            // The add_member_notify element supplies the topic and the manager,
                            // and its manager name comes from manager_nickname.
                            if ("add_member_notify".equals(parser.getName())) {
                                topicId = getLongAttr(parser,
                                        "topic_id");
                                manager = getLongAttr(parser,
                                        "manager");
                                manageLid = parser.getAttributeValue("",
                                        "manager_lid");
                                manageName = parser.getAttributeValue(null,
                                        "manager_nickname");
                                topicName = parser.getAttributeValue(null,
                                        "topic_name");
                            }
                            if ("member".equals(parser.getName())) {
                                TopicMember member = new TopicMember();
                                member.imid = member.friendId = getLongAttr(parser,
                                        "imid");
                                member.loginId = parser.getAttributeValue(null,
                                        "lid");
                                member.moniker = parser.getAttributeValue(null,
                                        "name");
                                // As in topic creation, topic_abi defaults to 1.
                                member.topicAbility = getIntAttrOr(
                                        parser, "topic_abi", 1);
                                list.add(member);
                            }
                            break;
                    }
                    evtType = parser.next();
                }
            } catch (XmlPullParserException | IOException e) {
                LogUtil.e("OfflineMsgResponse", "", e);
            } finally {
                IoUtils.closeQuietly(sr);
            }
            // A topic id, a manager id and at least one member are all required before TopicLogic
            // is called.
            if (topicId != 0 && manager != 0 && !list.isEmpty()) {
                String displayName = TopicLogic.getInstance().getContactDisplayName(
                        manager);
                if (!StringUtil.isNotBlank(displayName)) {
                    if (StringUtil.isNotBlank(manageName)) {
                        displayName = manageName;
                    } else if (StringUtil.isNotBlank(manageLid)) {
                        displayName = manageLid;
                    } else {
                        displayName = Long.toString(manager);
                    }
                }
                // The member summary from buildAddMemberSummary becomes the names text of a kind-3
                // system message.
                String names = TopicLogic.getInstance().buildAddMemberSummary(topicId, baseMsgId, list);
                TopicLogic.getInstance().handleSystemMessage(topicId, manager, manageLid, 3, baseMsgId, topicName, displayName, names);
            }
        }

    }

    /**
     * Handles removed members, with the same s_basemsgid requirement and display-name fallback as
     * the add handler. Here the manager name comes from manager_name, and members carry no topic
     * ability or topic id.
     */
    private void onDeleteMemberNotify(Map<String, String> head,
                                      String xml) {
        String sBaseMsgId = head.get("s_basemsgid");
        List<TopicMember> list = new ArrayList<TopicMember>();
        long topicId = 0;
        long manager = 0;
        String manageLid = "";
        String manageName = "";
        String topicName = "";
        if (StringUtil.isNotBlank(sBaseMsgId)) {
            long baseMsgId = Long.parseLong(sBaseMsgId);

            XmlPullParser parser = Xml.newPullParser();
            StringReader sr = new StringReader(xml);
            try {
                parser.setInput(sr);
                int evtType = parser.getEventType();
                while (evtType != XmlPullParser.END_DOCUMENT) {
                    switch (evtType) {
                        case XmlPullParser.START_TAG:
                            if ("delete_member_notify".equals(parser.getName())) {
                                topicId = getLongAttr(parser,
                                        "topic_id");
                                manager = getLongAttr(parser,
                                        "manager");
                                manageLid = parser.getAttributeValue(null,
                                        "manager_lid");
                                manageName = parser.getAttributeValue(null,
                                        "manager_name");
                                topicName = parser.getAttributeValue(null,
                                        "topic_name");
                            }
                            if ("member".equals(parser.getName())) {
                                TopicMember member = new TopicMember();
                                member.imid = member.friendId = getLongAttr(parser,
                                        "imid");
                                member.loginId = parser.getAttributeValue(null,
                                        "lid");
                                member.moniker = parser.getAttributeValue(null,
                                        "name");

                                list.add(member);
                            }
                            break;
                    }
                    evtType = parser.next();
                }
            } catch (XmlPullParserException | IOException e) {
                LogUtil.e("OfflineMsgResponse", "", e);
            } finally {
                IoUtils.closeQuietly(sr);
            }
            // 更新
            if (topicId != 0 && manager != 0 && !list.isEmpty()) {
                String displayName = TopicLogic.getInstance().getContactDisplayName(
                        manager);
                if (!StringUtil.isNotBlank(displayName)) {
                    if (StringUtil.isNotBlank(manageName)) {
                        displayName = manageName;
                    } else if (StringUtil.isNotBlank(manageLid)) {
                        displayName = manageLid;
                    } else {
                        displayName = Long.toString(manager);
                    }
                }
                String names = TopicLogic.getInstance().processDelMemNotify(topicId, list);
                TopicLogic.getInstance().handleSystemMessage(topicId, manager, manageLid, 4, baseMsgId, topicName, displayName, names);
            }
        }
    }

    /**
     * Handles a topic rename. Unlike the other topic handlers, it runs even when s_basemsgid is
     * blank, and then uses 0 as baseMsgId.
     */
    private void onSetInfoNotify(Map<String, String> head, String xml) {
        String sBaseMsgId = head.get("s_basemsgid");
        String topicName = null;
        long baseMsgId = 0;
        if (StringUtil.isNotBlank(sBaseMsgId)) {
            baseMsgId = Long.parseLong(sBaseMsgId);
        }

        long operatorId = 0;
        String manageLid = null;
        String manageName = null;
        long topicId = 0;
        int isAutoName = 0;
        XmlPullParser parser = Xml.newPullParser();
        StringReader sr = new StringReader(xml);
        try {
            parser.setInput(sr);
            int evtType = parser.getEventType();
            while (evtType != XmlPullParser.END_DOCUMENT) {
                switch (evtType) {
                    case XmlPullParser.START_TAG:
                        if ("topic".equals(parser.getName())) {
                            operatorId = getLongAttr(parser, "set_uid");
                            manageLid = parser.getAttributeValue(null, "set_lid");
                            manageName = parser.getAttributeValue(null, "set_name");
                            topicName = parser.getAttributeValue(null, "name");
                            topicId = getLongAttr(parser, "topic_id");
                            isAutoName = getIntAttrOr(parser,
                                    "is_auto_name", 0);
                        }
                        break;
                }
                evtType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("OfflineMsgResponse", "", e);
        } finally {
            IoUtils.closeQuietly(sr);
        }
        // A blank new name means nothing is recorded, even if topic and operator ids were read.
        if (topicId != 0 && operatorId != 0 && StringUtil.isNotBlank(topicName)) {
            String displayName = TopicLogic.getInstance().getContactDisplayName(operatorId);
            if (!StringUtil.isNotBlank(displayName)) {
                if (StringUtil.isNotBlank(manageName)) {
                    displayName = manageName;
                } else if (StringUtil.isNotBlank(manageLid)) {
                    displayName = manageLid;
                } else {
                    displayName = Long.toString(operatorId);
                }
            }
            // The name change is always stored; a kind-5 system message is added only when
            // is_auto_name is 0, so automatic names update silently.
            TopicLogic.getInstance().addTopicNameNotify(topicId, topicName, isAutoName);
            if (isAutoName == 0) {
                TopicLogic.getInstance().handleSystemMessage(topicId, operatorId, manageLid, 5, baseMsgId, topicName, displayName, topicName);
            }
        }
    }

    /**
     * Handles a member quitting. It reads everything from the headers and never parses the xml
     * argument; topic_id, s_basemsgid and uid must each be non-blank, or it returns early.
     */
    private void onQuitNotify(Map<String, String> head, String xml) {

        String sTopicId = head.get("topic_id");
        if (!StringUtil.isNotBlank(sTopicId)) {
            return;
        }
        long topicId = Long.parseLong(sTopicId);
        String sBasemsgId = head.get("s_basemsgid");
        if (!StringUtil.isNotBlank(sBasemsgId)) {
            return;
        }
        long baseMsgId = Long.parseLong(sBasemsgId);
        String suid = head.get("uid");
        if (!StringUtil.isNotBlank(suid)) {
            return;
        }
        long uid = Long.parseLong(suid);

        String lid = head.get("lid");
        String nickname = head.get("nickname");
        String topicname = head.get("topic_name");

        // The result of processQuitNotify is only logged; the system message below is raised
        // either way.
        LogUtil.I("OfflineMsgResponse", "" + TopicLogic.getInstance().processQuitNotify(topicId, uid));

        String displayName = TopicLogic.getInstance().getContactDisplayName(uid);
        if (!StringUtil.isNotBlank(displayName)) {
            if (StringUtil.isNotBlank(nickname)) {
                displayName = nickname;
            } else if (StringUtil.isNotBlank(lid)) {
                displayName = lid;
            } else {
                displayName = Long.toString(uid);
            }
        }
        // A blank topic_name is replaced by the app's default topic name string, which is used as
        // both the topic name and the names text of the kind-6 message.
        if (!StringUtil.isNotBlank(topicname)) {
            topicname = HiApplication.context.getString(R.string.topic_default_name);
        }
        TopicLogic.getInstance().handleSystemMessage(topicId, uid, lid, 6, baseMsgId, topicname, displayName, topicname);
    }
}
