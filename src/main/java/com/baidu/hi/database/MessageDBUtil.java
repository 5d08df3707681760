/*
 * Stores and reads chat messages in the per-account message table, converting between MessageChat
 * objects and rows. buildValues is the write mapping and readMessage the read mapping; most
 * queries hand their cursors to readList or findListWithOrder, which come back through fromCursor
 * to readMessage. Several columns hold values other than their names suggest, so the two mappings
 * must change together. Paging queries order rows by msg_key_one, msg_sub_id, cut_count and _id.
 * The fix and remove methods find rows by fixed text patterns and rewrite or delete them one _id
 * at a time.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.email.models.EmailMsgNotify;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.MessageChatIds;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.models.OperationType;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.presenter.VoiceCallLogger;
import com.baidu.hi.xpmsg.AppMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits its caches and query helpers from MsgDataBaseUtil and supplies the table name, the
 * column list and the row mapping through getTable, getColumns, fromCursor and toValues.
 */
public class MessageDBUtil extends MsgDataBaseUtil {
    /**
     * Returned by getColumns. Every column that readMessage reads by name is listed here, so a
     * column newly read there must be added here as well. has_pic is written by buildValues but is
     * not in this list, and readMessage never reads it back.
     */
    private static final String[] allColumns = {"_id", "base_msg_id", "msg_id", "msg_key_one", "msg_key_two",
        "msg_sub_id", "msg_body", "thumbnail_url", "in_out", "read_or_not",
        "sent_status", "opposite_uid", "msg_ctime", "msg_type", "system_msg_type", "display_name", "head_url",
        "opposite_owner", "display_msg", "display_msg_type", "display_time", "agree", "isgray", "account",
        "display_img_type", "is_parse", "share_object", "s_msg_id_2", "cut_count", "xlarge_url", "xlarge_size",
        "raw_msg", "cfn_string", "flag", "receipt_unread_count", "follow_users"};

    /**
     * Holds every column that readMessageFull reads. It lacks msg_sub_id, s_msg_id_2, cut_count,
     * the original-image columns, raw_msg, cfn_string and the receipt columns, so readMessage
     * would not find those columns in a cursor built on this projection.
     */
    public static final String[] displayColumns = {"_id", "base_msg_id", "msg_id", "msg_key_one", "msg_key_two",
        "msg_body", "thumbnail_url", "in_out", "read_or_not",
        "sent_status", "opposite_uid", "msg_ctime", "msg_type", "system_msg_type", "display_name", "head_url",
        "opposite_owner", "display_msg", "display_msg_type", "display_time", "agree", "isgray", "account",
        "display_img_type", "is_parse", "share_object", "follow_users"};
    /**
     * Exactly the columns getNotifyMessages reads back; a field added to that loop needs its
     * column added here too.
     */
    private static final String[] summaryColumns =
            {"msg_type", "base_msg_id", "msg_id", "opposite_uid", "msg_ctime", "in_out", "msg_sub_id", "cut_count"};

    /**
     * Base-class hook for turning a row into an object. It defers to readMessage, so rows come
     * back as MessageChat, or as null when the cursor holds no rows.
     */
    @Override
    protected Object fromCursor(Cursor cursor) {
        return readMessage(cursor);
    }

    /** The row with this id, as the MessageChat that fromCursor reads. */
    @Override
    public MessageChat get(long id) {
        return (MessageChat) super.get(id);
    }

    /**
     * Casts the item to MessageChat, so any other item type throws ClassCastException. The row
     * content comes entirely from buildValues.
     */
    @Override
    public ContentValues toValues(Object item) {
        MessageChat messageChat = (MessageChat) item;
        return buildValues(messageChat);
    }

    /**
     * Private, so instances come only from getInstance, one per account imid string.
     */
    private MessageDBUtil(String imid) {
        super(imid);
    }

    /**
     * Returns the cached instance for the current account, keyed in the shared utilsCache by the
     * imid plus a suffix. A miss is re-checked under the class lock, so two threads racing past
     * the first lookup still end up sharing one instance. When the account imid is null or empty,
     * the method returns null and callers must handle that; reportCall still runs with the null
     * value.
     */
    public static MessageDBUtil getInstance() {
        MessageDBUtil messageDBUtil = null;
        String imIdString = AccountUtil.getInstance().getImidString();
        if (imIdString != null && !imIdString.isEmpty()) {
            String cacheKey = imIdString + "_MessageDBUtil";
            messageDBUtil = (MessageDBUtil) utilsCache.get(cacheKey);
            if (messageDBUtil == null) {
                synchronized (MessageDBUtil.class) {
                    messageDBUtil = (MessageDBUtil) utilsCache.get(cacheKey);
                    if (messageDBUtil == null) {
                        messageDBUtil = new MessageDBUtil(imIdString);
                        utilsCache.put(cacheKey, messageDBUtil);
                    }
                }
            }
        }
        reportCall(messageDBUtil, imIdString, "MessageDBUtil");
        return messageDBUtil;
    }

    /**
     * Maps every stored field of a message to its column; buildSummaryValues is a subset of this
     * and has to be updated alongside it. For display types 7, 8 and 9 the body is the audio
     * object serialised to XML instead of getMsgBody, and readMessage reverses this with
     * AudioObject.fromXml. Such messages therefore need a non-null audio object here.
     */
    public ContentValues buildValues(final MessageChat msg) {
        ContentValues values = new ContentValues();
        if (msg.getDisplayMsgType() == 8) {
            values.put("msg_body", msg.getAudioObject().toXml());
        } else if (msg.getDisplayMsgType() == 7) {
            values.put("msg_body", msg.getAudioObject().toXml());
        } else if (msg.getDisplayMsgType() == 9) {
            values.put("msg_body", msg.getAudioObject().toXml());
        } else {
            values.put("msg_body", msg.getMsgBody());
        }

        // Several columns are reused: thumbnail_url holds the display file name, which is read
        // back as the media path. head_url holds the send-time text, opposite_owner the group id
        // and display_time the payload. isgray holds the view state, display_img_type the extra
        // flag and is_parse the upload state, and readMessage reads each one back from the same
        // column.
        values.put("base_msg_id", msg.getBaseMessageId());
        values.put("msg_id", msg.getMessageId());
        values.put("msg_key_one", msg.getMsgKeyOne());
        values.put("msg_key_two", msg.getMsgKeyTwo());
        values.put("msg_sub_id", msg.getSubId());
        values.put("thumbnail_url", msg.getDisplayFileName());
        values.put("in_out", msg.isInOut() ? 1 : 0);
        values.put("read_or_not", msg.isReadOrNot());
        values.put("sent_status", msg.getSentStatus());
        values.put("opposite_uid", msg.getOppositeUid());
        // msg_ctime stores the message sequence, which findMatching and batchUpdateMsgKey later
        // compare as text.
        values.put("msg_ctime", msg.getMsgSequence());
        values.put("msg_type", msg.getMsgType());
        values.put("system_msg_type", msg.getMsgSubType());
        values.put("display_name", msg.getDisplayName());
        values.put("head_url", msg.getSendTimeText());
        values.put("opposite_owner", msg.getGroupId());
        values.put("display_msg", msg.getDisplayMsg());
        values.put("display_msg_type", msg.getDisplayMsgType());
        values.put("display_time", msg.getPayload());
        values.put("agree", msg.getAgree());
        values.put("isgray", msg.getViewState());
        values.put("account", msg.getAccount());
        values.put("display_img_type", msg.getExtraFlag());
        values.put("is_parse", msg.getUploadState());
        values.put("s_msg_id_2", msg.getsMsgId2());
        values.put("cut_count", msg.getCutCount());
        // has_pic is written only on this path, and queryPicMessages filters on it;
        // buildSummaryValues does not set it.
        values.put("has_pic", msg.isImageMessage() ? 1 : 0);
        values.put("xlarge_url", msg.getLocalPath());//本地原图路径
        values.put("xlarge_size", msg.getSequence());//原图大小
        values.put("raw_msg", msg.getExtraData());     //原始消息体
        values.put("cfn_string", msg.getRemark());
        // flag and receipt_unread_count carry receiptMode and receiptType, which readMessage reads
        // back as a long and an int.
        values.put("flag", msg.receiptMode);
        values.put("receipt_unread_count",msg.receiptType);     //用于处理已读回执的字段
        values.put("follow_users",msg.getFollowUid());
        return values;
    }

    /**
     * Same mapping as buildValues without msg_sub_id, s_msg_id_2, cut_count, has_pic, the
     * original-image columns, raw_msg, cfn_string and the two receipt columns. An update with
     * these values leaves those columns unchanged. It is static, so no instance is needed.
     */
    public static ContentValues buildSummaryValues(final MessageChat msg) {
        ContentValues values = new ContentValues();
        if (msg.getDisplayMsgType() == 8) {
            values.put("msg_body", msg.getAudioObject().toXml());
        } else if (msg.getDisplayMsgType() == 7) {
            values.put("msg_body", msg.getAudioObject().toXml());
        } else if (msg.getDisplayMsgType() == 9) {
            values.put("msg_body", msg.getAudioObject().toXml());
        } else {
            values.put("msg_body", msg.getMsgBody());
        }

        values.put("base_msg_id", msg.getBaseMessageId());
        values.put("msg_id", msg.getMessageId());
        values.put("msg_key_one", msg.getMsgKeyOne());
        values.put("msg_key_two", msg.getMsgKeyTwo());
        values.put("thumbnail_url", msg.getDisplayFileName());
        values.put("in_out", msg.isInOut() ? 1 : 0);
        values.put("read_or_not", msg.isReadOrNot());
        values.put("sent_status", msg.getSentStatus());
        values.put("opposite_uid", msg.getOppositeUid());
        values.put("msg_ctime", msg.getMsgSequence());
        values.put("msg_type", msg.getMsgType());
        values.put("system_msg_type", msg.getMsgSubType());
        values.put("display_name", msg.getDisplayName());
        values.put("head_url", msg.getSendTimeText());
        values.put("opposite_owner", msg.getGroupId());
        values.put("display_msg", msg.getDisplayMsg());
        values.put("display_msg_type", msg.getDisplayMsgType());
        values.put("display_time", msg.getPayload());
        values.put("agree", msg.getAgree());
        values.put("isgray", msg.getViewState());
        values.put("account", msg.getAccount());
        values.put("display_img_type", msg.getExtraFlag());
        values.put("is_parse", msg.getUploadState());
        values.put("follow_users",msg.getFollowUid());
        return values;
    }

    /**
     * Builds a partial message that carries only the identifiers, conversation uid and file name
     * of a ChatInformation. Every other field keeps what MessageChat's constructor gives it.
     */
    public static MessageChat toMessage(final ChatInformation info) {
        MessageChat msg = new MessageChat();
        msg.setMediaPath(info.getFileName());
        msg.setOppositeUid(info.getOppositeUid());
        msg.setBaseMessageId(info.getBaseMsgId());
        msg.setMessageId(info.getMsgKey());
        msg.setSubId(info.getSubId());
        return msg;
    }

    /**
     * Reads the row at the cursor's current position, so the caller must already have moved the
     * cursor onto a row. Only a null or empty cursor is checked, and for those the method returns
     * null. After the columns are copied, the display type decides which body parser runs. The
     * body is thus stored once as text and rebuilt into audio, share, task or booth-card objects
     * on every read.
     */
    protected MessageChat readMessage(final Cursor cursor) {
        MessageChat msg = null;
        if (cursor != null && cursor.getCount() > 0) {
            msg = new MessageChat();
            // _id becomes msgId, the key that updateSentStatus, updateById, updateColumn and the
            // remove methods use to address a row.
            msg.setMsgId(cursor.getLong(cursor.getColumnIndex("_id")));
            msg.setBaseMessageId(cursor.getLong(cursor.getColumnIndex("base_msg_id")));
            msg.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
            msg.setMsgKeyOne(cursor.getLong(cursor.getColumnIndex("msg_key_one")));
            msg.setMsgKeyTwo(cursor.getString(cursor.getColumnIndex("msg_key_two")));
            msg.setSubId(cursor.getInt(cursor.getColumnIndex("msg_sub_id")));
            msg.setMsgBody(cursor.getString(cursor.getColumnIndex("msg_body")));
            msg.setMediaPath(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
            msg.setInOut(cursor.getInt(cursor.getColumnIndex("in_out")) == 1);
            msg.setReadOrNot(cursor.getInt(cursor.getColumnIndex("read_or_not")) == 1);
            msg.setSentStatus(cursor.getInt(cursor.getColumnIndex("sent_status")));
            msg.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
            msg.setMsgSequence(cursor.getString(cursor.getColumnIndex("msg_ctime")));
            msg.setMsgType(cursor.getInt(cursor.getColumnIndex("msg_type")));
            msg.setMsgSubType(cursor.getInt(cursor.getColumnIndex("system_msg_type")));
            msg.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
            msg.setSendTimeText(cursor.getString(cursor.getColumnIndex("head_url")));
            msg.setGroupId(cursor.getLong(cursor.getColumnIndex("opposite_owner")));
            msg.setDisplayMsg(cursor.getString(cursor.getColumnIndex("display_msg")));
            msg.setContentType(cursor.getInt(cursor.getColumnIndex("display_msg_type")));
            msg.setPayload(cursor.getString(cursor.getColumnIndex("display_time")));
            msg.setAgree(cursor.getInt(cursor.getColumnIndex("agree")));
            msg.setViewState(cursor.getInt(cursor.getColumnIndex("isgray")));
            msg.setAccount(cursor.getString(cursor.getColumnIndex("account")));
            msg.setExtraFlag(cursor.getInt(cursor.getColumnIndex("display_img_type")));
            msg.setUploadState(cursor.getInt(cursor.getColumnIndex("is_parse")));
            msg.setSecondaryMsgId(cursor.getLong(cursor.getColumnIndex("s_msg_id_2")));
            msg.setCutCount(cursor.getInt(cursor.getColumnIndex("cut_count")));
            msg.setLocalPath(cursor.getString(cursor.getColumnIndex("xlarge_url")));
            msg.setSequence(cursor.getLong(cursor.getColumnIndex("xlarge_size")));
            msg.setExtraData(cursor.getString(cursor.getColumnIndex("raw_msg")));
            msg.setRemark(cursor.getString(cursor.getColumnIndex("cfn_string")));
            msg.receiptMode =cursor.getLong(cursor.getColumnIndex("flag"));
            msg.receiptType =cursor.getInt(cursor.getColumnIndex("receipt_unread_count"));
            // Display types 7 to 9 carry audio XML written by buildValues, 13 to 15 go to
            // ShareMessage, 27 to 29 to ShareInfo, 33 and 34 to OATask and 52 to BoothCard. Each
            // parser receives the raw body text.
            if (msg.getDisplayMsgType() == 8) {
                msg.setAudioObject(AudioObject.fromXml(msg.getMsgBody()));
            } else if (msg.getDisplayMsgType() == 7) {
                msg.setAudioObject(AudioObject.fromXml(msg.getMsgBody()));
            } else if (msg.getDisplayMsgType() == 9) {
                msg.setAudioObject(AudioObject.fromXml(msg.getMsgBody()));
            }
            if (msg.getDisplayMsgType() == 14 ||
                msg.getDisplayMsgType() == 13 ||
                msg.getDisplayMsgType() == 15) {
                msg.setShareMessage(ShareMessage.parseShareMsg(msg.getMsgBody()));
            }

            if (msg.getDisplayMsgType() == 28 ||
                msg.getDisplayMsgType() == 27 ||
                msg.getDisplayMsgType() == 29) {
                msg.setShareInfo(ShareInfo.parseShareInfo(msg.getMsgBody()));
            }
            if (msg.getDisplayMsgType() == 34 || msg.getDisplayMsgType() == 33) {
                msg.setTask(OATask.fromXml(msg.getMsgBody()));
            }
            if (msg.getDisplayMsgType() == 52) {
                msg.setAttachment(BoothCard.fromXml(msg.getMsgBody()));
            }

            // The booth card's task id is copied into extra, and removeBoothCards builds its
            // msg_body pattern from that field. Messages passed there must therefore have been
            // read here and not through readMessageFull.
            if (msg.getAttachment() != null) {
                msg.extra = msg.getAttachment().getTaskId();
            }
            // Follow uids are read after the parsers, and the special-type step runs last, so
            // processSpecialType sees every field filled in.
            msg.setFollowUid(cursor.getString(cursor.getColumnIndex("follow_users")));
            //特殊消息处理
            if (msg.isSpecialType()) {
                msg.processSpecialType();
            }
        }
        return msg;
    }

    /**
     * @param cursor the cursor
     * @return the message
     */
    public static MessageChat readMessageFull(final Cursor cursor) {
        // Static reader for cursors that contain the displayColumns fields. Unlike readMessage it
        // has no null or empty check, so the cursor must be non-null and positioned on a row. It
        // leaves sub id, s_msg_id_2, cut count, local path, size, extra data, remark and receipt
        // fields unset.
        MessageChat msg = new MessageChat();
        msg.setMsgId(cursor.getLong(cursor.getColumnIndex("_id")));
        msg.setBaseMessageId(cursor.getLong(cursor.getColumnIndex("base_msg_id")));
        msg.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
        msg.setMsgKeyOne(cursor.getLong(cursor.getColumnIndex("msg_key_one")));
        msg.setMsgKeyTwo(cursor.getString(cursor.getColumnIndex("msg_key_two")));
        msg.setMsgBody(cursor.getString(cursor.getColumnIndex("msg_body")));
        msg.setMediaPath(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
        msg.setInOut(cursor.getInt(cursor.getColumnIndex("in_out")) == 1);
        msg.setReadOrNot(cursor.getInt(cursor.getColumnIndex("read_or_not")) == 1);
        msg.setSentStatus(cursor.getInt(cursor.getColumnIndex("sent_status")));
        msg.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
        msg.setMsgSequence(cursor.getString(cursor.getColumnIndex("msg_ctime")));
        msg.setMsgType(cursor.getInt(cursor.getColumnIndex("msg_type")));
        msg.setMsgSubType(cursor.getInt(cursor.getColumnIndex("system_msg_type")));
        msg.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
        msg.setSendTimeText(cursor.getString(cursor.getColumnIndex("head_url")));
        msg.setGroupId(cursor.getLong(cursor.getColumnIndex("opposite_owner")));
        msg.setDisplayMsg(cursor.getString(cursor.getColumnIndex("display_msg")));
        msg.setContentType(cursor.getInt(cursor.getColumnIndex("display_msg_type")));
        msg.setPayload(cursor.getString(cursor.getColumnIndex("display_time")));
        msg.setAgree(cursor.getInt(cursor.getColumnIndex("agree")));
        msg.setViewState(cursor.getInt(cursor.getColumnIndex("isgray")));
        msg.setAccount(cursor.getString(cursor.getColumnIndex("account")));
        msg.setExtraFlag(cursor.getInt(cursor.getColumnIndex("display_img_type")));
        msg.setUploadState(cursor.getInt(cursor.getColumnIndex("is_parse")));

        // Same parser choice as readMessage except booth cards: display type 52 stays plain body
        // text here, and extra is never filled.
        if (msg.getDisplayMsgType() == 8) {
            msg.setAudioObject(AudioObject.fromXml(msg.getMsgBody()));
        } else if (msg.getDisplayMsgType() == 7) {
            msg.setAudioObject(AudioObject.fromXml(msg.getMsgBody()));
        } else if (msg.getDisplayMsgType() == 9) {
            msg.setAudioObject(AudioObject.fromXml(msg.getMsgBody()));
        }
        if (msg.getDisplayMsgType() == 14 ||
            msg.getDisplayMsgType() == 13 ||
            msg.getDisplayMsgType() == 15) {
            msg.setShareMessage(ShareMessage.parseShareMsg(msg.getMsgBody()));
        }

        if (msg.getDisplayMsgType() == 28 ||
            msg.getDisplayMsgType() == 27 ||
            msg.getDisplayMsgType() == 29) {
            msg.setShareInfo(ShareInfo.parseShareInfo(msg.getMsgBody()));
        }
        if (msg.getDisplayMsgType() == 34 || msg.getDisplayMsgType() == 33) {
            msg.setTask(OATask.fromXml(msg.getMsgBody()));
        }
        msg.setFollowUid(cursor.getString(cursor.getColumnIndex("follow_users")));
        //特殊消息处理
        if (msg.isSpecialType()) {
            msg.processSpecialType();
        }
        return msg;
    }

    @Override
    protected String[] getColumns() {
        return allColumns;
    }

    /**
     * The hand-written SQL in this class names the message table literally, so changing this value
     * alone would split reads and writes across two tables.
     */
    @Override
    protected String getTable() {
        return "message";
    }

    /**
     * 获取最新消息.
     *
     * @param msgUid      对方uid
     * @param messageType 消息类型
     * @return 最新消息列表
     */
    public List<MessageChat> getLatestList(final long msgUid, final int messageType) {
        // Wraps getNewestSent in a list of zero or one element. The list is empty when the type is
        // not 1, 4 or 7 or when no row matches.
        MessageChat msg = getNewestSent(msgUid, messageType);
        List<MessageChat> unSentMsgs = new ArrayList<>();
        if (msg != null) {
            unSentMsgs.add(msg);
        }
        return unSentMsgs;
    }

    /**
     * get all messages that have pic, order by msg_key_one asc msg_sub_id asc cut_count asc.
     *
     * @param oppositeUid imid/gid
     * @param msgType     message type
     * @return messages list
     */
    public List<MessageChat> queryPicMessages(final long oppositeUid, int msgType) {
        // Returns one conversation's picture rows oldest first, skipping sent_status 7; only rows
        // written through buildValues carry has_pic. The cursor is closed in finally even if
        // readList throws.
        Cursor cursor = rawQuery(
                "select * from message where opposite_uid= ? and " + "msg_type=? and sent_status<> 7 "
                        + "and has_pic=1 order by msg_key_one,msg_sub_id,cut_count",
                new String[]{String.valueOf(oppositeUid), String.valueOf(msgType)});
        try {
            return readList(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * 查询对方 msg_type 为 1、4、7 的消息摘要.
     *
     * @param oppositeUid 对方id
     * @return 消息列表.
     */
    @NonNull
    public List<MessageChat> getNotifyMessages(final long oppositeUid) {
        // Fills only the summaryColumns fields, so the returned messages have no _id, body or
        // display text. If the cursor is null the method returns an immutable empty list;
        // otherwise it returns an ArrayList. Callers should therefore not add to the result.
        List<MessageChat> messages = new ArrayList<>();
        Cursor cursor = queryColumns(summaryColumns,
            "opposite_uid=? and (msg_type=? or msg_type=? or msg_type=?)",
            new String[]{String.valueOf(oppositeUid), String.valueOf(1),
                String.valueOf(4),
                String.valueOf(7)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MessageChat msg = new MessageChat();
                msg.setMsgType(cursor.getInt(cursor.getColumnIndex("msg_type")));
                msg.setBaseMessageId(cursor.getLong(cursor.getColumnIndex("base_msg_id")));
                msg.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
                msg.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
                msg.setMsgSequence(cursor.getString(cursor.getColumnIndex("msg_ctime")));
                // in_out is read as a long here and as an int elsewhere; both readings compare
                // against 1.
                msg.setInOut(cursor.getLong(cursor.getColumnIndex("in_out")) == 1);
                msg.setSubId(cursor.getInt(cursor.getColumnIndex("msg_sub_id")));
                msg.setCutCount(cursor.getInt(cursor.getColumnIndex("cut_count")));
                messages.add(msg);
            }
            cursor.close();
        } else {
            messages = Collections.emptyList();
        }
        return messages;
    }

    /**
     * 会话列表-删除对方 msg_type 为 7 的消息.
     *
     * @param oppositeUid 聊天对方id
     * @return 是否成功
     */
    public boolean clearPicMessages(final long oppositeUid) {
        // Deletes every type-7 row of the conversation, whether or not it holds a picture. It then
        // posts UI event 27 on success or 28 on failure, so listeners hear the outcome either way.
        boolean ret = deleteWhere("opposite_uid=? and msg_type=? ",
                new String[] {String.valueOf(oppositeUid), String.valueOf(7)});

        if (ret) {
            UIEvent.getInstance().send(27);
        } else {
            UIEvent.getInstance().send(28);
        }
        return ret;
    }

    public List<MessageChat> findMessagesByIds(String ids, final int msgType) {
        // ids is placed directly into the IN list, so it must be a comma-separated list of numeric
        // _id values such as "3,8,15". If the query throws, the error is logged and readList
        // receives a null cursor.
        String sql = "select * from message where _id in (" + ids + ") "
                + "order by msg_key_one,msg_sub_id,cut_count";
        net.sqlcipher.Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            LogUtil.e("MessageDBUtil", "findMessageByIds-rawQuery");
        }
        return readList(cursor);
    }

    public void resetSendingStatus() {
        // Outgoing rows whose sent_status is anything other than 1, 5, 6 or 7 become 0, then 5
        // becomes 6. Example: an outgoing row at 4 becomes 0, one at 5 becomes 6 and one at 7
        // stays 7; incoming rows are untouched. Because the first statement skips 5 and the second
        // produces 6, running them in either order gives the same result.
        execSql("update message set sent_status=0 where sent_status<>6 and sent_status<> 5 and sent_status<>1 and sent_status<> 7 and in_out=1");
        execSql("update message set sent_status=6 where sent_status=5 and in_out=1");
    }

    public List<MessageChat> getUnsentMessages() {

        // Unlike resetSendingStatus this also keeps 4. It resets only outgoing rows outside 1, 4,
        // 5, 6 and 7, then returns every outgoing row still at 4 or 5. Example: outgoing rows at
        // 3, 4 and 5 end as 0, 4 and 5, and the last two are returned.
        execSql("update message set sent_status=0 where sent_status<>6 and sent_status<> 5 and sent_status<>4 and sent_status<>1 and sent_status<> 7 and in_out=1");

        Cursor cursor = rawQuery(
                "select * from message where (sent_status=4 or sent_status=5) and in_out=1",
                (String[]) null
        );
        return readList(cursor);
    }

    /**
     * Maps the status instead of storing it: 5 is written as 6 and every other value as 0,
     * matching the second step of resetSendingStatus. Example: updateSentStatus(12, 4) sets the
     * row with _id 12 to 0.
     */
    public boolean updateSentStatus(long id, int sentStatus) {
        ContentValues values = new ContentValues();
        if (sentStatus == 5) {
            values.put("sent_status", 6);
        } else {
            values.put("sent_status", 0);
        }
        return updateFieldWithValue(values, "_id", String.valueOf(id));
    }

    /**
     * 返回最后一条发出消息的msg_key_one, 没有则返回0.
     *
     * @param uid  对方uid
     * @param type 消息类型
     * @return msg_key_one
     */
    public long getLastSentMsgKey(long uid, int type) {
        // uid and type are concatenated into the SQL, which works because both are numbers. Only
        // outgoing rows count, and ordering descending with limit 1 picks the highest key,
        // breaking ties by sub id, cut count and _id. The result is 0 when nothing matches or the
        // query throws.
        long msgId = 0;
        String sql = "select * from message where opposite_uid=" + uid + " and msg_type="
                + type + " and in_out=1 order by msg_key_one desc, msg_sub_id desc, "
                + "cut_count desc, _id desc limit 1";
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                MessageChat msg = readMessage(cursor);
                msgId = msg.getMsgKeyOne();
            }
        } catch (Exception e) {
            LogUtil.e("MessageDBUtil", "findMessageByIds-rawQuery");
        } finally {
            closeCursor(cursor);
        }
        return msgId;
    }

    /**
     * Types 1 and 4 are treated as one conversation: either value queries both, so a call with 4
     * can return a type-1 row. Type 7 queries only itself, and any other type returns null without
     * touching the database. There is no in_out filter, so incoming rows qualify as well; only
     * rows with sent_status 7 are skipped.
     */
    public MessageChat getNewestSent(final long msgUid, final int messageType) {
        MessageChat msg = null;
        Cursor cursor = null;
        if (messageType == 1 || messageType == 4) {
            try {
                cursor = getDatabase().rawQuery(
                        "select * from message where opposite_uid=? and sent_status<>7 and (msg_type=? "
                                + " or msg_type=?) "
                                + " order by msg_key_one desc, msg_sub_id desc, cut_count desc, _id desc limit 1",
                        new String[]{Long.toString(msgUid), String.valueOf(1),
                                String.valueOf(4)
                        });
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        msg = readMessage(cursor);
                    }
                }
            } catch (Exception ex) {
                LogUtil.e("MessageDBUtil", "getMessageSendNewest-rawQuery");
            } finally {
                closeCursor(cursor);
            }
        } else if (messageType == 7) {
            String sql = "select * from message where opposite_uid=" + msgUid + " and sent_status<>7 "
                    + "and msg_type=?  order by msg_key_one desc, msg_sub_id desc, cut_count desc, _id desc limit 1";
            try {
                cursor = getDatabase().rawQuery(sql, new String[]{String.valueOf(messageType)});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        msg = readMessage(cursor);
                    }
                }
            } catch (Exception ex) {
                LogUtil.e("MessageDBUtil", "getMessageSendNewest-rawQuery");
            } finally {
                closeCursor(cursor);
            }
        }
        return msg;
    }

    /**
     * Counts rows of the conversation and type whose msg_key_one is strictly higher, by loading
     * them and reading getCount. The count is 0 when the query throws. Example: keys 10, 20 and 30
     * with msgKeyOne 20 give 1.
     */
    public int countMessagesAfter(final long msgUid, final long msgKeyOne, final int msgType) {
        int count = 0;
        Cursor cursor = null;
        String sql = "select * from message where opposite_uid=" + msgUid + " and msg_type=" + msgType + " and"
                + " msg_key_one>" + msgKeyOne + " ";
        try {
            cursor = getDatabase().rawQuery(sql, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            LogUtil.e("MessageDBUtil", "findMessageByIds-rawQuery");
        } finally {
            closeCursor(cursor);
        }
        return count;
    }

    /**
     * Counts the rows with this key under the given opposite_owner, the column buildValues fills
     * with the group id. 0 means none, and more than 1 is possible because nothing here makes the
     * pair unique.
     */
    public int getMessageState(final long key, final long owner) {
        int count = 0;
        Cursor cursor = queryColumns(new String[]{"_id"},
                "opposite_owner=? and msg_key_one=?",
                new String[]{String.valueOf(owner), String.valueOf(key)});
        if (cursor != null) {
            count = cursor.getCount();
        }
        closeCursor(cursor);
        return count;
    }

    /**
     * The aggregate yields a single row even when there are no type-7 rows, holding NULL in that
     * case, so the count check passes and the value comes from getLong on that row. A query
     * failure returns 0 before any cursor exists.
     */
    public long getMaxNotifyKey() {
        long msgId = 0;
        String sql = "select max(msg_key_one) as mid from message "
                + "where msg_type=7 ";
        Cursor cursor;
        try {
            cursor = getDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            LogUtil.e("MessageDBUtil", "findMessageByIds-rawQuery");
            return msgId;
        }
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                msgId = cursor.getLong(0);
            }
        } finally {
            closeCursor(cursor);
        }
        return msgId;
    }

    /**
     * 根据msg_key_one, opposite_uid, system_msg_type
     * 查询是否存在匹配的记录
     *
     * @param oppositeUid   gid/imid
     * @param msgKeyOne     msgid
     * @param systemMsgType 消息子类型
     * @return bool
     */
    public boolean existsSystemMsg(long oppositeUid, long msgKeyOne, int systemMsgType) {
        // Fetches at most one _id, so the lookup stops at the first match; the cursor is closed on
        // both branches.
        boolean ret = false;
        Cursor cursor = queryColumnsLimited(
                new String[]{"_id"},
                "opposite_uid=? and msg_key_one=? and system_msg_type=? ",
                new String[]{
                        String.valueOf(oppositeUid),
                        String.valueOf(msgKeyOne),
                        String.valueOf(systemMsgType)
                },
                null,
                Integer.toString(1)
        );
        if ((cursor != null) && (cursor.getCount() > 0)) {
            ret = true;
            closeCursor(cursor);
        } else {
            closeCursor(cursor);
        }
        return ret;
    }

    /**
     * 批量设置msgKeyOne
     *
     * @param msgs 消息列表
     * @return bool
     */
    public boolean batchUpdateMsgKey(List<MessageChat> msgs) {
        // A null or empty list returns true without opening a transaction. All updates share one
        // transaction, so any Throwable, including one caused by a single bad message, discards
        // every update and returns false. Each message is matched on base id, message id,
        // conversation, sequence, sub id, direction and cut count, and receives new msg_key_one,
        // s_msg_id_2 and display_msg_type values. Null entries are skipped.
        boolean bRet = false;
        if ((msgs != null) && !msgs.isEmpty()) {
            bRet = true;
        } else {
            return true;
        }
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
            db.beginTransaction();

            for (MessageChat msg : msgs) {
                if (msg != null) {
                    // The compiled statement is looked up in statementCache by its SQL text and
                    // compiled only on a miss. The text in the get, compile and put calls must
                    // stay identical, or every call compiles anew.
                    SQLiteStatement statement = statementCache.get("UPDATE message SET msg_key_one=?, s_msg_id_2=?, display_msg_type=? WHERE base_msg_id=? AND msg_id=? AND opposite_uid=? AND msg_ctime=? AND msg_sub_id=? AND in_out=? AND cut_count=?");
                    if (statement == null) {
                        statement = db.compileStatement("UPDATE message SET msg_key_one=?, s_msg_id_2=?, display_msg_type=? WHERE base_msg_id=? AND msg_id=? AND opposite_uid=? AND msg_ctime=? AND msg_sub_id=? AND in_out=? AND cut_count=?");
                        statementCache.put("UPDATE message SET msg_key_one=?, s_msg_id_2=?, display_msg_type=? WHERE base_msg_id=? AND msg_id=? AND opposite_uid=? AND msg_ctime=? AND msg_sub_id=? AND in_out=? AND cut_count=?",
                                statement);
                    }
                    // The statement is reused across messages, so clearBindings drops the previous
                    // message's values before all ten parameters are bound again.
                    statement.clearBindings();

                    //UPDATE message SET msg_key_one=?, s_msg_id_2=?,
                    // display_msg_type=? WHERE base_msg_id=?...
                    statement.bindLong(1, msg.getMsgKeyOne());
                    statement.bindLong(2, msg.getsMsgId2());
                    statement.bindLong(3, msg.getDisplayMsgType());
                    statement.bindLong(4, msg.getBaseMessageId());
                    statement.bindLong(5, msg.getMessageId());
                    statement.bindLong(6, msg.getOppositeUid());
                    // msg_ctime is matched as text against the sequence that buildValues stored
                    // there.
                    statement.bindString(7, msg.getMsgSequence());
                    statement.bindLong(8, msg.getSubId());
                    statement.bindLong(9, msg.isInOut() ? 1 : 0);
                    statement.bindLong(10, msg.getCutCount());
                    statement.executeUpdateDelete();
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            LogUtil.e("MessageDBUtil", e.getMessage());
            bRet = false;
        } finally {
            // endTransaction runs only while a transaction is open, so a failure in getDatabase or
            // beginTransaction skips it. Without setTransactionSuccessful, ending the transaction
            // discards the updates.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
        return bRet;
    }

    /**
     * Writes only s_msg_id_2 for the row with this _id; the boolean result of the update is
     * dropped.
     */
    public void updateSMsgId2(long mId, long sMsgId) {
        ContentValues cv = new ContentValues();
        cv.put("s_msg_id_2", sMsgId);
        updateFieldWithValue(cv, "_id", Long.toString(mId));
    }

    /**
     * delete old messages.
     *
     * @param max max message count
     */
    public void trimOldMessages(final int max) {
        // Keeps the max rows with the highest msg_key_one and deletes the rest. The inner select
        // orders by key descending and skips the first max rows, and the outer count check makes
        // the statement do nothing while the table holds max rows or fewer. Example: 1000 rows
        // with max 800 delete the 200 lowest keys.
        execSql("delete from message where (select count(_id) from message)> " + max + " and _id in "
                + "(select _id from message order by msg_key_one desc limit (select count(_id) from message) "
                + "offset " + max + ")");
    }

    /**
     * Finds rows whose display text equals one of the fixed notices, with or without a trailing
     * newline, or contains the fixed pattern, and rebuilds them from their stored body. A type-7
     * row with a non-JSON payload becomes display type 26 with the app message's text. A JSON
     * payload becomes a task summary of display type 35, with the payload as the new body. A
     * type-1 row whose XML yields a titled task becomes display type 34 or 33 by direction; other
     * type-1 rows are deleted, and other types are left alone.
     */
    public void fixUpgradeMessages() {
        Cursor cursor = queryCursor("display_msg like '%创建了一条新待办，请安装新版本查看。%' or display_msg=? or display_msg=? " +
                        "or display_msg=? or display_msg=? or display_msg=? or display_msg=? ",
                new String[]{"你有一条新待办，请下载安装新版本。http://im.example/upgrade/",
                        "你有一个班车提醒，请下载安装新版本。http://im.example/upgrade/",
                        "你有一个待办提醒，请下载安装新版本。http://im.example/upgrade/",
                        "你有一条新待办，请下载安装新版本。http://im.example/upgrade/\n",
                        "你有一个班车提醒，请下载安装新版本。http://im.example/upgrade/\n",
                        "你有一个待办提醒，请下载安装新版本。http://im.example/upgrade/\n"},
                null);
        // The cursor is closed right after reading, so none is open while rows are rewritten or
        // deleted.
        List<MessageChat> msgs = readList(cursor);
        closeCursor(cursor);
        if (null != msgs) {
            for (MessageChat msg : msgs) {
                if (msg.getMsgType() == 7) {
                    if (!TextUtils.isEmpty(msg.getMsgBody())) {
                        AppMessage appMessage = new AppMessage(msg.getMsgBody());
                        JSONObject tmpJson = null;
                        try {
                            // A payload that is not a JSON object throws here and leaves tmpJson
                            // null, which is how the code tells a plain app message from a task.
                            tmpJson = new JSONObject((String) appMessage.getPayload());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //不是待办
                        if (tmpJson == null) {
                            // The public account's subtitle is set on the object only. The update
                            // below writes display_msg, msg_body and display_msg_type, so the
                            // display name is not stored.
                            PublicAccount publicAccount = PublicAccountLogic.getInstance().getCachedPublicAccount(msg.getOppositeUid());
                            if (null != publicAccount) {
                                msg.setDisplayName(publicAccount.getSubtitle());
                            }
                            msg.setMsgBody(msg.getMsgBody());
                            msg.setDisplayMsg(appMessage.getDisplayMsg());
                            msg.setContentType(26);
                            ContentValues values = new ContentValues();
                            values.put("display_msg", msg.getDisplayMsg());
                            values.put("msg_body", msg.getMsgBody());
                            values.put("display_msg_type", msg.getDisplayMsgType());
                            updateWhere(values, " _id=?", new String[]{String.valueOf(msg.getMsgId())});
                        } else {
                            OATask task = OATask.fromJsonWithCoworkers(tmpJson);
                            // When the task cannot be built or the application context is null,
                            // the row is left as it was.
                            if (null != task && HiApplication.context != null) {
                                String editorName = tmpJson.optString("editor_name");
                                int oType = tmpJson.optInt("type");
                                // Finished, deadline and remind operations show "[operation
                                // text]:title" with no editor, while other operations are prefixed
                                // with the name resolved from editor_name. Example: a remind on a
                                // task titled Report shows the REMIND text in brackets, then
                                // ":Report".
                                if (oType == OperationType.AllFINISHED.getValue() ||
                                        oType == OperationType.DEADLINE.getValue() ||
                                        oType == OperationType.REMIND.getValue()) {
                                    msg.setDisplayMsg("[" + OperationType.getStringValue(oType) + "]:" + task.title);
                                } else {
                                    msg.setDisplayMsg(OATask.resolveDisplayName(editorName) + "[" +
                                            OperationType.getStringValue(oType) + "]:" + task.title);
                                }
                                ContentValues values = new ContentValues();
                                values.put("display_msg", msg.getDisplayMsg());
                                // The stored body becomes the bare payload JSON instead of the app
                                // message body it came from.
                                values.put("msg_body", (String) appMessage.getPayload());
                                values.put("display_msg_type", 35);
                                updateWhere(values, " _id=?", new String[]{String.valueOf(msg.getMsgId())});
                            }
                        }
                    }
                } else if (msg.getMsgType() == 1) {
                    if (!TextUtils.isEmpty(msg.getMsgBody())) {
                        String body = msg.getMsgBody();
                        OATask task = OATask.fromXml(body);
                        // A task without a title makes the row deletable, and so does a type-1 row
                        // with an empty body.
                        if (!TextUtils.isEmpty(task.title)) {
                            // Outgoing to-dos get display type 34 and incoming ones 33, the two
                            // types readMessage parses with OATask.fromXml; the body stays the
                            // original XML.
                            if (msg.isInOut()) {
                                msg.setDisplayMsg("[" + HiApplication.context.getResources().getString(R.string.conv_todo) + "]:" + task.title);
                                msg.setContentType(34);
                            } else {
                                msg.setDisplayMsg("[" + HiApplication.context.getResources().getString(R.string.conv_todo) + "]:" + task.title);
                                msg.setContentType(33);
                            }
                            ContentValues values = new ContentValues();
                            values.put("display_msg", msg.getDisplayMsg());
                            values.put("msg_body", body);
                            values.put("display_msg_type", msg.getDisplayMsgType());
                            updateWhere(values, " _id=? ", new String[]{String.valueOf(msg.getMsgId())});
                        } else {
                            this.removeByMsgId(msg.getMsgId());
                        }
                    } else {
                        this.removeByMsgId(msg.getMsgId());
                    }
                }
            }
        }
    }

    /**
     * Finds rows whose display text contains one of the fixed call notices and rebuilds type-1
     * rows from the voip log in their body. The log is split on "-". An outgoing row keeps the
     * first part with display type 39; an incoming row keeps the second part, or empty text when
     * there is none, with display type 40. Example: log "A-B" gives "A" outgoing and "B" incoming.
     * Rows with an empty body or empty log are deleted, and other message types are skipped.
     */
    public void fixCallMessages() {
        Cursor cursor = queryCursor("display_msg like '%我发起了网络电话，暂时仅支持手机端，请在手机端升级最新版本%' or " +
                        "display_msg like '%Internet calling is availavble for mobile devices only, please upgrade the version%' ",
                new String[]{}, null);
        List<MessageChat> msgs = readList(cursor);
        closeCursor(cursor);
        if (null != msgs) {
            for (MessageChat msg : msgs) {
                if (msg.getMsgType() == 1) {
                    if (!TextUtils.isEmpty(msg.getMsgBody())) {
                        String voipLog = VoiceCallLogger.parseVoipLog(msg.getMsgBody());
                        if (!TextUtils.isEmpty(voipLog)) {
                            String[] strings = voipLog.split("-");
                            // system_msg_type 7 is one of the three values queryKeys accepts, so
                            // rewritten call rows take part in id paging.
                            msg.setMsgSubType(7);
                            if (msg.isInOut()) {
                                // The sent status set in both branches stays on the object only;
                                // the update writes display_msg, msg_body, display_msg_type and
                                // system_msg_type.
                                msg.setSentStatus(1);
                                msg.setContentType(39);
                                msg.setDisplayMsg(strings[0]);
                                msg.setMsgBody(strings[0]);
                            } else {
                                msg.setContentType(40);
                                msg.setDisplayMsg(strings.length > 1 ? strings[1] : "");
                                msg.setMsgBody(strings.length > 1 ? strings[1] : "");
                                msg.setSentStatus(-1);
                            }
                            ContentValues values = new ContentValues();
                            values.put("display_msg", msg.getDisplayMsg());
                            values.put("msg_body", msg.getMsgBody());
                            values.put("display_msg_type", msg.getDisplayMsgType());
                            values.put("system_msg_type", msg.getMsgSubType());
                            updateWhere(values, " _id=? ", new String[]{String.valueOf(msg.getMsgId())});
                        } else {
                            this.removeByMsgId(msg.getMsgId());
                        }
                    } else {
                        this.removeByMsgId(msg.getMsgId());
                    }
                }
            }
        }
    }

    /**
     * Deletes every row whose display text contains the video upgrade link, over either scheme,
     * except rows of msg_type 7. Rows of display type 7 are logged with their display name before
     * deletion.
     */
    public void removeVideoUpgradeMessages() {

        String selection = "(display_msg like '%http://im.example/upgrade?t=video%' "
                + " OR "
                + "display_msg like '%https://im.example/upgrade?t=video%' ) AND "
                + "msg_type <> ? ";

        String[] args = {
                String.valueOf(7),
        };

        Cursor cursor = queryCursor(selection, args, null);
        List<MessageChat> messages = readList(cursor);
        closeCursor(cursor);

        if (messages != null) {
            for (MessageChat message : messages) {
                if (message.getDisplayMsgType() == 7) {
                    LogUtil.D("video_conflict_issue", "public account id->"
                            + message.getDisplayName());
                }
                this.removeByMsgId(message.getMsgId());
            }
        }
    }

    /**
     * Rewrites type-7 rows whose display text contains the fixed notice. A non-JSON payload gives
     * display type 26 with the app message text. A JSON payload parsed by EmailMsgNotify gives the
     * subject as text, the payload as body and display type 47. Rows whose email cannot be built,
     * or that run with no application context, are left as they were, and nothing is deleted here.
     */
    public void fixEmailMessages() {
        Cursor cursor = queryCursor("display_msg like '%请到邮箱客户端查看%' ",
                new String[]{}, null);
        List<MessageChat> msgs = readList(cursor);
        closeCursor(cursor);
        if (null != msgs) {
            for (MessageChat msg : msgs) {
                if (msg.getMsgType() == 7) {
                    if (!TextUtils.isEmpty(msg.getMsgBody())) {
                        AppMessage appMessage = new AppMessage(msg.getMsgBody());
                        JSONObject tmpJson = null;
                        try {
                            tmpJson = new JSONObject((String) appMessage.getPayload());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //不是邮件
                        if (tmpJson == null) {
                            msg.setMsgBody(msg.getMsgBody());
                            msg.setDisplayMsg(appMessage.getDisplayMsg());
                            msg.setContentType(26);
                            ContentValues values = new ContentValues();
                            values.put("display_msg", msg.getDisplayMsg());
                            values.put("msg_body", msg.getMsgBody());
                            values.put("display_msg_type", msg.getDisplayMsgType());
                            updateWhere(values, " _id=?", new String[]{String.valueOf(msg.getMsgId())});
                        } else {
                            EmailMsgNotify email = EmailMsgNotify.fromJson(tmpJson);
                            if (null != email && HiApplication.context != null) {
                                msg.setDisplayMsg(email.getSubject());
                                msg.setMsgBody((String) appMessage.getPayload());
                                msg.setContentType(47);
                                ContentValues values = new ContentValues();
                                values.put("display_msg", msg.getDisplayMsg());
                                values.put("msg_body", (String) appMessage.getPayload());
                                values.put("display_msg_type", 47);
                                updateWhere(values, " _id=?", new String[]{String.valueOf(msg.getMsgId())});
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除所有拼手气红包消息
     */
    public void removeLuckyMoneyMessages() {
        // Selects rows whose display text contains the luckymoney upgrade link and deletes them
        // one _id at a time. The cursor is closed before the deletes start. The following remove
        // methods follow this pattern with their own text.
        Cursor cursor = queryCursor("display_msg like '%im.example/upgrade?t=luckymoney%' ",
                new String[]{}, null);
        List<MessageChat> msgs = readList(cursor);
        closeCursor(cursor);
        if (null != msgs) {
            for (MessageChat msg : msgs) {
                this.removeByMsgId(msg.getMsgId());
            }
        }
    }

    /**
     * 删除名片更新通知消息
     *
     */
    public void removeNameCardMessages() {
        // Same pattern with the namecard link in display_msg.
        Cursor cursor = queryCursor("display_msg like '%im.example/upgrade?t=namecard%' ",
                new String[]{}, null);
        List<MessageChat> msgs = readList(cursor);
        closeCursor(cursor);
        if (null != msgs) {
            for (MessageChat msg : msgs) {
                this.removeByMsgId(msg.getMsgId());
            }
        }
    }

    /**
     * 删除 groupmsg 升级提示消息
     *
     */
    public void removeGroupMsgMessages() {
        // Unlike its neighbours, this one matches the groupmsg link in msg_body, not display_msg.
        Cursor cursor = queryCursor("msg_body like '%im.example/upgrade?t=groupmsg%' ",
                new String[]{}, null);
        List<MessageChat> msgs = readList(cursor);
        closeCursor(cursor);
        if (null != msgs) {
            for (MessageChat msg : msgs) {
                this.removeByMsgId(msg.getMsgId());
            }
        }
    }

    /**
     * 删除 o2_ 和 o3_ 表情消息
     */
    public void removeFaceMessages() {
        // In LIKE, "_" matches any single character, so these patterns match face tags whose id is
        // any three characters beginning with o2 or o3, the literal o2_ and o3_ included. The %
        // after "<face " lets other attributes stand before id.
        Cursor cursor = queryCursor("msg_body LIKE '%<face %id=\"o2_\"%' OR msg_body LIKE '%<face %id=\"o3_\"%'",
                new String[]{}, null);
        List<MessageChat> msgs = readList(cursor);
        closeCursor(cursor);
        if (null != msgs) {
            for (MessageChat msg : msgs) {
                this.removeByMsgId(msg.getMsgId());
            }
        }
    }

    /**
     * 删除 fwvoice 升级提示消息
     *
     */
    public void removeFwVoiceMessages() {
        // Same pattern with the fwvoice link in display_msg.
        Cursor cursor = queryCursor("display_msg like '%im.example/upgrade?t=fwvoice%' ",
                new String[]{}, null);
        List<MessageChat> msgs = readList(cursor);
        closeCursor(cursor);
        if (null != msgs) {
            for (MessageChat msg : msgs) {
                this.removeByMsgId(msg.getMsgId());
            }
        }
    }

    /**
     * Writes display_msg and display_msg_type for every row of the conversation with this key;
     * msg_body is not changed. Several rows can be updated when they share the key, as cut parts
     * may.
     */
    public boolean updateMsgBodyAndType(long msgKeyOne, String text, int contentType, long uid) {
        ContentValues cv = new ContentValues();
        cv.put("display_msg", text);
        cv.put("display_msg_type", contentType);
        LogUtil.i("MessageDBUtil", "updateRecalledMsg::");
        return updateWhere(cv,
                "msg_key_one=? and opposite_uid=?",
                new String[]{String.valueOf(msgKeyOne), String.valueOf(uid)}
        );
    }

    /**
     * Returns a single match even where several rows share msg_key_one in the conversation;
     * getMessagesByBaseMsgId returns them all.
     */
    public MessageChat findByKeyAndUid(long msgKeyOne, long imId) {
        return (MessageChat) findOneWhere("msg_key_one=? and opposite_uid=?",
                new String[]{String.valueOf(msgKeyOne), String.valueOf(imId)});
    }

    /**
     * Filters on msg_key_one, the same key findByKeyAndUid uses, and passes no ordering.
     */
    public List<MessageChat> getMessagesByBaseMsgId(long msgKeyOne, long imId) {
        return findListBy("msg_key_one=? and opposite_uid=?",
                new String[]{String.valueOf(msgKeyOne), String.valueOf(imId)}, null);
    }

    /**
     * Searches across all conversations. s_msg_id_2 narrows the match only when it is positive;
     * otherwise the key alone decides. Example: (500, 0) matches any row with key 500.
     */
    public MessageChat findMessage(long msgKeyOne, long sMsgId2) {
        MessageChat msg = null;
        if (sMsgId2 > 0) {
            msg = (MessageChat) findOneWhere("msg_key_one=? and s_msg_id_2=?",
                    new String[]{String.valueOf(msgKeyOne), String.valueOf(sMsgId2)});
        } else {
            msg = (MessageChat) findOneWhere("msg_key_one=?",
                    new String[]{String.valueOf(msgKeyOne)});
        }
        return msg;
    }

    /**
     * Requires all eight identity values to match: the seven that batchUpdateMsgKey matches on,
     * plus msg_type. msgSequence is compared as text against msg_ctime.
     */
    public MessageChat findMatching(long baseMsgId, long msgId, int subId, long chatUid,
                                     String msgSequence, boolean isInOut, int cutCount, int type) {
        return (MessageChat) findOneWhere(
                " base_msg_id=? and msg_id=? and msg_type=? and msg_sub_id=? and opposite_uid=? and cut_count=? " +
                        "and msg_ctime=? and in_out=?",
                new String[]{String.valueOf(baseMsgId), String.valueOf(msgId), String.valueOf(type),
                        String.valueOf(subId), String.valueOf(chatUid), String.valueOf(cutCount),
                        msgSequence, String.valueOf(isInOut ? 1 : 0)
                }
        );
    }

    /**
     * Pairs the two lists by position, and each pair deletes the rows with that key in that
     * conversation. The key list comes first because the key placeholder comes first.
     */
    public boolean deleteMessages(List<Long> msgKeyOneList, List<Long> imIdList) {
        return deletePairs(
                "msg_key_one=? and opposite_uid=?", msgKeyOneList, imIdList
        );
    }

    /**
     * The lists are passed to deletePairs with the conversation list first, to follow the
     * placeholder order, which is the reverse of deleteMessages. Each pair deletes everything up
     * to and including its key. Example: conversation 9 with key 300 removes every row of
     * conversation 9 whose key is at most 300.
     */
    public boolean clearMessages(List<Long> msgKeyOneList, List<Long> imIdList) {
        return deletePairs(
                "opposite_uid=? and msg_key_one<=? ", imIdList, msgKeyOneList
        );
    }

    /**
     * Column indexes 0 to 3 follow the projection order, and msg_key_one goes into basementId.
     * Returns null when no row has this _id.
     */
    public MessageChatIds queryMessageIds(long msgId) {
        MessageChatIds ids = null;
        Cursor cursor = queryColumnsLimited(
                new String[]{
                        "msg_key_one", "s_msg_id_2", "msg_sub_id",
                        "cut_count"
                },
                "_id=?",
                new String[]{Long.toString(msgId)},
                null,
                Integer.toString(1)
        );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ids = new MessageChatIds();
                ids.basementId = cursor.getLong(0);
                ids.secondaryMsgId = cursor.getLong(1);
                ids.subId = cursor.getInt(2);
                ids.cutCount = cursor.getInt(3);
            }
            cursor.close();
        }
        return ids;
    }

    /**
     * Passes reverse=true, so it returns ids strictly before the position: a lower key, the same
     * key with a lower sub id, or the same key and sub id with a lower cut count. The ids come
     * nearest first.
     */
    public List<MessageChatIds> queryForwardMessageIds(long owner, long oneId, int subId, int cutId, int limit) {
        return queryKeys(owner, true, true, oneId, subId, cutId, limit);
    }

    /**
     * Passes reverse=false with exclusive=true, so it returns up to limit ids strictly after the
     * position, in descending order.
     */
    public List<MessageChatIds> queryBackwardMessageIds(long owner, long oneId, int subId, int cutId, int limit) {
        return queryKeys(owner, false, true, oneId, subId, cutId, limit);
    }

    /**
     * Like the backward query but not exclusive, so rows at the position's key are included.
     */
    public List<MessageChatIds> queryRangeMessageIds(long owner, long oneId, int subId, int cutId, int limit) {
        return queryKeys(owner, false, false, oneId, subId, cutId, limit);
    }

    /**
     * 查询消息的各个id列表
     *
     * @param owner     imid/gid
     * @param reverse   是否倒序
     * @param exclusive 是否不包含key本身
     * @param oneId     key
     * @param subId     subId
     * @param cutId     cutcount
     * @param limit     查询的限制.
     * @return ids list.
     */
    private List<MessageChatIds> queryKeys(long owner, boolean reverse, boolean exclusive, long oneId,
                                           int subId, int cutId, int limit) {
        // Three ORed clauses compare the tuple of msg_key_one, msg_sub_id and cut_count with the
        // position, and only system_msg_type 0, 7 and 8 qualify. With exclusive set this is a
        // strict tuple comparison. Without it, the first clause already admits every row with key
        // oneId, whatever its sub id. Example: position (100, 2, 1), reverse and exclusive, admits
        // (99, 5, 0), (100, 1, 9) and (100, 2, 0), but not (100, 2, 1) or (100, 3, 0).
        Cursor cursor = queryColumnsLimited(
                new String[]{"msg_key_one", "s_msg_id_2"},
                new StringBuilder()
                        .append("opposite_uid=? and (system_msg_type=0 or system_msg_type=7 or system_msg_type=8) ")
                        .append("and ((msg_key_one").append(reverse ? (exclusive ? "<?" : "<=?") : (exclusive ? ">?" : ">=?"))
                        .append(") or (").append("msg_key_one").append("=? and ")
                        .append("msg_sub_id")
                        .append(reverse ? (exclusive ? "<?" : "<=?") : (exclusive ? ">?" : ">=?"))
                        .append(") or (").append("msg_key_one").append(" =? and ")
                        .append("msg_sub_id").append("=? and ").append("cut_count")
                        .append(reverse ? (exclusive ? "<?" : "<=?") : (exclusive ? ">?" : ">=?"))
                        .append("))").toString(),
                new String[]{
                        Long.toString(owner), Long.toString(oneId),
                        Long.toString(oneId), Long.toString(subId),
                        Long.toString(oneId), Long.toString(subId),
                        Long.toString(cutId)
                },
                new StringBuilder().append("msg_key_one").append(reverse ? " desc, " : " asc, ")
                        .append("msg_sub_id").append(reverse ? " desc, " : " asc, ")
                        .append("cut_count").append(reverse ? " desc, " : " asc, ")
                        .append("_id").append(reverse ? " desc" : " asc").toString(),
                Integer.toString(limit)
        );

        List<MessageChatIds> ids;
        if (cursor != null) {
            ids = new ArrayList<>();
            // The descending query is read forward and the ascending one backward, so both
            // directions return the highest position first. The ascending query with limit keeps
            // the rows nearest the position, which then come out reversed.
            if (reverse) {
                if (cursor.moveToFirst()) {
                    do {
                        MessageChatIds info = new MessageChatIds();
                        info.basementId = cursor.getLong(0);
                        info.secondaryMsgId = cursor.getLong(1);
                        ids.add(info);
                    } while (cursor.moveToNext());
                }
            } else {
                if (cursor.moveToLast()) {
                    do {
                        MessageChatIds info = new MessageChatIds();
                        info.basementId = cursor.getLong(0);
                        info.secondaryMsgId = cursor.getLong(1);
                        ids.add(info);
                    } while (cursor.moveToPrevious());
                }
            }
            cursor.close();
        } else {
            // A null cursor gives an immutable empty list, unlike the ArrayList returned
            // otherwise.
            ids = Collections.emptyList();
        }
        return ids;
    }

    /**
     * The caller's end becomes queryMessages' start, and the caller's start becomes its end.
     * Example: queryForwardMessages(owner, 50, 80, 2, 1, 20) returns up to 20 rows with key from 50
     * up to just before (80, 2, 1), newest first.
     */
    public List<MessageChat> queryForwardMessages(long owner, long end, long start, int s, int c, int limit) {
        return queryMessages(owner, true, end, 0, 0, start, s, c, limit);
    }

    /**
     * Example: queryBackwardMessages(owner, 80, 2, 1, 120, 20) returns up to 20 rows after (80, 2, 1)
     * with key at most 120, oldest first.
     */
    public List<MessageChat> queryBackwardMessages(long owner, long start, int s, int c, long end, int limit) {
        return queryMessages(owner, false, start, s, c, end, 0, 0, limit);
    }

    /**
     * 分类查询会话.
     *
     * @param owner   uid
     * @param reverse 是否倒序
     * @param start   起点
     * @param s       起点subid
     * @param c       起点cutcount
     * @param end     终点
     * @param s2      终点subid
     * @param c2      终点cutcount
     * @param limit   限制
     * @return 消息列表
     */
    private List<MessageChat> queryMessages(long owner, boolean reverse, long start,
                                            int s, int c, long end, int s2, int c2, int limit) {

        // Only msg_type 1 and 4 rows of the conversation qualify. In reverse mode the selection is
        // key >= start plus a strict tuple comparison below (end, s2, c2). Otherwise it is a
        // strict tuple comparison above (start, s, c) plus key <= end. The other endpoint is
        // compared by key alone, so its sub id and cut count are ignored, and the wrappers pass 0
        // for them.
        StringBuilder selection = new StringBuilder();
        {
            selection.append("opposite_uid");
            selection.append("=? and (");
            selection.append("msg_type").append("=").append(1).append(" or ");
            selection.append("msg_type").append("=").append(4);
            selection.append(") and (");
            selection.append("msg_key_one");
            if (reverse) {
                selection.append(">=?");
            } else {
                selection.append(">?");
                selection.append(" or (");
                selection.append("msg_key_one" + "=? and ").append("msg_sub_id");
                selection.append(">?");
                selection.append(") or (");
                selection.append("msg_key_one").append("=? and ");
                selection.append("msg_sub_id").append("=? and ").append("cut_count");
                selection.append(">?)");
            }
            selection.append(") and (");
            selection.append("msg_key_one");
            if (reverse) {
                selection.append("<?");
                selection.append(" or (");
                selection.append("msg_key_one").append("=? and ").append("msg_sub_id");
                selection.append("<?");
                selection.append(") or (");
                selection.append("msg_key_one").append("=? and ").append("msg_sub_id");
                selection.append("=? and ").append("cut_count");
                selection.append("<?)");
            } else {
                selection.append("<=?");
            }
            selection.append(")");
        }

        // args fills the eight placeholders in the order they appear, so adding a condition means
        // shifting these indexes. Example: reverse with start 50 and end (80, 2, 1) binds owner,
        // 50, 80, 80, 2, 80, 2, 1. The forward case binds owner, start, start, s, start, s, c,
        // end.
        String[] args = new String[8];
        {
            args[0] = Long.toString(owner);
            if (reverse) {
                args[1] = Long.toString(start);
                args[2] = Long.toString(end);
                args[3] = Long.toString(end);
                args[4] = Long.toString(s2);
                args[5] = Long.toString(end);
                args[6] = Long.toString(s2);
                args[7] = Long.toString(c2);
            } else {
                args[1] = Long.toString(start);
                args[2] = Long.toString(start);
                args[3] = Long.toString(s);
                args[4] = Long.toString(start);
                args[5] = Long.toString(s);
                args[6] = Long.toString(c);
                args[7] = Long.toString(end);
            }
        }

        // Descending for reverse and ascending otherwise, the limit keeps the rows nearest end in
        // reverse mode and nearest start otherwise. Unlike queryKeys, the list is returned in this
        // query order.
        String orderBy = new StringBuilder().append("msg_key_one").append(reverse ? " desc, " : " asc, ")
                .append("msg_sub_id").append(reverse ? " desc, " : " asc, ")
                .append("cut_count").append(reverse ? " desc, " : " asc, ")
                .append("_id").append(reverse ? " desc" : " asc").toString();
        return findListWithOrder(selection.toString(), args, orderBy,
                Integer.toString(limit));
    }

    /**
     * Passes true to queryTypeSeven, which gives the start-inclusive, end-exclusive, newest-first
     * variant.
     */
    public List<MessageChat> queryForwardMessagesInTimeRange(long owner, long start, long end, int limit) {
        return queryTypeSeven(owner, true, start, end, limit);
    }

    public List<MessageChat> queryBackwardMessagesInTimeRange(long owner, long start, long end, int limit) {
        return queryTypeSeven(owner, false, start, end, limit);
    }

    /**
     * The flag sets both bounds and the order. True gives start <= key < end, newest first; false
     * gives start < key <= end, oldest first. Only msg_type 7 rows that are not display type 74
     * qualify. Example: keys 10, 20 and 30 with start 10 and end 30 give 20, 10 for true and 20,
     * 30 for false.
     */
    private List<MessageChat> queryTypeSeven(long owner, boolean inclusive, long start, long end, int limit) {
        return findListWithOrder(new StringBuilder()
                        .append("opposite_uid")
                        .append("=? and display_msg_type!=74 and ").append("msg_type")
                        .append("=").append(7).append(" and ")
                        .append("msg_key_one").append((inclusive ? ">=?" : ">?"))
                        .append(" and ").append("msg_key_one").append((inclusive ? "<?" : "<=?"))
                        .toString(),
                new String[]{
                        Long.toString(owner), Long.toString(start), Long.toString(end)
                },
                new StringBuilder().append("msg_key_one").append(inclusive ? " desc, " : " asc, ")
                        .append("msg_sub_id").append(inclusive ? " desc, " : " asc, ")
                        .append("cut_count").append(inclusive ? " desc, " : " asc, ")
                        .append("_id").append(inclusive ? " desc" : " asc").toString(),
                Integer.toString(limit)
        );
    }

    /**
     * The column name goes into ContentValues as given, so it must be a column of the message
     * table; the value is stored as text.
     */
    public boolean updateColumn(long primaryKey, String column, String fieldValue) {
        ContentValues values = new ContentValues();
        values.put(column, fieldValue);
        return updateWhere(values, "_id=? ", new String[]{String.valueOf(primaryKey)});
    }

    public boolean updateById(long primaryKey, ContentValues values) {
        return updateWhere(values, "_id=? ", new String[]{String.valueOf(primaryKey)});
    }

    /**
     * Each message contributes one argument pair: its conversation uid and a LIKE pattern built
     * from extra, which readMessage fills with the booth card's task id. Example: extra 42 gives
     * the pattern <booth_card_file task_id="42" % against display type 52 rows. A null list does
     * nothing.
     */
    public void removeBoothCards(List<MessageChat> boothCardMsgs) {
        if (boothCardMsgs != null) {
            List<String[]> args = new ArrayList<>();
            for (MessageChat message : boothCardMsgs) {
                args.add(new String[]{
                        String.valueOf(message.getOppositeUid()),
                        "<booth_card_file task_id=\"" + message.extra + "\" %"
                });
            }
            deleteWithArgs("opposite_uid=? and display_msg_type=52 and "
                    + "msg_body like ? ",
                    args);
            LogUtil.D("MessageDBUtil", "---removeBoothCardByTaskId---" + args.size());
        }
    }

    /**
     * Calls reset on the helper returned by the base class, with no step specific to this table.
     */
    public void resetDatabase() {
        getDatabaseHelper().reset();
    }

    /* ---- the queries under the names the message logic calls them ---- */

    public MessageChat getMessage(long msgKeyOne, long owner) {
        // Forwards to findByKeyAndUid with the owner as the conversation uid.
        return findByKeyAndUid(msgKeyOne, owner);
    }

    public boolean hasMessage(long owner, long msgKeyOne, int systemMsgType) {
        // Forwards to existsSystemMsg with the owner as opposite_uid, in the same argument order.
        return existsSystemMsg(owner, msgKeyOne, systemMsgType);
    }

    public List<MessageChat> getLastMessages(long uid, int type) {
        // Returns zero or one message, as getLatestList does through getNewestSent.
        return getLatestList(uid, type);
    }
}
