/*
 * Converts one stored ChatMessage, whose XML body can hold several parts, into a list of
 * MessageChat rows ready for display. convertMessages parses the body into one map per part and
 * builds a base row for each part with buildChatMessage, which copies header fields and works out
 * unread and read-receipt state. It then hands the row to the apply method matching the first
 * recognised key, which sets the content type, display text and part-specific payload. Some apply
 * methods also start image or audio downloads. Localised labels are cached in fields by the
 * synchronized getString and cleared when the app locale changes.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.email.models.EmailMsgNotify;
import com.baidu.hi.emoji.EmojiTable;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ChatMessageEntity;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.luckymoney.LuckyMoneyNotify;
import com.baidu.hi.message.engine.AppInfoItem;
import com.baidu.hi.message.engine.FuncInfoItem;
import com.baidu.hi.message.engine.MsgEngine;
import com.baidu.hi.message.engine.MsgEngineParser;
import com.baidu.hi.message.engine.MultiPartNode;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.models.OperationType;
import com.baidu.hi.utils.DateUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageUtil;
import com.baidu.hi.widget.MessageBox;
import com.baidu.hi.xpmsg.AppMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * 消息转换器
 *
 */
class MessageChatConvertor {

    /**
     * Locale the cached labels were loaded for. getString compares it with the app locale on each
     * call, and on a change clears every label field and stores the new locale here.
     */
    private Locale locale = null;

    /**
     * Each label field caches the string of one resource id. It stays null until getString first
     * asks for that id, and is reset to null on a locale change.
     */
    private String faceLabel = null;
    private String pictureLabel = null;
    private String cloudFileLabel = null;
    private String audioLabel = null;
    private String fshareLabel = null;
    private String forwardAudioLabel = null;
    private String todoLabel = null;
    private String luckyMoneyLabel = null;
    private String likeLuckyMoneyLabel = null;
    private String vcardOpLabel = null;
    private String vcardShareOutLabel = null;

    /**
     * Labels used as titles for new-engine messages, one for received rows and one for rows where
     * isInOut() is true.
     */
    private String groupAppInLabel = null;
    private String groupAppOutLabel = null;

    /**
     * Cached label used as the title of location engine messages.
     */
    private String locationLabel = null;

    /**
     * Cached label wrapped in brackets as the title of hi-rm messages whose function id is 2.
     */
    private String mergedHistoryLabel = null;

    /**
     * Cached label wrapped in brackets as the title of hi-rm-2 messages whose function id is 1.
     */
    private String notesLabel = null;

    /**
     * Returns the string for resourceId. The sixteen ids in the switch are cached in their fields,
     * and every other id, such as msg_reply_todo, is loaded from resources on each call. Being
     * synchronized keeps the locale check, the clearing and the lazy fills from interleaving
     * between threads.
     */
    private synchronized String getString(final int resourceId) {
        // The cache is cleared before the switch runs, so a label loaded in the old language is
        // never returned after a locale change.
        if (HiApplication.isLocaleChanged(locale)) {
            cloudFileLabel = null;
            fshareLabel = null;
            pictureLabel = null;
            audioLabel = null;
            forwardAudioLabel = null;
            faceLabel = null;
            todoLabel = null;
            luckyMoneyLabel = null;
            likeLuckyMoneyLabel = null;
            vcardOpLabel = null;
            vcardShareOutLabel = null;
            groupAppInLabel = null;
            groupAppOutLabel = null;
            locationLabel = null;
            mergedHistoryLabel = null;
            notesLabel = null;
            // Storing the new locale after clearing means later calls see no change and keep their
            // freshly loaded labels.
            locale = HiApplication.getAppLocale();
        }

        switch (resourceId) {
            case R.string.picture_label:
                // The conditional assignment loads the string, stores it in the field and returns
                // it in one expression on the first call, then returns the field on later calls.
                // The remaining cases follow the same pattern.
                return (pictureLabel == null) ? pictureLabel = loadString(HiApplication.context, resourceId) : pictureLabel;
            case R.string.face_label:
                return (faceLabel == null) ? faceLabel = loadString(HiApplication.context, resourceId) : faceLabel;
            case R.string.cloudfile_label:
                return (cloudFileLabel == null) ? cloudFileLabel = loadString(HiApplication.context, resourceId) : cloudFileLabel;
            case R.string.audio_label:
                return (audioLabel == null) ? audioLabel = loadString(HiApplication.context, resourceId) : audioLabel;
            case R.string.forward_audio_label:
                return (forwardAudioLabel == null) ? forwardAudioLabel = loadString(HiApplication.context, resourceId) : forwardAudioLabel;
            case R.string.conv_fshare:
                return (fshareLabel == null) ? fshareLabel = loadString(HiApplication.context, resourceId) : fshareLabel;
            case R.string.conv_todo:
                return (todoLabel == null) ? todoLabel = loadString(HiApplication.context, resourceId) : todoLabel;
            case R.string.lucky_money_conv:
                return (luckyMoneyLabel == null) ? luckyMoneyLabel = loadString(HiApplication.context, resourceId) : luckyMoneyLabel;
            case R.string.like_lucky_money_conv:
                return (likeLuckyMoneyLabel == null) ? likeLuckyMoneyLabel = loadString(HiApplication.context, resourceId) : likeLuckyMoneyLabel;
            case R.string.vcard_op:
                return (vcardOpLabel == null) ? vcardOpLabel = loadString(HiApplication.context, resourceId) : vcardOpLabel;
            case R.string.vcard_share_out:
                return (vcardShareOutLabel == null) ? vcardShareOutLabel = loadString(HiApplication.context, resourceId) : vcardShareOutLabel;
            case R.string.group_app_in_conversation_in:
                return (groupAppInLabel == null) ? groupAppInLabel = loadString(HiApplication.context, resourceId) : groupAppInLabel;
            case R.string.group_app_in_conversation_out:
                return (groupAppOutLabel == null) ? groupAppOutLabel = loadString(HiApplication.context, resourceId) : groupAppOutLabel;
            case R.string.location_display_msg:
                return (locationLabel == null) ? locationLabel = loadString(HiApplication.context, resourceId) : locationLabel;
            case R.string.merged_msg_chat_history:
                return (mergedHistoryLabel == null) ? mergedHistoryLabel = loadString(HiApplication.context, resourceId) : mergedHistoryLabel;
            case R.string.notes:
                return (notesLabel == null) ? notesLabel = loadString(HiApplication.context, resourceId) : notesLabel;
        }
        // 未缓存的资源直接加载
        return loadString(HiApplication.context, resourceId);
    }

    /**
     * Single place where strings are read from resources. getString always passes the application
     * context.
     */
    private String loadString(Context context, int resourceId) {
        return context.getString(resourceId);
    }

    /**
     * 转换列表
     */
    List<MessageChat> convertMessages(final ChatMessage message) throws Exception {
        // A null message or empty body yields an immutable empty list, so callers must not add to
        // the result in that case.
        if (message == null || TextUtils.isEmpty(message.msgBody)) {
            return Collections.emptyList();
        }

        // Each map describes one part of the message, and the key it contains names the kind of
        // part.
        final List<Map<String, Object>> messageList = MessageUtil.parseMessageXml(HiApplication.context, message.msgBody);
        if (messageList == null || messageList.isEmpty()) {
            return Collections.emptyList();
        }

        // count advances for every parsed part, including the skipped ones, so subIds can have
        // gaps. For example, parts [text, unknown, image] produce rows with subIds 0 and 2.
        int count = 0;
        final List<MessageChat> realMsgList = new ArrayList<>();

        // The checks run in a fixed order and only the first matching key is used. A map holding
        // both MSG_TEXT and MSG_IMG is therefore treated as text.
        for (final Map<String, Object> msgMap : messageList) {
            final MessageChat chatMessage = buildChatMessage(count++, message);
            // 文本
            if (msgMap.containsKey("MSG_TEXT")) {
                applyText(chatMessage, msgMap);
            }
            // 图片
            else if (msgMap.containsKey("MSG_IMG")) {
                applyImage(chatMessage, msgMap);
            }
            // 云文件
            else if (msgMap.containsKey("MSG_CLOUD_FILE")) {
                applyCloudFile(chatMessage, msgMap);
            }
            // 语音 MSG_AUDIO
            else if (msgMap.containsKey("MSG_AUDIO")) {
                applyAudio(chatMessage, msgMap);
            }
            // 表情 MSG_EXPRESSION
            else if (msgMap.containsKey("MSG_EXPRESSION")) {
                applyExpression(chatMessage, msgMap);
            }
            // 远程表情
            else if (msgMap.containsKey("MSG_REMOTE_EXPRESSION")) {
                applyRemoteExpression(chatMessage, msgMap);
            }
            // MSG_APPMSG
            else if (msgMap.containsKey("MSG_APPMSG")) {
                applyAppMsg(chatMessage, msgMap);
            }
            // MSG_SHARE
            else if (msgMap.containsKey("MSG_SHARE")) {
                applyShare(chatMessage, msgMap);
            }
            // INFO_SHARE
            else if (msgMap.containsKey("INFO_SHARE")) {
                applyInfoShare(chatMessage, msgMap);
            }
            // MSG_TODO
            else if (msgMap.containsKey("MSG_TODO")) {
                applyTodo(chatMessage, msgMap);
            }
            // MSG_VOICE_CONF_CF
            else if (msgMap.containsKey("MSG_VOICE_CONF_CF")) {
                applyVoiceConf(chatMessage, msgMap);
            }
            // FShare share
            else if (msgMap.containsKey("MSG_FSHARE")) {
                applyFShare(chatMessage, msgMap);
            }
            // BOS share
            else if (msgMap.containsKey("MSG_BOS")) {
                applyBos(chatMessage, msgMap);
            }
            // MSG_VIDEO
            else if (msgMap.containsKey("MSG_VIDEO")) {
                applyVideo(chatMessage);
            }
            // 红包
            else if (msgMap.containsKey("MSG_LUCKY_MONEY")) {
                applyLuckyMoney(chatMessage, msgMap);
            } else if (msgMap.containsKey("MSG_VCARD")) {
                applyVCard(chatMessage, msgMap);
            } else if (msgMap.containsKey("NEW_ENGINE_MSG")) {
                applyNewEngine(chatMessage, msgMap);
            } else {
                // 解析错误的未知类型
                LogUtil.e("MessageChatConvertor", "单条 -消息解析失败！！！ ");
                // Unknown parts are dropped without a state or list entry. An unknown app-message
                // engine, by contrast, throws from applyAppMsg and aborts the whole conversion.
                continue;
            }

            // State 0 is set after the apply step, on every row that is kept.
            chatMessage.setState(0);
            realMsgList.add(chatMessage);
        }

        return realMsgList;
    }

    /**
     * Builds the row shared by all parts of one message: it copies the header, works out the
     * opposite uid and group id, then sets unread and read-receipt state. The subId tells the
     * parts of the same message apart.
     */
    private MessageChat buildChatMessage(int subId, final ChatMessage message) {
        final MessageChat chatMessage = new MessageChat();
        chatMessage.setSubId(subId);
        chatMessage.setMsgKeyOne(message.msgKeyOne);
        // msgKeyTwo is stored on the row as text, while the other keys keep their own types.
        chatMessage.setMsgKeyTwo(String.valueOf(message.msgKeyTwo));
        chatMessage.setMsgKeyThree(message.msgKeyThree);
        chatMessage.setSeqId(message.seqId);
        chatMessage.setSrcType(message.srcType);
        chatMessage.setSrcFlag(message.srcFlag);
        chatMessage.setMsgType(message.msgType);
        chatMessage.setTime(message.time);
        // message.time must be a decimal string of epoch milliseconds. A non-numeric value throws
        // NumberFormatException, which leaves convertMessages uncaught.
        chatMessage.setTimeText(DateUtils.formatTimeMillis(Long.parseLong(message.time), "HH:mm:ss"));
        // Every part starts with the whole message body. applyBos and applyFShare later parse
        // their file data from this full body.
        chatMessage.setMsgBody(message.msgBody);
        chatMessage.setDisplayName(message.fromName);
        chatMessage.setSend(message.isSend);
        // A message sent by the current user in a one-to-one chat is keyed by its target. A
        // received message, or any group message, is keyed by its sender.
        chatMessage.setOppositeUid(message.isSend && !chatMessage.isGroupMessage() ? message.targetId : message.fromId);
        // Only group rows carry a group id; all other rows get 0.
        chatMessage.setGroupId(chatMessage.isGroupMessage() ? message.targetId : 0);
        // Sent rows get 1 and others get -1, but an at-mention below overrides this to 1.
        chatMessage.setSendFlag(message.isSend ? 1 : -1);
        chatMessage.setMarked(message.marked);
        chatMessage.setStarred(message.starred);
        chatMessage.sendState = message.sendState;
        chatMessage.receiptMode = message.receiptMode;
        chatMessage.receiptType = message.receiptType;
        chatMessage.extra = message.extra;
        chatMessage.fromType = message.fromType;
        chatMessage.fromSelf = message.fromSelf;
        chatMessage.setExtraInfo(message.extraInfo);
        chatMessage.setAtSelf(message.atSelf);
        chatMessage.setAtMe(message.atMe);
        chatMessage.setAtAll(message.atAll);
        chatMessage.setAtGroup(message.atGroup);

        // A mention of the current user, of everyone or of a group forces sendFlag to 1, even on a
        // received message.
        if (message.atMe || message.atAll || message.atGroup) {
            chatMessage.setSendFlag(1);
        }

        chatMessage.setRead(message.isRead);

        // When isInOut() is true, the row never counts as unread, whatever the stored message
        // says.
        if (chatMessage.isInOut()) {
            chatMessage.setUnreadHandled(true);
            chatMessage.setUnreadCount(0);
        } else {
            chatMessage.setUnreadHandled(message.unreadHandled);
            chatMessage.setUnreadCount(message.unreadCount);
        }
        // This runs after the branch above, so a chat currently being viewed in MessageBox also
        // clears the unread state copied from the message.
        if (MessageBox.getInstance().isViewingChat(chatMessage.getOppositeUid(), chatMessage.getMsgType())) {
            chatMessage.setUnreadHandled(true);
            chatMessage.setUnreadCount(0);
        }


        // 已读回执消息 为对方发送的 而且 为已读回执消息 才经过判断
        if (chatMessage.isInOut() || !message.needReadReceipt || (chatMessage.isHasUnreadCount() && chatMessage.getUnreadCount() == 0)) {
            // No receipt is needed when isInOut() is true, when the message did not ask for one,
            // or when an unread count is tracked and is already zero.
            chatMessage.setNeedReadReceipt(false);
        } else {
            // The read position is looked up by the message's imid and type. When the key is above
            // that id, the receipt flag is left unchanged here. For example, with a read id of
            // 100, key 100 drops the receipt and key 101 keeps it.
            final long readid = MessageReadManager.getInstance().getReadMessageId(message.imid, message.msgType);
            // Keys lower than or equal to the read id were covered by an earlier read report.
            if (chatMessage.getMsgKeyOne() <= readid) {
                chatMessage.setNeedReadReceipt(false);
            }
        }

        return chatMessage;
    }

    /**
     * Fills a text part: it keeps the raw text, strips quoted and reply segments for display, then
     * picks a content type from sender, direction and receipt mode.
     */
    private void applyText(final MessageChat chatMessage, Map<String, Object> msgMap) {
        String messageBody = (String) msgMap.get("MSG_TEXT");

        // The unstripped text is kept here, so the quoted and reply segments removed below remain
        // available.
        chatMessage.setOriginalText(messageBody);

        final Matcher textMatcher = MessageUtil.quotePattern.matcher(messageBody);
        final Matcher replyMatcher = MessageUtil.replyPattern.matcher(messageBody);

        // Both matchers scan the unmodified original text, while replace removes every occurrence
        // of the captured group 2 from the working copy. For example, if group 2 is "abc" and it
        // appears twice, both copies go on the first match.
        while (textMatcher.find()) {
            messageBody = messageBody.replace(textMatcher.group(2), "");
            chatMessage.setDisplayMsg(messageBody);
        }
        while (replyMatcher.find()) {
            messageBody = messageBody.replace(replyMatcher.group(2), "");
            chatMessage.setDisplayMsg(messageBody);
        }

        // This final set also covers text with no quote or reply match, where neither loop runs.
        chatMessage.setDisplayMsg(messageBody);

        // When isGroupAt2() is true, the display text is rebuilt by MessageChat.buildDisplayText
        // and the stripped text above is discarded.
        if (chatMessage.isGroupAt2()) {
            String elseAt = MessageChat.buildDisplayText(chatMessage);
            chatMessage.setDisplayMsg(elseAt);
        }

        //设置消息body
        if (chatMessage.fromSelf) {
            // For the current user's own messages, the stored copy is looked up by key. It is
            // scoped by opposite uid for msgType 1 or 7 and by group id otherwise. A found copy
            // supplies the body, and content type 71 is used when its type counts as special
            // extended, 43 otherwise. No copy gives 43.
            final MessageChat message = MessageOperationLogic.getInstance().findMessage(chatMessage.getMsgKeyOne(), chatMessage.getMsgType(),
                    (chatMessage.getMsgType() == 1 || chatMessage.getMsgType() == 7) ? chatMessage.getOppositeUid() : chatMessage.getGroupId());
            if (message != null) {
                chatMessage.setMsgBody(message.getMsgBody());
                if (MessageOperationLogic.getInstance().isSpecialTypeExtended(message.getContentType())) {
                    chatMessage.setContentType(71);
                } else {
                    chatMessage.setContentType(43);
                }
            } else {
                chatMessage.setContentType(43);
            }
        } else if (chatMessage.isInOut()) {
            // When isInOut() is true, receipt mode 2 selects 55 and any other mode selects 2.
            // Received rows use 54 for receipt mode 2, else 4 in groups and 0 elsewhere.
            if (chatMessage.receiptMode == 2) {
                chatMessage.setContentType(55);
            } else {
                chatMessage.setContentType(2);
            }
        } else {
            if (chatMessage.receiptMode == 2) {
                chatMessage.setContentType(54);
            } else {
                if (chatMessage.isGroupMessage()) {
                    chatMessage.setContentType(4);
                } else {
                    chatMessage.setContentType(0);
                }
            }
        }

        // Map.get returns null when MSG_CFN_XML is absent, so the row's cfn XML is then null.
        chatMessage.setCfnXml(((String) msgMap.get("MSG_CFN_XML")));
    }

    /**
     * Fills an image part. Content type is 3 when isInOut() is true, 5 in groups and 1 otherwise.
     */
    private void applyImage(final MessageChat chatMessage, Map<String, Object> msgMap) {
        if (chatMessage.isInOut()) {
            chatMessage.setContentType(3);
        } else if (chatMessage.isGroupMessage()) {
            chatMessage.setContentType(5);
        } else {
            chatMessage.setContentType(1);
        }

        // Extra flag 2 is set before the flag checks below, so those checks see this value.
        chatMessage.setExtraFlag(2);
        chatMessage.setDisplayMsg(getString(R.string.picture_label));

        chatMessage.setDisplayFileName((String) msgMap.get("MSG_IMG"));
        // Dimensions are parsed only when both keys are present, and a non-numeric value zeroes
        // both. If only one key exists, width and height keep their defaults.
        if (msgMap.containsKey("IMAGE_WIDTH") && msgMap.containsKey("IMAGE_HEIGHT")) {
            try {
                final int iImageWidth = Integer.valueOf((String) msgMap.get("IMAGE_WIDTH"));
                final int iImageHeight = Integer.valueOf((String) msgMap.get("IMAGE_HEIGHT"));
                chatMessage.setImageWidth(iImageWidth);
                chatMessage.setImageHeight(iImageHeight);
            } catch (NumberFormatException ignored) {
                chatMessage.setImageWidth(0);
                chatMessage.setImageHeight(0);
            }
        }

        // Original size and URL are set together. A size that fails to parse clears both, so no
        // URL is kept without a size.
        if (msgMap.containsKey("MSG_OSIZE") && msgMap.containsKey("MSG_OIMG")) {
            try {
                final long iImageOSize = Long.parseLong((String) msgMap.get("MSG_OSIZE"));
                chatMessage.setOriginalImageSize(iImageOSize);
                chatMessage.setOriginalImageUrl((String) msgMap.get("MSG_OIMG"));
            } catch (NumberFormatException ignored) {
                chatMessage.setOriginalImageSize(0);
                chatMessage.setOriginalImageUrl(null);
            }
        }

        // Type 7 is checked second, so it forces the row unread even when isExtraFlagC() marked it
        // read.
        if (chatMessage.isExtraFlagC()) {
            chatMessage.setRead(true);
        }

        if (chatMessage.getMsgType() == 7) {
            chatMessage.setRead(false);
        }

        // A download of kind 0 is requested only when the part carries no thumbnail, isInOut() is
        // false and none of the flag checks hold. It is keyed by group id for group rows and by
        // opposite uid otherwise, and the subId is passed twice.
        if (!msgMap.containsKey("IMAGE_THUMB")) {
            if ((!chatMessage.isInOut()) && (!chatMessage.isFlagged())
                    && (!chatMessage.isExtraFlagB()) && (!chatMessage.isExtraFlagA()) && (!chatMessage.isExtraFlagC())) {

                ImageLoader2.getInstance().requestImage(0,
                        chatMessage.getDisplayFileName(),
                        chatMessage.isGroupMessage() ? chatMessage.getGroupId() : chatMessage.getOppositeUid(), chatMessage.getBaseMessageId(),
                        chatMessage.getMessageId(), chatMessage.getSubId(), chatMessage.getSubId(), chatMessage.getMsgType(),
                        false);
            }
        }

        // Called last, once width and height hold their final values from the parsing above.
        chatMessage.appendImageSize();

        LogUtil.I("ImageOpt:Receive2", "MessageChat:combineUrlAndWH:" + chatMessage.getDisplayFileName() + " "
                + chatMessage.getImageWidth() + " " + chatMessage.getImageHeight());
    }

    /**
     * Fills a cloud-file part: the row body becomes the part payload, and the content type is 22
     * when isInOut() is true, else 16, with no group variant.
     */
    private void applyCloudFile(MessageChat chatMessage, Map<String, Object> msgMap) {
        if (chatMessage.isInOut()) {
            chatMessage.setContentType(22);
        } else {
            chatMessage.setContentType(16);
        }

        chatMessage.setMsgBody((String) msgMap.get("MSG_CLOUD_FILE"));
        chatMessage.setDisplayMsg(getString(R.string.cloudfile_label));
    }

    /**
     * Fills an audio part. It marks the AudioObject read or unread, serializes it into the row
     * body, sets the content type and label, and may start a download.
     */
    private void applyAudio(final MessageChat chatMessage, Map<String, Object> msgMap) {
        final AudioObject audio = (AudioObject) msgMap.get("MSG_AUDIO");
        //只有小于或等同已读的字段才不显示未读
        audio.isRead = chatMessage.isInOut()
                || chatMessage.getMsgKeyOne() <= MessageReadManager.getInstance().getReadMessageId(chatMessage.isGroupMessage()
                ? chatMessage.getGroupId() : chatMessage.getOppositeUid(), chatMessage.getMsgType())
                || audio.hasText();
        // Serialized after isRead is assigned, so toXml sees the computed flag.
        chatMessage.setMsgBody(audio.toXml());
        // 设置消息类型
        if (chatMessage.isInOut()) {
            chatMessage.setContentType(8);
        } else {
            if (chatMessage.isGroupMessage()) {
                chatMessage.setContentType(9);
            } else {
                chatMessage.setContentType(7);
            }
        }

        // Forwarded audio gets its own cached label; all other audio uses the plain audio label.
        if (audio.forward) {
            chatMessage.setDisplayMsg(getString(R.string.forward_audio_label));
        } else {
            chatMessage.setDisplayMsg(getString(R.string.audio_label));
        }
        chatMessage.setAudio(audio);

        if (chatMessage.isExtraFlagC()) {
            chatMessage.setRead(true);
        }

        if (chatMessage.getMsgType() == 7) {
            chatMessage.setRead(false);
        }

        // Downloads under the same flag conditions as images. The current account's imid is passed
        // for both id arguments.
        if ((!chatMessage.isInOut()) && (!chatMessage.isFlagged()) && (!chatMessage.isExtraFlagB()) && (!chatMessage.isExtraFlagA()) && (!chatMessage.isExtraFlagC())) {
            final long myUid = AccountUtil.getInstance().getImid();
            AudioLogic.getInstance().downloadAudio(audio, myUid, myUid, chatMessage.getMsgType());
        }
    }

    /**
     * Fills a built-in expression part. Content type is 18 when isInOut() is true, 20 in groups
     * and 19 otherwise.
     */
    private void applyExpression(MessageChat chatMessage, Map<String, Object> msgMap) {
        if (chatMessage.isInOut()) {
            chatMessage.setContentType(18);
        } else if (chatMessage.isGroupMessage()) {
            chatMessage.setContentType(20);
        } else {
            chatMessage.setContentType(19);
        }

        chatMessage.setDisplayMsg(getString(R.string.face_label));

        String message = (String) msgMap.get("MSG_EXPRESSION");
        // The expression text is looked up in the primary table first. A match is used only if the
        // file table has an entry at that index.
        int index = Arrays.asList(EmojiTable.PRIMARY_TEXTS).indexOf(message);

        chatMessage.setDisplayMsg(message);
        if (index != -1 && EmojiTable.PRIMARY_FILES.length > index) {
            // The file path is the table entry under the "bemoji/" prefix.
            chatMessage.setDisplayFileName("bemoji/" + Arrays.asList(EmojiTable.PRIMARY_FILES).get(index));
        } else {
            // Falls back to the secondary tables. When neither table matches, no display file name
            // is set and the display text stays the raw expression.
            index = Arrays.asList(EmojiTable.SECONDARY_TEXTS).indexOf(message);
            if (index != -1 && EmojiTable.SECONDARY_FILES.length > index) {
                chatMessage.setDisplayFileName("bemoji/" + Arrays.asList(EmojiTable.SECONDARY_FILES).get(index));
            }
        }
    }

    /**
     * Fills a remote expression part. Content type is 30 when isInOut() is true, 32 in groups and
     * 31 otherwise.
     */
    private void applyRemoteExpression(MessageChat chatMessage, Map<String, Object> msgMap) {
        if (chatMessage.isInOut()) {
            chatMessage.setContentType(30);
        } else if (chatMessage.isGroupMessage()) {
            chatMessage.setContentType(32);
        } else {
            chatMessage.setContentType(31);
        }
        chatMessage.setDisplayMsg(getString(R.string.face_label));

        String remoteExpression = (String) msgMap.get("MSG_REMOTE_EXPRESSION");
        String[] pcs;
        // A null value becomes a single empty piece, which fails the three-piece check below, so
        // no file name is set.
        if (remoteExpression != null) {
            pcs = remoteExpression.split(";");
        } else {
            pcs = new String[]{""};
        }
        // The value must split into exactly three pieces on ';'. For example, "abc;gif;x" gives
        // file name "abc.gif" and extra flag 6. A third piece equal to
        // non_official_remote_expression, in any case, gives flag 9 instead.
        if (pcs.length == 3) {
            chatMessage.setDisplayFileName(pcs[0] + "." + pcs[1]);
            if (pcs[2].equalsIgnoreCase("non_official_remote_expression")) {
                chatMessage.setExtraFlag(9);
            } else {
                chatMessage.setExtraFlag(6);
            }
        }
        // Same dimension rules as applyImage: both keys are required, and bad numbers zero both
        // values.
        if (msgMap.containsKey("IMAGE_WIDTH") && msgMap.containsKey("IMAGE_HEIGHT")) {
            try {
                final int iImageWidth = Integer.valueOf((String) msgMap.get("IMAGE_WIDTH"));
                final int iImageHeight = Integer.valueOf((String) msgMap.get("IMAGE_HEIGHT"));
                chatMessage.setImageWidth(iImageWidth);
                chatMessage.setImageHeight(iImageHeight);
            } catch (NumberFormatException ignored) {
                chatMessage.setImageWidth(0);
                chatMessage.setImageHeight(0);
            }
        }

        if (chatMessage.isExtraFlagC()) {
            chatMessage.setRead(true);
        }

        if (chatMessage.getMsgType() == 7) {
            chatMessage.setRead(false);
        }

        // Requests a download of kind 2. The final argument is true only for rows with extra flag
        // 6.
        if ((!chatMessage.isInOut()) && (!chatMessage.isFlagged()) && (!chatMessage.isExtraFlagB()) && (!chatMessage.isExtraFlagA()) && (!chatMessage.isExtraFlagC())) {

            ImageLoader2.getInstance().requestImage(2,
                    chatMessage.getDisplayFileName(),
                    chatMessage.isGroupMessage() ? chatMessage.getGroupId() : chatMessage.getOppositeUid(), chatMessage.getBaseMessageId(),
                    chatMessage.getMessageId(), chatMessage.getSubId(), chatMessage.getSubId(), chatMessage.getMsgType(),
                    chatMessage.getExtraFlag() == 6);
        }

        chatMessage.appendImageSize();
    }

    private void applyAppMsg(final MessageChat chatMessage, Map<String, Object> msgMap) throws Exception {
        String messageBody = (String) msgMap.get("MSG_APPMSG");
        AppMessage appMessage = new AppMessage(messageBody);

        // 纯文本类型直接设置
        if ("text".equals(appMessage.getEngineType())) {
            // Plain text keeps the raw app-message XML as the body and shows the payload. Receipt
            // mode 2 selects 54, else 0.
            chatMessage.setMsgBody(messageBody);
            chatMessage.setDisplayMsg((String) appMessage.getPayload());
            if (chatMessage.receiptMode == 2) {
                chatMessage.setContentType(54);
            } else {
                chatMessage.setContentType(0);
            }
        }
        // 图文消息
        else if ("richmedia".equals(appMessage.getEngineType())) {
            chatMessage.setMsgBody(messageBody);
            chatMessage.setDisplayMsg(appMessage.getDisplayMsg());
            chatMessage.setContentType(26);
        }
        // todo的系统消息
        else if ("todo".equals(appMessage.getEngineType())) {
            // 35 is the base type. It is kept when the payload cannot be parsed or the task is
            // null, and upgraded to 74 below.
            chatMessage.setContentType(35);
            try {
                final JSONObject jsonObject = new JSONObject((String) appMessage.getPayload());
                OATask task = OATask.fromJsonWithCoworkers(jsonObject);
                int t = jsonObject.optInt("type");

                if (task != null) {
                    // Finished, deadline and remind operations show "[operation]:title". Other
                    // operations prefix the editor's display name, giving "name[operation]:title".
                    if (t == OperationType.AllFINISHED.getValue() || t == OperationType.DEADLINE.getValue()
                            || t == OperationType.REMIND.getValue()) {
                        chatMessage.setDisplayMsg("[" + OperationType.getStringValue(t) + "]:" + task.title);
                    } else {
                        String display = OATask.resolveDisplayName(jsonObject.optString("editor_name"));
                        chatMessage.setDisplayMsg(display + "[" + OperationType.getStringValue(t) + "]:" + task.title);
                    }

                    if (OperationType.isNotificationShow(t)) {
                        chatMessage.setContentType(74);
                    }

                    UserAccount user = AccountUtil.getInstance().getNowUser();
                    // A missing editor field yields Long.MIN_VALUE rather than 0, so it is not
                    // mistaken for an ordinary account id.
                    long editorUid = jsonObject.optLong("editor", Long.MIN_VALUE);
                    // A task change made by the current user is shown with type 74 and never asks
                    // for a read receipt.
                    if (null != user && editorUid == user.imid) {
                        chatMessage.setContentType(74);
                        chatMessage.setNeedReadReceipt(false);
                    }
                }
                chatMessage.setMsgBody((String) appMessage.getPayload());
            } catch (Exception e) {
                LogUtil.e("MessageChatConvertor", "NotifyTask::Task msg notify has unknown exception.", e);
                final String message = getString(R.string.conv_todo);
                chatMessage.setDisplayMsg("[" + message + "]");
            }
        }
        // email的系统消息
        else if ("email".equals(appMessage.getEngineType())) {
            LogUtil.i("MessageChatConvertor", "NotifyMail::Get Email Msg Notify.");
            try {
                // If the summary or payload fails, the error is logged and display text and body
                // stay as they were. Content type 47 is still set after the try.
                chatMessage.setDisplayMsg(EmailMsgNotify.summaryFromJson((String) appMessage.getPayload(), false));
                chatMessage.setMsgBody((String) appMessage.getPayload());

            } catch (Exception e) {
                LogUtil.e("MessageChatConvertor", "NotifyMail::Email msg notify has unknown exception.", e);
            }

            chatMessage.setContentType(47);
        }
        // 幸运红包的系统消息
        else if ("luckymoney".equals(appMessage.getEngineType())) {
            LogUtil.i("MessageChatConvertor", "NotifyLuckMoney::Get Lucky Money Msg Notify.");
            try {
                // As with email, a parse failure only logs, and content type 66 is set either way.
                final LuckyMoneyNotify luckyMoneyNotify = LuckyMoneyNotify.fromJson(new JSONObject((String) appMessage.getPayload()));
                chatMessage.setDisplayMsg(luckyMoneyNotify.getMessage());
                chatMessage.setMsgBody((String) appMessage.getPayload());

            } catch (Exception e) {
                LogUtil.e("MessageChatConvertor", "NotifyLuckMoney::LuckMoney msg notify has unknown exception.", e);
            }

            chatMessage.setContentType(66);
        }
        // 其他类型挡过去
        else {
            throw new Exception("AppMsg消息解析失败！！！ unknown AppMsg");
        }
    }

    /**
     * Fills a shared-content part: 14 when isInOut() is true, else 13. The parsed ShareMessage is
     * stored even when parsing returns null.
     */
    private void applyShare(MessageChat chatMessage, Map<String, Object> msgMap) {
        if (chatMessage.isInOut()) {
            chatMessage.setContentType(14);
        } else {
            chatMessage.setContentType(13);
        }

        String share = (String) msgMap.get("MSG_SHARE");
        String text = (String) msgMap.get("FIT_TEXT");
        ShareMessage shareMessage = ShareMessage.parseShareMsg(share);
        chatMessage.setShareMessage(shareMessage);
        String title = null;
        if (shareMessage != null) {
            title = shareMessage.getDisplayText();
        }
        // The share's own display text wins. FIT_TEXT is used when parsing failed or the text is
        // empty.
        title = TextUtils.isEmpty(title) ? text : title;
        chatMessage.setDisplayMsg(title);
    }

    /**
     * Fills an info-share part: 28 when isInOut() is true, else 27, the same codes applyVCard uses
     * for those cases. The parsed ShareInfo becomes the row's rich content.
     */
    private void applyInfoShare(MessageChat chatMessage, Map<String, Object> msgMap) {
        if (chatMessage.isInOut()) {
            chatMessage.setContentType(28);
        } else {
            chatMessage.setContentType(27);
        }

        String share = (String) msgMap.get("INFO_SHARE");
        String text = (String) msgMap.get("FIT_TEXT");

        ShareInfo info = ShareInfo.parseShareInfo(share);
        String title = null;
        if (info != null) {
            title = info.getDisplayText();
        }
        // Same title fallback as applyShare: FIT_TEXT is used when the parsed text is missing or
        // empty.
        title = TextUtils.isEmpty(title) ? text : title;
        chatMessage.setDisplayMsg(title);
        chatMessage.setRichContent(info);

        // Only image shares get extra flag 2, the read rules used for images and a download
        // request of kind 1.
        if (info != null && info.getShareContentType() == ContentType.IMAGE) {
            LogUtil.I("ImageOpt:Receive2:Share", "ShareMessage:" + info.getContentUrl() + " " + info.width + " " + info.height);
            chatMessage.setExtraFlag(2);

            if (chatMessage.isExtraFlagC()) {
                chatMessage.setRead(true);
            }

            if (chatMessage.getMsgType() == 7) {
                chatMessage.setRead(false);
            }

            if ((!chatMessage.isInOut()) && (!chatMessage.isFlagged()) && (!chatMessage.isExtraFlagB()) && (!chatMessage.isExtraFlagA()) && (!chatMessage.isExtraFlagC())) {

                ImageLoader2.getInstance().requestImage(1,
                        chatMessage.getDisplayFileName(),
                        chatMessage.isGroupMessage() ? chatMessage.getGroupId() : chatMessage.getOppositeUid(), chatMessage.getBaseMessageId(),
                        chatMessage.getMessageId(), chatMessage.getSubId(), chatMessage.getSubId(), chatMessage.getMsgType(),
                        false);
            }
        }
    }

    private void applyTodo(MessageChat chatMessage, Map<String, Object> msgMap) {
        if (chatMessage.isInOut()) {
            chatMessage.setContentType(34);
        } else {
            chatMessage.setContentType(33);
        }

        String oaTaskXML = (String) msgMap.get("MSG_TODO");
        OATask task = OATask.fromXml(oaTaskXML);
        chatMessage.setDisplayMsg("[" + getString(R.string.conv_todo) + "]:" + task.title);
    }

    /**
     * Fills a voice-conference part. The value is split on '-': the first piece is used when
     * isInOut() is true, the second otherwise, and a third piece, if present, is appended to the
     * body after a '-'.
     */
    private void applyVoiceConf(MessageChat chatMessage, Map<String, Object> msgMap) {
        final String messageVoiceConf = (String) msgMap.get("MSG_VOICE_CONF_CF");
        final String[] messageSubVoiceConf = messageVoiceConf.split("-");

        // App id 8 is used for msgType 6 or 2, and 7 for every other type.
        if (chatMessage.getMsgType() == 6
                || chatMessage.getMsgType() == 2) {
            chatMessage.setAppId(8);
        } else {
            chatMessage.setAppId(7);
        }

        // For "a-b-c", a row where isInOut() is true shows "a" with body "a-c", and a received row
        // shows "b" with body "b-c". For "a-b" the bodies are just "a" or "b".
        if (chatMessage.isInOut()) {
            chatMessage.setContentType(39);
            chatMessage.setDisplayMsg(messageSubVoiceConf[0]);
            String append = messageSubVoiceConf.length > 2 ? "-" + messageSubVoiceConf[2] : "";
            chatMessage.setMsgBody(messageSubVoiceConf[0] + append);
        } else {
            chatMessage.setContentType(40);
            chatMessage.setDisplayMsg(messageSubVoiceConf[1]);
            String append = messageSubVoiceConf.length > 2 ? "-" + messageSubVoiceConf[2] : "";
            chatMessage.setMsgBody(messageSubVoiceConf[1] + append);
        }
        // Voice-conference rows never ask for a read receipt, whatever buildChatMessage decided.
        chatMessage.setNeedReadReceipt(false);
    }

    /**
     * Handles BOS parts exactly as applyFShare: 38 when isInOut() is true, else 37, with FIT_TEXT
     * preferred as display text.
     */
    private void applyBos(MessageChat chatMessage, Map<String, Object> msgMap) {
        //分享文件结构同FShare share
        if (chatMessage.isInOut()) {
            chatMessage.setContentType(38);
        } else {
            chatMessage.setContentType(37);
        }
        if (!TextUtils.isEmpty((String) msgMap.get("FIT_TEXT"))) {
            chatMessage.setDisplayMsg((String) msgMap.get("FIT_TEXT"));
        } else {
            // Parses the row's current body, which is still the full message body copied in
            // buildChatMessage. When a file name is found, the display becomes label + name + "("
            // + readable length + ")", and the parsed file is stored on the row.
            FShareFile fShareFile = FShareFile.parseFromXml(chatMessage.getMsgBody());
            if (fShareFile != null && !TextUtils.isEmpty(fShareFile.fileName)) {
                chatMessage.setDisplayMsg(getString(R.string.conv_fshare)
                        + fShareFile.fileName + "(" + fShareFile.getReadableLength() + ")");
                chatMessage.setShareFile(fShareFile);
            } else {
                chatMessage.setDisplayMsg(getString(R.string.conv_fshare));
            }
        }
    }

    /**
     * FIT_TEXT, when non-empty, is shown as-is and no file is parsed or stored. Otherwise the file
     * is parsed from the full message body, as in applyBos.
     */
    private void applyFShare(MessageChat chatMessage, Map<String, Object> msgMap) {
        if (chatMessage.isInOut()) {
            chatMessage.setContentType(38);
        } else {
            chatMessage.setContentType(37);
        }

        if (!TextUtils.isEmpty((String) msgMap.get("FIT_TEXT"))) {
            chatMessage.setDisplayMsg((String) msgMap.get("FIT_TEXT"));
        } else {
            FShareFile fShareFile = FShareFile.parseFromXml(chatMessage.getMsgBody());
            if (fShareFile != null && !TextUtils.isEmpty(fShareFile.fileName)) {
                chatMessage.setDisplayMsg(getString(R.string.conv_fshare)
                        + fShareFile.fileName + "(" + fShareFile.getReadableLength() + ")");
                chatMessage.setShareFile(fShareFile);
            } else {
                chatMessage.setDisplayMsg(getString(R.string.conv_fshare));
            }
        }
    }

    /**
     * Video parts carry no data from the map. Only the content type (46 when isInOut() is true, 45
     * in groups, 44 otherwise), a fixed label and extra flag 11 are set.
     */
    private void applyVideo(MessageChat chatMessage) {
        if (chatMessage.isInOut()) {
            chatMessage.setContentType(46);
        } else if (chatMessage.isGroupMessage()) {
            chatMessage.setContentType(45);
        } else {
            chatMessage.setContentType(44);
        }
        chatMessage.setDisplayMsg(MessageChat.VIDEO_LABEL);
        chatMessage.setExtraFlag(11);
    }

    /**
     * Fills a lucky-money part. The parsed entity selects 65 or 50 when isInOut() is true, and 64
     * or 49 when received, with the first code in each pair for the like variant. A null entity
     * counts as not like.
     */
    private void applyLuckyMoney(MessageChat chatMessage, Map<String, Object> msgMap) {
        final ChatMessageEntity messageEntity = ChatMessageEntity.fromXml((String) msgMap.get("MSG_LUCKY_MONEY"));

        if (chatMessage.isInOut()) {
            if (messageEntity != null && messageEntity.isLikeLuckyMoney()) {
                chatMessage.setContentType(65);
            } else {
                chatMessage.setContentType(50);
            }
        } else {
            if (messageEntity != null && messageEntity.isLikeLuckyMoney()) {
                chatMessage.setContentType(64);
            } else {
                chatMessage.setContentType(49);
            }
        }

        // Display text is the matching label followed by the entity message, and is left unset
        // when parsing returned null.
        if (messageEntity != null) {
            if (messageEntity.isLikeLuckyMoney()) {
                chatMessage.setDisplayMsg(getString(R.string.like_lucky_money_conv) + messageEntity.message);
            } else {
                chatMessage.setDisplayMsg(getString(R.string.lucky_money_conv) + messageEntity.message);
            }
        }

        // The parsed entity, possibly null, is stored through setLocationInfo.
        chatMessage.setLocationInfo(messageEntity);
    }

    /**
     * Fills a name-card part. Content type is 28 when isInOut() is true, 29 in groups and 27
     * otherwise.
     */
    private void applyVCard(MessageChat chatMessage, Map<String, Object> msgMap) {
        if (chatMessage.isInOut()) {
            chatMessage.setContentType(28);
        } else if (chatMessage.isGroupMessage()) {
            chatMessage.setContentType(29);
        } else {
            chatMessage.setContentType(27);
        }

        String vcard = (String) msgMap.get("MSG_VCARD");
        ShareInfo shareVCard = ShareInfo.parseNameCard(vcard);
        String title = null;
        // The card title is preferred, and an empty title falls back to the subtitle.
        if (shareVCard != null) {
            if (!TextUtils.isEmpty(shareVCard.getTitle())) {
                title = shareVCard.getTitle();
            } else {
                title = shareVCard.getSubTitle();
            }
        }

        // With no usable title, the plain card label is shown. Otherwise the title is formatted
        // into the share-out label.
        if (TextUtils.isEmpty(title)) {
            chatMessage.setDisplayMsg(getString(R.string.vcard_op));
        } else {
            chatMessage.setDisplayMsg(String.format(getString(R.string.vcard_share_out), title));
        }
    }

    /**
     * Fills a new-engine part. Parsing may return null, in which case only the null extra is
     * stored and no content type or display text is set.
     */
    private void applyNewEngine(MessageChat chatMessage, Map<String, Object> msgMap) {
        String newEngineXml = (String) msgMap.get("NEW_ENGINE_MSG");
        String title = null;
        final MsgEngineParser engineParser = new MsgEngineParser();
        final MsgEngine messageEngine = engineParser.parseEngine(newEngineXml);
        chatMessage.setMessageExtra(messageEngine);
        if (messageEngine != null) {
            // Two passes follow. The first chain sets the content type from the engine type. The
            // second overrides the type for location, which the first chain lacks, and derives a
            // title, with the APNS text or a generic label as the last fallback.
            if (chatMessage.isInOut()) {
                if ("hi-rm".equals(messageEngine.getType())) {
                    chatMessage.setContentType(61);
                } else if ("hi-rm-2".equals(messageEngine.getType())) {
                    chatMessage.setContentType(70);
                    // The cast relies on the type string: engines reporting hi-rm-2 are expected
                    // to be MultiPartNode instances.
                    MultiPartNode node = (MultiPartNode) messageEngine;
                    if (node.getAppInfo() != null && node.getAppInfo() instanceof AppInfoItem) {
                        AppInfoItem appInfo = (AppInfoItem) node.getAppInfo();
                        // Only app names containing the fixed marker text get a bracketed title
                        // here. The hi-rm-2 check in the second pass needs a FuncInfoItem instead,
                        // so it cannot overwrite this title.
                        if (appInfo.getName().contains("话题")) {
                            title = "[" + appInfo.getName() + "]" + getString(R.string.group_app_in_conversation_out);
                        }
                    }
                } else if ("linear".equals(messageEngine.getType())) {
                    chatMessage.setContentType(59);
                } else if ("file".equals(messageEngine.getType())) {
                    chatMessage.setContentType(63);
                } else if ("voice".equals(messageEngine.getType())) {
                    chatMessage.setContentType(68);
                }

                if ("location".equals(messageEngine.getType())) {
                    chatMessage.setContentType(72);
                    title = getString(R.string.location_display_msg);
                } else if ("hi-rm".equals(messageEngine.getType())) {
                    if (messageEngine.getActionsBar() != null
                            && messageEngine.getActionsBar().getAppInfo() instanceof FuncInfoItem) {

                        FuncInfoItem item = (FuncInfoItem) messageEngine.getActionsBar().getAppInfo();
                        if (item.getFuncId() == 2) {
                            title = "[" + getString(R.string.merged_msg_chat_history) + "]";
                        } else if (item.getFuncId() == 3) {
                            title = getString(R.string.msg_reply_todo);
                        }
                    }
                } else if ("hi-rm-2".equals(messageEngine.getType())) {
                    MultiPartNode node = (MultiPartNode) messageEngine;
                    if (node.getAppInfo() != null && node.getAppInfo() instanceof FuncInfoItem) {
                        FuncInfoItem item = (FuncInfoItem) node.getAppInfo();
                        if (item.getFuncId() == 1) {
                            title = "[" + getString(R.string.notes) + "]";
                        }
                    }
                }

                // Any title still empty falls back to the engine's APNS text, or to the outgoing
                // group-app label when that is null.
                if (TextUtils.isEmpty(title)) {
                    title = messageEngine.getApns() == null ?
                            getString(R.string.group_app_in_conversation_out) : messageEngine.getApns();
                }
            } else {
                // Mirrors the branch above for received rows, using the incoming label and codes
                // 60, 69, 58, 62, 67 and 73.
                if ("hi-rm".equals(messageEngine.getType())) {
                    chatMessage.setContentType(60);
                } else if ("hi-rm-2".equals(messageEngine.getType())) {
                    chatMessage.setContentType(69);
                    MultiPartNode node = (MultiPartNode) messageEngine;
                    if (node.getAppInfo() != null && node.getAppInfo() instanceof AppInfoItem) {
                        AppInfoItem appInfo = (AppInfoItem) node.getAppInfo();
                        if (appInfo.getName().contains("话题")) {
                            title = "[" + appInfo.getName() + "]" + getString(R.string.group_app_in_conversation_in);
                        }
                    }
                } else if ("linear".equals(messageEngine.getType())) {
                    chatMessage.setContentType(58);
                } else if ("file".equals(messageEngine.getType())) {
                    chatMessage.setContentType(62);
                } else if ("voice".equals(messageEngine.getType())) {
                    chatMessage.setContentType(67);
                }

                if ("location".equals(messageEngine.getType())) {
                    chatMessage.setContentType(73);
                    title = getString(R.string.location_display_msg);
                } else if ("hi-rm".equals(messageEngine.getType())) {
                    if (messageEngine.getActionsBar() != null
                            && messageEngine.getActionsBar().getAppInfo() instanceof FuncInfoItem) {

                        FuncInfoItem item = (FuncInfoItem) messageEngine.getActionsBar().getAppInfo();
                        if (item.getFuncId() == 2) {
                            title = "[" + getString(R.string.merged_msg_chat_history) + "]";
                        } else if (item.getFuncId() == 3) {
                            title = getString(R.string.msg_reply_todo);
                        }
                    }
                }  else if ("hi-rm-2".equals(messageEngine.getType())) {
                    MultiPartNode node = (MultiPartNode) messageEngine;
                    if (node.getAppInfo() != null && node.getAppInfo() instanceof FuncInfoItem) {
                        FuncInfoItem item = (FuncInfoItem) node.getAppInfo();
                        if (item.getFuncId() == 1) {
                            title = "[" + getString(R.string.notes) + "]";
                        }
                    }
                }

                // Same fallback, but with the incoming group-app label when APNS text is null.
                if (TextUtils.isEmpty(title)) {
                    title = messageEngine.getApns() == null ?
                            getString(R.string.group_app_in_conversation_in) : messageEngine.getApns();
                }
            }

            // The title is always non-null here, because the fallback above always supplies one.
            chatMessage.setDisplayMsg(title);
        }
    }
}
