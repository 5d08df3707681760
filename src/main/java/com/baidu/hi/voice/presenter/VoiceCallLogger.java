/*
 * Turns voice call events into call-log chat records and turns stored log codes back into display
 * text. The listener callbacks and the send methods each pick a numeric content code, save it
 * through the create helpers into MessageLogic, and pass the resulting ChatInformation to
 * CallHandler listeners only when the chat currently open matches the record's target id.
 * parseVoipLog pulls a dash-joined code string out of a voip XML element. buildCallLogMessage
 * splits such a string on dashes and maps the first number to a localized resource string.
 * onKicked keeps a CallStateTracker per call slot so that each call state is logged at most once.
 */
package com.baidu.hi.voice.presenter;

import android.content.Context;
import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.MeetingDBUtil;
import com.baidu.hi.entity.AbstractUserItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.voice.conference.ConferenceNotifyBase;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.interactor.VoiceCallbacks;
import com.baidu.hi.voice.utils.VoiceUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves both as kick listener (state changes, ending in disconnect records) and as result
 * listener (recording results). Its only mutable state is callState, which onKicked reads and
 * replaces.
 */
public class VoiceCallLogger implements VoiceCallbacks.KickListener, VoiceCallbacks.ResultListener {

    /**
     * Tag for every LogUtil entry written by this class.
     */
    private static final String TAG_VOICE_CALL_LOG = "VoiceCallLog";

    /**
     * Singleton fetched once in the constructor and used by the create helpers to save records.
     * Other paths in this class call MessageLogic.getInstance() directly instead.
     */
    private final MessageLogic messageLogic;
    /**
     * Null until the first onKicked call. It is replaced whenever a callback arrives for a
     * different slot, so at most one slot's flags are kept at a time.
     */
    private CallStateTracker callState;

    public VoiceCallLogger(Context context) {
        this.messageLogic = MessageLogic.getInstance();
    }

    /**
     * 消息转变成数字
     */
    public static String parseVoipLog(String content) {
        // Starts empty and stays empty when no voip element has any of the three attributes, or
        // when parsing fails. Callers therefore get "" rather than null.
        String log = "";
        XmlPullParser xmlPullParser = Xml.newPullParser();
        StringReader reader = new StringReader(content);
        try {
            StringBuilder logBuilder = new StringBuilder();
            xmlPullParser.setInput(reader);
            // 获取解析的事件类型
            int eventType = xmlPullParser.getEventType();
            // Walks every parse event, so each voip start tag appends its codes. Two voip elements
            // are concatenated with no separator between them.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Example: <voip c1="34" c2="3"/> yields "34-3", which buildCallLogMessage
                        // renders as the add-member text with a count of 3.
                        if ("voip".equals(xmlPullParser.getName())) {
                            //取出属性c1
                            String code1 = xmlPullParser.getAttributeValue(null, "c1");
                            String code2 = xmlPullParser.getAttributeValue(null, "c2");
                            String p = xmlPullParser.getAttributeValue(null, "p");
                            // c1 has no leading dash, but c2 and p are each prefixed with one. An
                            // element with only c2="5" therefore yields "-5", and
                            // buildCallLogMessage rejects that because its first part is blank.
                            if (code1 != null)
                                logBuilder.append(code1);
                            if (code2 != null) {
                                logBuilder.append("-").append(code2);
                            }
                            if (p != null) {
                                logBuilder.append("-").append(p);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;

                }
                //让解析器跳转到一个事件，返回下一个事件类型
                eventType = xmlPullParser.next();
            }
            // The builder's text is copied into log only after the whole document parses, so an
            // error midway through discards any partial text.
            if (logBuilder.length() > 0) {
                log = logBuilder.toString();
            }
            return log;
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e(TAG_VOICE_CALL_LOG, "", e);
        } finally {
            // Runs on both the normal return and the error path.
            IoUtils.closeQuietly(reader);
        }
        return log;
    }

    /**
     * 加工消息
     */
    public static String describeVoipLog(String type) {
        // Passes no chat, so codes that need the sender or the message time (28, 31, 32, 33) fall
        // back to generic strings, and code 34 uses the count-only form.
        return buildCallLogMessage(null, type);
    }

    /**
     * Returns "" for a null type, for a first part that is blank or fails CommonUtils.isDigits,
     * and for any code the switch does not list. Otherwise it returns the resource text for the
     * code, formatted with the later dash-separated parts or with details from chatInformation.
     */
    public static String buildCallLogMessage(ChatInformation chatInformation, String type) {
        String content = "";
        if (null != type) {
            // The first part is the code and any later parts are its arguments. For example,
            // "21-x" gives code 21 with argument "x".
            String[] types = type.split("-");
            String code = types[0];
            // Example: "" splits to a single empty part and returns "". "abc-1" fails the digit
            // check and also returns "".
            if (code.trim().length() < 1 || !CommonUtils.isDigits(code)) {
                return "";
            }
            StringBuilder contentBuilder = new StringBuilder();//解析编码
            switch (Integer.valueOf(code)) {
                case 1:
                    contentBuilder.append(HiApplication.context.getString(R.string
                            .double_conf_no_ability_caller));
                    break;
                case 2:
                    contentBuilder.append(HiApplication.context.getString(R.string
                            .double_conf_no_ability_callee));
                    break;
                case 3:
                    contentBuilder.append(HiApplication.context.getString(R.string.double_conf_create));
                    break;
                case 4:
                    // Re-splitting gives the same array. The count comes from the second part:
                    // "4-3" formats multi_conf_add_member with 3. When that part is missing or not
                    // all digits, nothing is appended and the method returns "".
                    types = type.split("-");
                    if (types.length > 1 && CommonUtils.isDigits(types[1])) {
                        int addCount = Integer.valueOf(types[1]);
                        contentBuilder.append(String.format(HiApplication.context.getString(R.string
                                .multi_conf_add_member), addCount));
                    }
                    break;
                case 5:
                    contentBuilder.append(HiApplication.context.getString(R.string
                            .error_create_voice_conf_fail));
                    break;
                case 21:
                    types = type.split("-");
                    // Only the text between the first and second dash becomes the name. onKicked
                    // writes "21-" plus the caller id, so a caller id that itself contains a dash
                    // is cut at that dash. A bare "21" appends nothing.
                    if (types.length > 1) {
                        String name = types[1];
                        contentBuilder.append(String.format(HiApplication.context.getString(R
                                .string.double_conf_over), name));
                    }
                    break;
                case 22:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.double_rejected_caller));
                    break;
                case 23:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.double_rejected_callee));
                    break;
                case 24:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.double_join_timeout_calleer));
                    break;
                case 25:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.double_join_timeout_callee));
                    break;
                case 26:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.double_cancelled_caller));
                    break;
                case 27:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.double_cancelled_callee));
                    break;
                case 28:
                    // Reads the chat's creation time as epoch milliseconds, formats it as
                    // "yyyy-MM-dd HH:mm", then passes it through DateUtils.formatRelativeDate
                    // before inserting it into the text.
                    if (null != chatInformation) {
                        String msgDate = DateUtils.formatTimeMillis(Long.parseLong(chatInformation
                                .getMsgCtime()), "yyyy-MM-dd HH:mm");
                        String formatDate = DateUtils.formatRelativeDate(msgDate);
                        contentBuilder.append(HiApplication.context.getString(R.string
                                .multi_conf_over_with_time, formatDate));
                    } else {
                        contentBuilder.append(HiApplication.context.getString(R.string
                                .multi_conf_over));
                    }
                    break;
                case 29:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.double_network_timeout));
                    break;
                case 31:
                    if (null != chatInformation) {
                        String displayName;
                        // Chooses the display name. If the message sender is the logged-in
                        // account, the name is the voip_you string. Otherwise it starts as the
                        // current user's display name and is replaced by the subtitle of the
                        // chat's opposite user when ContactManager returns that user. Codes 32, 33
                        // and 34 repeat the same choice.
                        if (chatInformation.getFromImid() == AccountUtil.getInstance().getImid()) {
                            displayName = HiApplication.context.getString(R
                                    .string.voip_you);
                        } else {
                            displayName = AccountUtil.getInstance().getNowUser().getDisplayName();
                            AbstractUserItem getUser = ContactManager.getInstance().getUser(chatInformation
                                    .oppositeUid);
                            if (getUser != null) {
                                displayName = getUser.getSubtitle();
                            }
                        }
                        contentBuilder.append(HiApplication.context.getString(R.string
                                .multi_conf_cancelled, displayName));
                    } else {
                        contentBuilder.append(HiApplication.context.getString(R
                                .string.multi_canceled));
                    }
                    break;
                case 32:
                    // Same name choice as code 31. Without a chat, the text falls back to the
                    // plain multi_conf_over string.
                    if (null != chatInformation) {
                        String displayName;
                        if (chatInformation.getFromImid() == AccountUtil.getInstance().getImid()) {
                            displayName = HiApplication.context.getString(R
                                    .string.voip_you);
                        } else {
                            displayName = AccountUtil.getInstance().getNowUser().getDisplayName();
                            AbstractUserItem getUser = ContactManager.getInstance().getUser(chatInformation
                                    .oppositeUid);
                            if (getUser != null) {
                                displayName = getUser.getSubtitle();
                            }
                        }
                        contentBuilder.append(HiApplication.context.getString(R.string
                                .multi_conf_force_over, displayName));
                    } else {
                        contentBuilder.append(HiApplication.context.getString(R
                                .string.multi_conf_over));
                    }
                    break;
                case 33:
                    // With a chat, the creator's name is inserted into multi_conf_create. Without
                    // one, it falls back to the double_conf_create text that code 3 uses.
                    if (null != chatInformation) {
                        String displayName;
                        if (chatInformation.getFromImid() == AccountUtil.getInstance().getImid()) {
                            displayName = HiApplication.context.getString(R
                                    .string.voip_you);
                        } else {
                            displayName = AccountUtil.getInstance().getNowUser().getDisplayName();
                            AbstractUserItem getUser = ContactManager.getInstance().getUser(chatInformation
                                    .oppositeUid);
                            if (getUser != null) {
                                displayName = getUser.getSubtitle();
                            }
                        }
                        contentBuilder.append(String.format(HiApplication.context.getString(R.string
                                .multi_conf_create), displayName));
                    } else {
                        contentBuilder.append(HiApplication.context.getString(R
                                .string.double_conf_create));
                    }
                    break;
                case 34:
                    // Without a chat, this behaves exactly like code 4. With a chat, the
                    // add-member log text gets both the display name and the count. Either form
                    // needs a digit-only second part, or nothing is appended.
                    if (null == chatInformation) {
                        types = type.split("-");
                        if (types.length > 1 && CommonUtils.isDigits(types[1])) {
                            int addCount = Integer.valueOf(types[1]);
                            contentBuilder.append(String.format(HiApplication.context.getString(R.string
                                    .multi_conf_add_member), addCount));
                        }
                    } else {
                        types = type.split("-");
                        if (types.length > 1 && CommonUtils.isDigits(types[1])) {
                            int addCount = Integer.valueOf(types[1]);
                            String displayName;
                            if (chatInformation.getFromImid() == AccountUtil.getInstance()
                                    .getImid()) {
                                displayName = HiApplication.context.getString(R
                                        .string.voip_you);
                            } else {
                                displayName = AccountUtil.getInstance().getNowUser()
                                        .getDisplayName();
                                AbstractUserItem getUser = ContactManager.getInstance().getUser
                                        (chatInformation.oppositeUid);
                                if (getUser != null) {
                                    displayName = getUser.getSubtitle();
                                }
                            }
                            contentBuilder.append(String.format(HiApplication.context.getString(R.string
                                    .multi_conf_add_member_log), displayName, addCount));
                        }
                    }
                    break;
                case 35:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.double_cancelled_callee_timeout));
                    break;
                case 36:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.double_rejected_caller));
                    break;
                case 37:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.voice_outgoing_call_callee_busy));
                    break;
                // Codes 38, 39 and 48 share the double_intercept_pstn text, and so do codes 40 and
                // 47 below.
                case 38:
                case 39:
                case 48:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.double_intercept_pstn));
                    break;
                case 40:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.double_intercept_pstn));
                    break;
                case 41:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.double_leave_network));
                    break;
                case 42:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.multi_no_join_timeout));
                    break;
                case 43:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.opposite_media_stop_leave));
                    break;
                case 45:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.voice_network_probe_failed));
                    break;
                case 46:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.double_intercept_pstn_remote));
                    break;
                case 47:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.double_intercept_pstn));
                    break;
                case 49:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.multi_no_join_timeout));
                    break;
                case 50:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.opposite_media_cancel_stop_leave));
                    break;
                case 51:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.local_other_client_accept));
                    break;
                case 52:
                    contentBuilder.append(HiApplication.context.getString(R
                            .string.local_other_client_reject));
                    break;
                // Codes not listed here, such as 30 or 44, leave the builder empty, so the method
                // returns "".
                default:
                    break;
            }
            content = contentBuilder.toString();
        }
        return content;
    }

    /**
     * Reacts to every state change of a call. Only the first DISCONNECTED callback per tracker
     * writes records: it maps the disconnect reason (and, for some reasons, member state or type)
     * to one or two content codes, then saves them and may notify listeners.
     */
    @Override
    public void onKicked(ConferenceCall call) {
        // Recreates the tracker when there is none yet or when the slot has changed, which clears
        // all four logged flags for the new slot.
        if (callState == null || callState.callType != call.getSlot()) {
            callState = new CallStateTracker(call.getSlot());
        }
        ConferenceCall.CallState state = call.getState();
        // Probing callbacks return before anything else, including the trailing lastCallState log
        // line.
        if (state == ConferenceCall.CallState.NETWORK_PROBING) return;
        long default_uid = AccountUtil.getInstance().getImid();
        // For a two-party call, the chat id is the primary member's imid. Otherwise it is the
        // conference id.
        final long hiboxId = call.isDoubleConf() ? call.getPrimaryMember().imid : call.getId();
        final long baseMsgId;
        // This value is passed below as the records' from argument, while default_uid fills the
        // first argument. For a two-party call it is the primary member's imid. For an incoming
        // multi-party call it is the remote member, or the self member when there is no remote
        // member. For an outgoing multi-party call it is the user's own imid.
        if (call.isDoubleConf()) {
            baseMsgId = call.getPrimaryMember().imid;
        } else if (call.getDirection() == ConferenceCall.Direction.INCOMING) {
            ConferenceMember member = call.getRemoteMember();
            if (member == null) {
                member = call.getSelfMember();
            }
            baseMsgId = member.imid;
        } else {
            baseMsgId = default_uid;
        }
        int calltype;
        // Default call type: 39 when the current member is the logged-in user, 40 otherwise, and
        // 41 for multi-party calls. Many disconnect branches below overwrite it with 41 before the
        // final record is saved.
        if (call.isDoubleConf()) {
            calltype = call.getCurrentMember().imid == default_uid ? 39 : 40;
        } else {
            calltype = 41;
        }
        // Only the first branch whose state matches and whose flag is still clear runs. Each flag
        // is set once, so repeated callbacks in the same state log nothing more.
        if (state == ConferenceCall.CallState.CONNECTING && !callState.connectingLogged) {
            LogUtil.voip(TAG_VOICE_CALL_LOG, "Connecting");
            callState.connectingLogged = true;
        } else if (state == ConferenceCall.CallState.CONNECTED && !callState.isConnected) {
            LogUtil.voip(TAG_VOICE_CALL_LOG, "Connected");
            callState.isConnected = true;
        } else if (state == ConferenceCall.CallState.ACTIVE && !callState.isActive) {
            LogUtil.voip(TAG_VOICE_CALL_LOG, "Active");
            callState.isActive = true;
        } else if (state == ConferenceCall.CallState.DISCONNECTED && !callState.disconnectedLogged) {
            LogUtil.voip(TAG_VOICE_CALL_LOG, "Disconnected");
            callState.disconnectedLogged = true;
            String content = null;
            String voiceContent = null;
            // In the two-party branch, some reasons first save an extra record (code 21, 25, 26 or
            // 27) with isIn fixed at 1, then set calltype to 41 for the final record.
            if (call.isDoubleConf()) {
                ChatInformation info;
                int failReason = call.getDisconnectReason();
                // The reason codes are matched as received from the call, and reasons not listed
                // leave content null.
                switch (failReason) {
                    case 1:
                    case 2:
                    case 11:
                    case 12:
                    case 16:
                    case 20:
                    case 71:
                    case 303:
                        boolean isCallerInterruptPstn;
                        boolean isCalleeInterruptPstn;
                        // Both flags are computed only when a caller id is present. Example:
                        // reason 12 sets the caller flag, which saves "21" with voice text
                        // "21-<callerId>" and then sets content to 41. Reason 16 or 20 sets
                        // content to 40 instead.
                        if (StringUtil.isNotBlank(call.getCallerId())) {
                            isCallerInterruptPstn = failReason == 12 || failReason == 16 || failReason == 11
                                    || failReason == 20 || (failReason == 1 &&
                                    call.getPrimaryMember().getType() == 10);
                            // The callee flag needs reason 2 together with a primary member type
                            // of 10 or 12.
                            isCalleeInterruptPstn = failReason == 2 && (
                                    call.getPrimaryMember().getType() == 10
                                            || call.getPrimaryMember().getType() == 12);
                            if (isCallerInterruptPstn) {
                                info = createCallLogRecordWithText(default_uid, hiboxId, baseMsgId, 0L,
                                        String.valueOf(21),
                                        String.valueOf(21) + "-" + call.getCallerId(),
                                        calltype, 1);
                                if (info != null && MessageLogic.getInstance().getCurrentChatId() == hiboxId) {
                                    CallHandler.getInstance().notifyCallLogListeners(info, true);
                                }
                                if (failReason != 16 && failReason != 20) {
                                    content = String.valueOf(41);
                                } else {
                                    content = String.valueOf(40);
                                }
                                calltype = 41;
                                voiceContent = content;
                                break;
                            } else if (isCalleeInterruptPstn) {
                                info = createCallLogRecordWithText(default_uid, hiboxId, baseMsgId, 0L,
                                        String.valueOf(21),
                                        String.valueOf(21) + "-" + call.getCallerId(),
                                        calltype, 1);
                                if (info != null && MessageLogic.getInstance().getCurrentChatId() == hiboxId) {
                                    CallHandler.getInstance().notifyCallLogListeners(info, true);
                                }
                                calltype = 41;
                                voiceContent = String.valueOf(43);
                                content = voiceContent;
                                break;
                            } else {
                                content = String.valueOf(21);
                                voiceContent = content + "-" + call.getCallerId();
                                break;
                            }
                        } else if (failReason == 2) {
                            calltype = 39;
                            content = String.valueOf(27);
                            break;
                        } else if (failReason == 71) {
                            calltype = 39;
                            content = String.valueOf(22);
                            break;
                        }
                        // Reason 11 first saves 26 for an outgoing call or 25 for an incoming one.
                        // Every reason reaching this point then ends as 29 at call type 41.
                        if (failReason == 11 && call.getDirection() == ConferenceCall.Direction.OUTGOING) {
                            info = createCallLogRecordWithText(default_uid, hiboxId, baseMsgId, 0L,
                                    String.valueOf(26),
                                    String.valueOf(26)
                                    , calltype, 1);
                            if (info != null && MessageLogic.getInstance().getCurrentChatId() == hiboxId) {
                                CallHandler.getInstance().notifyCallLogListeners(info, true);
                            }
                        } else if (failReason == 11 && call.getDirection() == ConferenceCall.Direction.INCOMING) {
                            info = createCallLogRecordWithText(default_uid, hiboxId, baseMsgId, 0L,
                                    String.valueOf(25),
                                    String.valueOf(25)
                                    , calltype, 1);
                            if (info != null && MessageLogic.getInstance().getCurrentChatId() == hiboxId) {
                                CallHandler.getInstance().notifyCallLogListeners(info, true);
                            }
                        }
                        calltype = 41;
                        content = String.valueOf(29);
                        break;
                    case 3:
                        content = String.valueOf(23);
                        break;
                    case 4:
                        // Reason 4 uses the peer's result code: 1 gives 22, 2 gives 37, 3 gives
                        // 36, 4 to 8 give 1, and 10 gives 45 with a voice text and call type 41.
                        // Any other result code also gives 22.
                        switch (call.getPeerMember().getResultCode()) {
                            case 1:
                                content = String.valueOf(22);
                                break;
                            case 2:
                                content = String.valueOf(37);
                                break;
                            case 3:
                                content = String.valueOf(36);
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                content = String.valueOf(1);
                                break;
                            case 10:
                                content = String.valueOf(45);
                                voiceContent = String.valueOf(45);
                                calltype = 41;
                                break;
                            default:
                                content = String.valueOf(22);
                                break;
                        }
                        break;
                    case 5:
                        // When the current member's state is 6, an extra 26 record is saved and
                        // the final code is 38 at call type 41. Otherwise the only record is 26.
                        if (call.getCurrentMember().getState() == 6) {
                            info = createCallLogRecord(default_uid, hiboxId, baseMsgId, 0L,
                                    String.valueOf(26), calltype, 1);
                            if (info != null && MessageLogic.getInstance().getCurrentChatId() == hiboxId) {
                                CallHandler.getInstance().notifyCallLogListeners(info, true);
                            }
                            calltype = 41;
                            content = String.valueOf(38);
                        } else {
                            content = String.valueOf(26);
                        }
                        break;
                    case 6:
                        // Checks for null before reading the primary member's state. State 8 or 9
                        // saves an extra 27 record carrying the caller id, then ends with 50 as
                        // both content and voice text.
                        if (call.getPrimaryMember() != null
                                && (call.getPrimaryMember().getState() == 8
                                || call.getPrimaryMember().getState() == 9)) {
                            info = createCallLogRecordWithText(default_uid, hiboxId, baseMsgId,
                                    0L, String.valueOf(27),
                                    String.valueOf(27) + "-" + call.getCallerId(), calltype, 1);
                            if (info != null && MessageLogic.getInstance().getCurrentChatId() == hiboxId) {
                                CallHandler.getInstance().notifyCallLogListeners(info, true);
                            }
                            calltype = 41;
                            voiceContent = String.valueOf(50);
                            content = voiceContent;
                        } else {
                            content = String.valueOf(27);
                        }
                        break;
                    case 7:
                        calltype = 41;
                        content = String.valueOf(29);
                        break;
                    case 8:
                        content = String.valueOf(24);
                        break;
                    case 9:
                        content = String.valueOf(25);
                        break;
                    case 10:
                        calltype = 41;
                        content = String.valueOf(29);
                        break;
                    case 13:
                        content = String.valueOf(35);
                        break;
                    // Reason 15 always saves an extra 26 record before the final 39 at call type
                    // 41.
                    case 15:
                        info = createCallLogRecord(default_uid, hiboxId, baseMsgId, 0L,
                                String.valueOf(26), calltype, 1);
                        if (info != null && MessageLogic.getInstance().getCurrentChatId() == hiboxId) {
                            CallHandler.getInstance().notifyCallLogListeners(info, true);
                        }
                        calltype = 41;
                        content = String.valueOf(39);
                        break;
                    case 17:
                        calltype = 41;
                        content = String.valueOf(46);
                        break;
                    case 72:
                        content = String.valueOf(22);
                        break;
                    case 301:
                        content = String.valueOf(52);
                        break;
                    case 302:
                        content = String.valueOf(51);
                        break;
                    default:
                        break;
                }
                // isIn is -1 for incoming calls and 1 otherwise. A non-blank voiceContent is saved
                // as a separate voice text; otherwise the content string doubles as the voice
                // text.
                if (content != null) {
                    LogUtil.voip(TAG_VOICE_CALL_LOG, "call log content: " + content);
                    int isIn = call.getDirection() == ConferenceCall.Direction.INCOMING ? -1 : 1;
                    if (StringUtil.isNotBlank(voiceContent)) {
                        info = createCallLogRecordWithText(default_uid, hiboxId, baseMsgId, 0L, content, voiceContent,
                                calltype, isIn);
                        if (info != null && MessageLogic.getInstance().getCurrentChatId() == hiboxId) {
                            CallHandler.getInstance().notifyCallLogListeners(info, true);
                        }
                    } else {
                        info = createCallLogRecord(default_uid, hiboxId, baseMsgId, 0L, content, calltype, isIn);
                        if (info != null && MessageLogic.getInstance().getCurrentChatId() == hiboxId) {
                            CallHandler.getInstance().notifyCallLogListeners(info, true);
                        }
                    }
                }
            } else {
                // Multi-party reasons map directly to codes, and any reason not listed writes
                // nothing.
                switch (call.getDisconnectReason()) {
                    case 7:
                        content = String.valueOf(5);
                        break;
                    case 8:
                    case 9:
                    case 13:
                        content = String.valueOf(42);

                        break;
                    case 10:
                    case 12:
                    case 11:
                        content = String.valueOf(29);
                        break;
                    case 5:
                        // If the remote member's state is 6, the code is 38. Otherwise the code is
                        // 31 only when areOthersInStatusOne is false; when it is true, content
                        // stays null and no record is saved.
                        ConferenceMember peer = call.getRemoteMember();
                        if (peer != null && peer.getState() == 6) {
                            content = String.valueOf(38);
                        } else if (!call.areOthersInStatusOne()) {
                            content = String.valueOf(31);
                        }
                        break;
                    case 15:
                        content = String.valueOf(38);
                        break;
                    case 19:
                        content = String.valueOf(42);
                        break;
                    case 20:
                        content = String.valueOf(40);
                        break;
                    default:
                        break;
                }
                // Saved with call type 41 and a to value of 0. The listener check uses
                // call.getId(), which equals hiboxId in this multi-party branch.
                if (content != null) {
                    ChatInformation info = createTimedCallLogRecord(default_uid, hiboxId, baseMsgId, content,
                            41, true);
                    if (info != null && MessageLogic.getInstance().getCurrentChatId() == call.getId()) {
                        CallHandler.getInstance().notifyCallLogListeners(info, true);
                    }
                }
            }
        }
        // Written for every non-probing callback, whether or not any state flag changed.
        LogUtil.voip(TAG_VOICE_CALL_LOG, "lastCallState:" + state);
    }

    /**
     * A two-party result always saves code 28 in chat to. A multi-party result saves code 49 only
     * when from is not the logged-in account. In both cases from fills both the first argument and
     * the from argument.
     */
    @Override
    public void onRecordResult(ConferenceCall call, boolean isMultiConf,
                               long from, long to) {
        LogUtil.voip(TAG_VOICE_CALL_LOG, "onMultiCallOver");
        ChatInformation info;
        if (!isMultiConf) {
            info = createTimedCallLogRecord(from, to, from, String.valueOf
                    (28), 41, true);
            if (info != null && MessageLogic.getInstance().getCurrentChatId() == to) {
                CallHandler.getInstance().notifyCallLogListeners(info, true);
            }
        } else {
            if (AccountUtil.getInstance().getImid() != from) {
                info = createTimedCallLogRecord(from, to, from, String.valueOf(49), 41, true);
                if (info != null && MessageLogic.getInstance().getCurrentChatId() == to) {
                    CallHandler.getInstance().notifyCallLogListeners(info, true);
                }
            }
        }

    }

    /**
     * Saves code 33 with the host's imid as both first argument and sender, and the notification's
     * baseMsgId in the to slot. Listeners are told only when the conference chat is open.
     */
    public void sendMessageLog(ConferenceCall call, ConferenceNotifyBase notify) {
        long baseMsgId = notify.baseMsgId;
        long sendImid = notify.getHost().imid;
        long hiboxId = notify.getId();
        ChatInformation info = createCallLogRecordWithFlag(sendImid, hiboxId, sendImid, baseMsgId,
                String.valueOf(33), 41, true);
        if (info != null && MessageLogic.getInstance().getCurrentChatId() == hiboxId) {
            CallHandler.getInstance().notifyCallLogListeners(info, true);
        }

    }

    /**
     * CONNECTED writes content 3 and DISCONNECTED writes content 1. Any other state leaves both
     * strings empty, so nothing is saved.
     */
    public void sendCallStateLog(long baseId, long from, long to, ConferenceCall.CallState calleeCallState) {
        String content = "";
        String callLogType = "";
        if (calleeCallState == ConferenceCall.CallState.CONNECTED) {
            content = String.valueOf(3);
            callLogType = String.valueOf(3);
        } else if (calleeCallState == ConferenceCall.CallState.DISCONNECTED) {
            content = String.valueOf(1);
            callLogType = String.valueOf(2);
        }
        if (!content.isEmpty() && !callLogType.isEmpty()) {
            // The argument order is from, to, to, baseId, so to fills both the chat id and the
            // from argument. Call type is 39 when from is the logged-in account and 40 otherwise.
            ChatInformation info = createCallLogRecord(from, to, to, baseId, content,
                    from == AccountUtil.getInstance().getImid() ? 39 : 40, 1);
            if (info != null && MessageLogic.getInstance().getCurrentChatId() == to) {
                CallHandler.getInstance().notifyCallLogListeners(info, true);
            }
        }
    }

    /**
     * A uni-multi conference saves code 33 with the given baseMsgId. Otherwise it saves code 42
     * with 0 in that slot.
     */
    public void sendMultiConfCreateLog(long baseMsgId, long from, long to, boolean isUniMultiConf) {
        LogUtil.voip(TAG_VOICE_CALL_LOG, "sendMultiConfCreateCfMsg");
        ChatInformation info = createCallLogRecordWithFlag(from, to, from, isUniMultiConf ? baseMsgId : 0L,
                "" + (isUniMultiConf ? 33 : 42), 41, true);
        if (info != null && MessageLogic.getInstance().getCurrentChatId() == to) {
            CallHandler.getInstance().notifyCallLogListeners(info, true);
        }
    }

    /**
     * Writes a single code-33 create log when the logged-in account appears in added, and stops at
     * the first match. An empty list, or one without the user, writes nothing.
     */
    public void sendMultiConfAddMemberLog(long baseMsgId, long from, long to, List<ConferenceMember> added) {
        LogUtil.voip(TAG_VOICE_CALL_LOG, "sendMultiConfAddMemberCfMsg");
        for (ConferenceMember memberlog : added) {
            if (memberlog.imid == AccountUtil.getInstance().getImid()) {
                sendMultiConfCreateLog(baseMsgId, from, to, true);
                break;
            }
        }

    }

    /**
     * Sends failStr as a plain text message. A two-party call uses mode 1 and the primary member's
     * imid as the target; any other type uses mode 6 and the conference id.
     */
    public void updateCallRecord(ConferenceCall call, String failStr) {
        ConferenceCall.CallType type = call.getConfType();
        int mode = type == ConferenceCall.CallType.DOUBLE ? 1 : 6;
        long id = type == ConferenceCall.CallType.DOUBLE ?
                call.getPrimaryMember().imid : call.getId();
        MessageLogic.getInstance().sendTextMessage(id, mode, failStr);
    }

    /**
     * Uses content as the voice text too, so the stored record carries the same code string in
     * both fields.
     */
    private ChatInformation createCallLogRecord(long baseMsgId, long hiboxId, long from, long to,
                                                String content, int callType, int isIn) {
        return createCallLogRecordWithText(baseMsgId, hiboxId, from, to, content, content, callType, isIn);
    }

    /**
     * Returns null without saving when MeetingDBUtil has a row whose hibox_imid equals from, or
     * when VoiceUtils.isPhoneNumberInRange(from) is true. Otherwise it saves the message and
     * returns null if the save yields no positive id. Every caller checks for null before
     * notifying listeners.
     */
    private ChatInformation createCallLogRecordWithText(long baseMsgId, long hiboxId, long from, long to,
                                                        String content, String voiceContent, int callType, int isIn) {
        ChatInformation chatInformation;
        if (MeetingDBUtil.getInstance().queryFirst("hibox_imid=?", new String[]{String.valueOf(from)}) != null) {
            return null;
        }
        if (VoiceUtils.isPhoneNumberInRange(from)) {
            return null;
        }
        MessageChat chatText = MessageChat.createMessageWithIds(baseMsgId, hiboxId, from,
                to, null, content, voiceContent, 1, 7, callType, isIn, true);
        long msgId = messageLogic.saveCallLogMessage(chatText);
        chatInformation = msgId > 0 ? MessageLogic.toChatInformation(baseMsgId, msgId, chatText) : null;
        return chatInformation;
    }

    private ChatInformation createCallLogRecordWithFlag(long baseMsgId, long hiboxId, long from, long to,
                                                String content, int callType, boolean isDisplay) {
        // Fixes extra to null, movetype to 1 and the final flag to true, and passes content as the
        // voice text too.
        return createCallLogRecordFull(baseMsgId, hiboxId, from, to, null, content, content, callType,
                isDisplay, 1, true);
    }

    private ChatInformation createTimedCallLogRecord(long baseMsgId, long hiboxId, long from, String content,
                                                     int callType,
                                                     boolean isDisplay) {
        // Same fixed values as createCallLogRecordWithFlag, but with to always 0.
        return createCallLogRecordFull(baseMsgId, hiboxId, from, 0L, null, content, content, callType,
                isDisplay, 1, true);
    }

    /**
     * VoiceUtils.isLargeNumber(hiboxId) selects the group path (message kind 6,
     * saveGroupVoipMessage); otherwise the single-chat path (kind 2, saveVoipMessage) is used. A
     * non-positive saved id yields null.
     */
    private ChatInformation createCallLogRecordFull(long baseId, long hiboxId, long from, long to,
                                                    String extra,
                                                    String content, String voiceContent,
                                                    int callType, boolean isDisplay, int movetype,
                                                    boolean shoai) {
        MessageChat chatText;
        long msgId;
        ChatInformation chatInformation;
        if (VoiceUtils.isLargeNumber(hiboxId)) {
            chatText = MessageChat.createMessageWithIds(baseId, hiboxId, from,
                    to, extra, content, voiceContent, 6, 8, callType, movetype, shoai);
            msgId = messageLogic.saveGroupVoipMessage(chatText, isDisplay);
        } else {
            chatText = MessageChat.createMessageWithIds(baseId, hiboxId, from,
                    to, extra, content, voiceContent, 2, 8, callType, movetype, shoai);
            msgId = messageLogic.saveVoipMessage(chatText, isDisplay);
        }
        chatInformation = msgId > 0 ? MessageLogic.toVoipChatInformation(baseId, msgId, chatText) : null;
        return chatInformation;
    }

    /**
     * Remembers which states of the current call slot were already logged.
     */
    private static class CallStateTracker {
        /**
         * Holds the call slot this tracker belongs to. onKicked compares it with call.getSlot() to
         * decide whether to start a fresh tracker.
         */
        final int callType;
        /**
         * Each flag starts false and is set once by onKicked when its state is first seen. Only
         * disconnectedLogged guards the writing of records.
         */
        boolean connectingLogged = false;
        boolean isConnected = false;
        boolean isActive = false;
        boolean disconnectedLogged = false;

        CallStateTracker(int callType) {
            this.callType = callType;
        }
    }
}
