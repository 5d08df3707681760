/*
 * Stores and reads group chat messages in the group_message table, with one instance per logged-in
 * account that getInstance keeps in utilsCache. A MessageChat goes into a row through
 * toContentValues and comes back through cursorToMessage (reached through fromCursor), which also
 * parses msg_body into an audio, share, shared-file or booth-card object chosen by
 * display_msg_type. The paging queries walk messages in the order msg_key_one, msg_sub_id,
 * cut_count, _id, in either direction from an anchor, and return whole rows or just the key
 * columns. Other methods reset send status, trim the table, patch single columns by _id, and
 * delete or rewrite rows whose display text or body matches fixed patterns.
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
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.MessageChatIds;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class GroupMessageDBUtil extends MsgDataBaseUtil {

    /**
     * Full projection that getColumns hands to the base class, filled in the static block below;
     * cursorToMessage looks each column up by name, so it needs a cursor that carries this wider
     * set.
     */
    private static final String[] COLUMNS;

    /**
     * Narrower projection holding exactly the columns cursorToMessageBrief reads plus
     * share_object; msg_sub_id, s_msg_id_2, cut_count, raw_msg and the receipt and at-me flags are
     * left out.
     */
    static final String[] SIMPLE_COLUMNS;

    /**
     * Base-class hook for turning the current cursor row into an entity; it gives null only when
     * the cursor itself is null.
     */
    @Override
    public Object fromCursor(Cursor cursor) {
        return cursorToMessage(cursor);
    }

    /** The row with this id, as the MessageChat that fromCursor reads. */
    @Override
    public MessageChat get(long id) {
        return (MessageChat) super.get(id);
    }

    /**
     * Base-class hook for writes; any object that is not a MessageChat fails the cast with a
     * ClassCastException.
     */
    @Override
    public ContentValues toValues(Object o) {
        return toContentValues((MessageChat) o);
    }

    /**
     * Private, so instances come only from getInstance, which passes in the account's imid string.
     */
    private GroupMessageDBUtil(String uk) {
        super(uk);
    }


    /**
     * Double-checked lookup in utilsCache keyed by account, e.g. imid "123" gives the key
     * "123_GroupMessageDBUtil", so each account gets its own instance; with a null or empty imid
     * nothing is created and null is returned.
     */
    public static GroupMessageDBUtil getInstance() {
        GroupMessageDBUtil groupMessageDBUtil = null;
        String uk = AccountUtil.getInstance().getImidString();

        if (uk != null && !uk.isEmpty()) {
            String key = uk + "_" + "GroupMessageDBUtil";
            groupMessageDBUtil = (GroupMessageDBUtil) utilsCache.get(key);
            if (groupMessageDBUtil == null) {
                synchronized (GroupMessageDBUtil.class) {
                    // Second lookup under the class lock, so two threads that both missed the
                    // first lookup cannot each construct and cache an instance for the same key.
                    groupMessageDBUtil = (GroupMessageDBUtil) utilsCache.get(key);
                    if (groupMessageDBUtil == null) {
                        groupMessageDBUtil = new GroupMessageDBUtil(uk);
                        utilsCache.put(key, groupMessageDBUtil);
                    }
                }
            }
        }
        // reportCall gets the result and the imid even when the result is null, before it is
        // returned.
        reportCall(groupMessageDBUtil, uk, "GroupMessageDBUtil");
        return groupMessageDBUtil;

    }

    /*****************
     *******  ORM ********
     ****************/
    public ContentValues toContentValues(MessageChat msg) {
        // Builds the full column set for an insert or update; content types 7, 8 and 9 store the
        // audio object's XML in msg_body instead of the raw body, so getAudioObject must be
        // non-null for them.
        ContentValues cv = new ContentValues();
        if (msg.getContentType() == 8) {
            cv.put("msg_body", msg.getAudioObject().toXml());
        } else if (msg.getContentType() == 7) {
            cv.put("msg_body", msg.getAudioObject().toXml());
        } else if (msg.getContentType() == 9) {
            cv.put("msg_body", msg.getAudioObject().toXml());
        } else {
            cv.put("msg_body", msg.getMsgBody());
        }
        cv.put("base_msg_id", msg.getBaseMessageId());
        cv.put("msg_id", msg.getMessageId());
        cv.put("msg_key_one", msg.getMsgKeyOne());
        cv.put("msg_key_two", msg.getMsgKeyTwo());
        cv.put("msg_sub_id", msg.getSubId());
        // Several columns hold values unlike their names: thumbnail_url gets the display file
        // name, head_url the send time text, msg_ctime the message sequence and opposite_owner the
        // group id.
        cv.put("thumbnail_url", msg.getDisplayFileName());
        cv.put("in_out", msg.isInOut());
        cv.put("read_or_not", msg.isReadOrNot());
        cv.put("sent_status", msg.getSentStatus());
        cv.put("opposite_uid", msg.getOppositeUid());
        cv.put("msg_ctime", msg.getMsgSequence());
        cv.put("msg_type", msg.getMsgType());
        cv.put("system_msg_type", msg.getMsgSubType());
        cv.put("display_name", msg.getDisplayName());
        cv.put("head_url", msg.getSendTimeText());
        cv.put("opposite_owner", msg.getGroupId());
        cv.put("display_msg", msg.getDisplayMsg());
        cv.put("display_msg_type", msg.getContentType());
        // display_time holds the payload; cursorToMessage reads it back with setPayload.
        cv.put("display_time", msg.getPayload());
        cv.put("agree", msg.getAgree());
        cv.put("isgray", msg.getViewState());
        cv.put("account", msg.getAccount());
        cv.put("display_img_type", msg.getExtraFlag());
        cv.put("is_parse", msg.getUploadState());
        cv.put("s_msg_id_2", msg.getsMsgId2());
        cv.put("cut_count", msg.getCutCount());
        cv.put("raw_msg", msg.getExtraData());

        // Booleans go in as 1 or 0; getPicMessages filters on has_pic=1, and cursorToMessage turns
        // the at-me columns back into booleans by comparing with 1.
        cv.put("has_pic", msg.isImageMessage() ? 1 : 0);
        // xlarge_url and xlarge_size hold the local path and the sequence, and cfn_string the
        // remark.
        cv.put("xlarge_url", msg.getLocalPath());
        cv.put("xlarge_size", msg.getSequence());

        cv.put("cfn_string", msg.getRemark());

        cv.put("group_at_me", msg.isGroupAt() ? 1 : 0);

        cv.put("group_at_me_2", msg.isGroupAt2() ? 1 : 0);

        // The flag column holds receiptMode and receipt_unread_count holds receiptType, matching
        // the reads in cursorToMessage.
        cv.put("flag", msg.receiptMode);
        cv.put("receipt_unread_count", msg.receiptType);

        // An empty or null fromType is written as an empty string rather than null.
        cv.put("from_type", TextUtils.isEmpty(msg.fromType) ? "" : msg.fromType);

        cv.put("follow_users", msg.getFollowUid());
        return cv;
    }

    public static ContentValues toSimpleContentValues(MessageChat msg) {
        // Static variant writing only the columns in SIMPLE_COLUMNS apart from _id and
        // share_object; an update built from it leaves msg_sub_id, s_msg_id_2, cut_count, raw_msg,
        // has_pic, the xlarge columns, cfn_string, the at-me flags, flag, receipt_unread_count and
        // from_type as they were.
        ContentValues cv = new ContentValues();
        if (msg.getContentType() == 8) {
            cv.put("msg_body", msg.getAudioObject().toXml());
        } else if (msg.getContentType() == 7) {
            cv.put("msg_body", msg.getAudioObject().toXml());
        } else if (msg.getContentType() == 9) {
            cv.put("msg_body", msg.getAudioObject().toXml());
        } else {
            cv.put("msg_body", msg.getMsgBody());
        }
        cv.put("base_msg_id", msg.getBaseMessageId());
        cv.put("msg_id", msg.getMessageId());
        cv.put("msg_key_one", msg.getMsgKeyOne());
        cv.put("msg_key_two", msg.getMsgKeyTwo());
        cv.put("thumbnail_url", msg.getDisplayFileName());
        cv.put("in_out", msg.isInOut());
        cv.put("read_or_not", msg.isReadOrNot());
        cv.put("sent_status", msg.getSentStatus());
        cv.put("opposite_uid", msg.getOppositeUid());
        cv.put("msg_ctime", msg.getMsgSequence());
        cv.put("msg_type", msg.getMsgType());
        cv.put("system_msg_type", msg.getMsgSubType());
        cv.put("display_name", msg.getDisplayName());
        cv.put("head_url", msg.getSendTimeText());
        cv.put("opposite_owner", msg.getGroupId());
        cv.put("display_msg", msg.getDisplayMsg());
        cv.put("display_msg_type", msg.getContentType());
        cv.put("display_time", msg.getPayload());
        cv.put("agree", msg.getAgree());
        cv.put("isgray", msg.getViewState());
        cv.put("account", msg.getAccount());
        cv.put("display_img_type", msg.getExtraFlag());
        cv.put("is_parse", msg.getUploadState());

        cv.put("follow_users", msg.getFollowUid());
        return cv;
    }


    /**
     * 将cursor转成群的消息实例
     *
     * @param cursor 需要转NEW Message实例的cursor
     * @return Message实例
     */
    public MessageChat cursorToMessage(Cursor cursor) {
        MessageChat mc = null;
        // Reads the row the cursor already points at and does not move it; a null cursor gives
        // null.
        if (cursor != null) {
            mc = new MessageChat();

            // _id is the local row id, kept apart from msg_id, which goes into messageId.
            mc.setMsgId(cursor.getLong(cursor.getColumnIndex("_id")));
            mc.setBaseMessageId(cursor.getLong(cursor.getColumnIndex("base_msg_id")));
            mc.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
            mc.setMsgKeyOne(cursor.getLong(cursor.getColumnIndex("msg_key_one")));
            mc.setMsgKeyTwo(cursor.getString(cursor.getColumnIndex("msg_key_two")));
            mc.setSubId(cursor.getInt(cursor.getColumnIndex("msg_sub_id")));
            mc.setMsgBody(cursor.getString(cursor.getColumnIndex("msg_body")));
            // thumbnail_url is read back into the media path, while toContentValues fills it from
            // the display file name.
            mc.setMediaPath(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
            mc.setInOut(cursor.getInt(cursor.getColumnIndex("in_out")) == 1);
            mc.setReadOrNot(cursor.getInt(cursor.getColumnIndex("read_or_not")) == 1);
            mc.setSentStatus(cursor.getInt(cursor.getColumnIndex("sent_status")));
            mc.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
            mc.setMsgSequence(cursor.getString(cursor.getColumnIndex("msg_ctime")));
            mc.setMsgType(cursor.getInt(cursor.getColumnIndex("msg_type")));
            mc.setMsgSubType(cursor.getInt(cursor.getColumnIndex("system_msg_type")));
            mc.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
            mc.setSendTimeText(cursor.getString(cursor.getColumnIndex("head_url")));
            mc.setGroupId(cursor.getLong(cursor.getColumnIndex("opposite_owner")));
            mc.setDisplayMsg(cursor.getString(cursor.getColumnIndex("display_msg")));
            mc.setContentType(cursor.getInt(cursor.getColumnIndex("display_msg_type")));
            mc.setPayload(cursor.getString(cursor.getColumnIndex("display_time")));
            mc.setAgree(cursor.getInt(cursor.getColumnIndex("agree")));
            mc.setViewState(cursor.getInt(cursor.getColumnIndex("isgray")));
            mc.setAccount(cursor.getString(cursor.getColumnIndex("account")));
            mc.setExtraFlag(cursor.getInt(cursor.getColumnIndex("display_img_type")));
            mc.setUploadState(cursor.getInt(cursor.getColumnIndex("is_parse")));
            // s_msg_id_2 becomes the secondary message id, the value that findMessage can match
            // on.
            mc.setSecondaryMsgId(cursor.getLong(cursor.getColumnIndex("s_msg_id_2")));
            mc.setCutCount(cursor.getInt(cursor.getColumnIndex("cut_count")));
            mc.setExtraData(cursor.getString(cursor.getColumnIndex("raw_msg")));

            mc.setLocalPath(cursor.getString(cursor.getColumnIndex("xlarge_url")));
            mc.setSequence(cursor.getLong(cursor.getColumnIndex("xlarge_size")));

            mc.setRemark(cursor.getString(cursor.getColumnIndex("cfn_string")));


            mc.setGroupAt(cursor.getInt(cursor.getColumnIndex("group_at_me")) == 1);

            mc.setGroupAt2(cursor.getInt(cursor.getColumnIndex("group_at_me_2")) == 1);

            // flag is read as a long into receiptMode, and receipt_unread_count as an int into
            // receiptType.
            mc.receiptMode = cursor.getLong(cursor.getColumnIndex("flag"));
            mc.receiptType = cursor.getInt(cursor.getColumnIndex("receipt_unread_count"));

            mc.fromType = cursor.getString(cursor.getColumnIndex("from_type"));


            // Chooses a parser for msg_body from display_msg_type: 7, 8 and 9 give an audio
            // object, 13 to 15 a share message, 27 to 29 share info, 37 and 38 a shared file, and
            // 52 a booth card; e.g. a row of type 38 goes through FShareFile.parseFromXml.
            if (mc.getContentType() == 8) {
                AudioObject object = AudioObject.fromXml(mc.getMsgBody());
                mc.setAudioObject(object);
            } else if (mc.getContentType() == 7) {
                AudioObject object = AudioObject.fromXml(mc.getMsgBody());
                mc.setAudioObject(object);
            } else if (mc.getContentType() == 9) {
                AudioObject object = AudioObject.fromXml(mc.getMsgBody());
                mc.setAudioObject(object);
            } else if (mc.getContentType() == 14
                    || mc.getContentType() == 13
                    || mc.getContentType() == 15) {
                ShareMessage shareMsg = ShareMessage.parseShareMsg(mc.getMsgBody());
                mc.setShareMessage(shareMsg);
            } else if (mc.getContentType() == 28
                    || mc.getContentType() == 27
                    || mc.getContentType() == 29) {
                ShareInfo shareInfo = ShareInfo.parseShareInfo(mc.getMsgBody());
                mc.setShareInfo(shareInfo);
            } else if (mc.getContentType() == 38
                    || mc.getContentType() == 37) {
                FShareFile file = FShareFile.parseFromXml(mc.getMsgBody());
                mc.setShareFile(file);
            } else if (mc.getContentType() == 52) {
                mc.setAttachment(BoothCard.parseBoothCard(mc.getMsgBody()));
            }
            // The attachment's task id is copied into extra, which removeBoothCardByTaskIds later
            // builds its match pattern from.
            if (mc.getAttachment() != null) {
                mc.extra = mc.getAttachment().getTaskId();
            }
            mc.setFollowUid(cursor.getString(cursor.getColumnIndex("follow_users")));
        }
        return mc;
    }

    public static MessageChat cursorToMessageBrief(Cursor cursor) {
        // Static reader for cursors projected with SIMPLE_COLUMNS; unlike cursorToMessage it has
        // no null check, so a null cursor throws.
        MessageChat mc = new MessageChat();

        mc.setMsgId(cursor.getLong(cursor.getColumnIndex("_id")));
        mc.setBaseMessageId(cursor.getLong(cursor.getColumnIndex("base_msg_id")));
        mc.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
        mc.setMsgKeyOne(cursor.getLong(cursor.getColumnIndex("msg_key_one")));
        mc.setMsgKeyTwo(cursor.getString(cursor.getColumnIndex("msg_key_two")));
        mc.setMsgBody(cursor.getString(cursor.getColumnIndex("msg_body")));
        mc.setMediaPath(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
        mc.setInOut(cursor.getInt(cursor.getColumnIndex("in_out")) == 1);
        mc.setReadOrNot(cursor.getInt(cursor.getColumnIndex("read_or_not")) == 1);
        mc.setSentStatus(cursor.getInt(cursor.getColumnIndex("sent_status")));
        mc.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
        mc.setMsgSequence(cursor.getString(cursor.getColumnIndex("msg_ctime")));
        mc.setMsgType(cursor.getInt(cursor.getColumnIndex("msg_type")));
        mc.setMsgSubType(cursor.getInt(cursor.getColumnIndex("system_msg_type")));
        mc.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
        mc.setSendTimeText(cursor.getString(cursor.getColumnIndex("head_url")));
        mc.setGroupId(cursor.getLong(cursor.getColumnIndex("opposite_owner")));
        mc.setDisplayMsg(cursor.getString(cursor.getColumnIndex("display_msg")));
        mc.setContentType(cursor.getInt(cursor.getColumnIndex("display_msg_type")));
        mc.setPayload(cursor.getString(cursor.getColumnIndex("display_time")));
        mc.setAgree(cursor.getInt(cursor.getColumnIndex("agree")));
        mc.setViewState(cursor.getInt(cursor.getColumnIndex("isgray")));
        mc.setAccount(cursor.getString(cursor.getColumnIndex("account")));
        mc.setExtraFlag(cursor.getInt(cursor.getColumnIndex("display_img_type")));
        mc.setUploadState(cursor.getInt(cursor.getColumnIndex("is_parse")));

        // Only audio bodies are parsed here; shared files and booth cards are left unparsed.
        if (mc.getContentType() == 8) {
            AudioObject object = AudioObject.fromXml(mc.getMsgBody());
            mc.setAudioObject(object);
        } else if (mc.getContentType() == 7) {
            AudioObject object = AudioObject.fromXml(mc.getMsgBody());
            mc.setAudioObject(object);
        } else if (mc.getContentType() == 9) {
            AudioObject object = AudioObject.fromXml(mc.getMsgBody());
            mc.setAudioObject(object);
        }

        // For types 27, 28 and 29 the body is parsed both as a share message and as share info,
        // whereas cursorToMessage sets only share info for them.
        if (mc.getContentType() == 14
                || mc.getContentType() == 13
                || mc.getContentType() == 15
                || mc.getContentType() == 28
                || mc.getContentType() == 27
                || mc.getContentType() == 29) {
            ShareMessage shareMsg = ShareMessage.parseShareMsg(mc.getMsgBody());
            mc.setShareMessage(shareMsg);
        }

        if (mc.getContentType() == 28
                || mc.getContentType() == 27
                || mc.getContentType() == 29) {
            ShareInfo shareInfo = ShareInfo.parseShareInfo(mc.getMsgBody());
            mc.setShareInfo(shareInfo);
        }
        mc.setFollowUid(cursor.getString(cursor.getColumnIndex("follow_users")));
        return mc;
    }

    static {
        // Column order here fixes the projection order; readers look columns up by name, so
        // reordering does not affect them.
        COLUMNS = new String[]{
                "_id",
                "base_msg_id",
                "msg_id",
                "msg_key_one",
                "msg_key_two",
                "msg_sub_id",
                "msg_body",
                "thumbnail_url",
                "in_out",
                "read_or_not",
                "sent_status",
                "opposite_uid",
                "msg_ctime",
                "msg_type",
                "system_msg_type",
                "display_name",
                "head_url",
                "opposite_owner",
                "display_msg",
                "display_msg_type",
                "display_time",
                "agree",
                "isgray",
                "account",
                "display_img_type",
                "is_parse",
                "share_object",
                "s_msg_id_2",
                "cut_count",
                "raw_msg",
                "xlarge_url",
                "xlarge_size",
                "cfn_string",
                "group_at_me",
                "flag",
                "receipt_unread_count",
                "group_at_me_2"
                , "from_type"
                , "follow_users"};

        SIMPLE_COLUMNS = new String[]{
                "_id",
                "base_msg_id",
                "msg_id",
                "msg_key_one",
                "msg_key_two",
                "msg_body",
                "thumbnail_url",
                "in_out",
                "read_or_not",
                "sent_status",
                "opposite_uid",
                "msg_ctime",
                "msg_type",
                "system_msg_type",
                "display_name",
                "head_url",
                "opposite_owner",
                "display_msg",
                "display_msg_type",
                "display_time",
                "agree",
                "isgray",
                "account",
                "display_img_type",
                "is_parse",
                "share_object"
                , "follow_users"};

    }

    /**
     * Key columns only, for getMessageBriefsByOwner, which fills just these fields of each
     * MessageChat.
     */
    private static final String[] MESSAGE_LIST_COLUMNS = {
            "base_msg_id",
            "msg_id",
            "msg_sub_id",
            "opposite_uid",
            "msg_ctime",
            "opposite_owner",
            "cut_count"
    };

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected String getTable() {
        // Every raw SQL string in the class builds its table name from this value.
        return "group_message";
    }


    public List<MessageChat> getPicMessages(long oppositeUid, int msgType) {
        // Rows of one group and message type that are flagged as pictures, leaving out sent_status
        // 7, oldest first by key, sub id and cut count; the oppositeUid argument is matched
        // against opposite_owner.
        Cursor cursor = rawQuery("select * from " + getTable() + " where opposite_owner= ? and sent_status<> 7"
                + " and msg_type = ? and has_pic=1 order by msg_key_one,msg_sub_id,cut_count"

                , new String[]{String.valueOf(oppositeUid), String.valueOf(msgType)});
        try {
            // The finally block closes the cursor after readList has built the list, even if
            // reading throws.
            return readList(cursor);
        } finally {
            closeCursor(cursor);
        }
    }

    public long getLatestSelfMsgKey(long groupUid, int msgType) {
        // Newest msg_key_one among this account's outgoing rows (in_out=1, sender equal to the
        // current user's imid) in the group; the descending order with limit 1 picks the highest
        // key and 0 is returned when none exist.
        Cursor cursor = queryColumnsLimited(new String[]{
                        "msg_key_one"
                },
                "opposite_owner=? and msg_type=? and opposite_uid=? and in_out=1 ",
                new String[]{
                        String.valueOf(groupUid), String.valueOf(msgType),
                        String.valueOf(AccountUtil.getInstance().getNowUser().imid)
                },
                "msg_key_one desc,msg_sub_id desc,cut_count desc,_id desc ",
                Integer.toString(1));
        long postId = 0;
        if (cursor != null && cursor.moveToFirst()) {
            postId = cursor.getLong(0);
        }
        closeCursor(cursor);
        return postId;
    }

    public MessageChat getLatestSystemMessage(long opposite_owner, int msg_type) {
        // Values are inlined into the SQL; system_msg_type '0' is compared as text, and the newest
        // row by the descending order is returned.
        String selection = "opposite_owner='" + opposite_owner
                + "' and msg_type=" + msg_type
                + " and system_msg_type='0'";
        return (MessageChat) findOneOrdered(selection, null, "msg_key_one desc,msg_sub_id desc, _id desc, cut_count desc ");
    }

    // 查找比给定的帖子ID要新的消息的个数
    public int countNewerMessages(long groupUid, long msgKeyOne, int msgType) {
        // The count is the number of matching _id rows in the cursor, so it is 0 when the query
        // gives no cursor.
        String sql = "opposite_owner=? and msg_type=? and msg_key_one>? and system_msg_type='0'";
        int count = 0;

        Cursor cursor = queryColumns(new String[]{
                        "_id"
                },
                sql,
                new String[]{
                        String.valueOf(groupUid),
                        String.valueOf(msgType),
                        String.valueOf(msgKeyOne)
                });
        if (cursor != null) {
            count = cursor.getCount();
        }
        closeCursor(cursor);

        return count;
    }

    /**
     * Returns how many rows in the group carry this key, 0 when none, so callers can read a
     * positive value as presence.
     */
    public int getMessageState(long key, long groupUid) {
        int count = 0;
        Cursor cursor = queryColumns(new String[]{
                        "_id"
                }, "opposite_owner=? and msg_key_one=?",
                new String[]{String.valueOf(groupUid), String.valueOf(key)});
        if (cursor != null) {
            count = cursor.getCount();
        }
        closeCursor(cursor);
        return count;
    }

    public List<MessageChat> findMessageByIds(String ids, int msgType) {
        // ids is inlined as the IN list, so it must already be comma-separated numbers such as
        // "3,7,9"; results come oldest first.
        String sql = "select * from " + getTable() + " where _id in (" + ids + ") and msg_type=" + msgType + " order by msg_key_one,msg_sub_id,cut_count ";
        net.sqlcipher.Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            LogUtil.e("GroupMessageDBUtil", "findMessageByIds-rawQuery");
        }

        return readList(cursor);
    }

    public List<MessageChat> findNewestMessage(long opposite_owner, int msg_type) {
        // Newest row of one group and type, leaving out sent_status 7 and system_msg_type 10 to 14
        // and 30, returned as a list of at most one element.
        String sql = "select * from " + getTable() + " where opposite_owner=" + opposite_owner + " and msg_type=" + msg_type
                + " and sent_status<>7 and system_msg_type<>10 and system_msg_type<>11 and system_msg_type<>12"
                + " and system_msg_type<>13 and system_msg_type<>14 and system_msg_type<>30"
                + " order by msg_key_one desc,msg_sub_id desc, cut_count desc, _id desc limit 1";

        net.sqlcipher.Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("GroupMessageDBUtil", "findMessageNewest-rawQuery");
        }
        return readList(cursor);
    }


    public void resetSendingStatus() {
        // Outgoing rows whose status is not 1, 5, 6 or 7 become 0, then 5 becomes 6; e.g. status 4
        // becomes 0, status 5 becomes 6 and status 1 stays.
        execSql("update " + getTable() + " set sent_status=0 where sent_status<>6 and sent_status<> 5 and sent_status<>1 and sent_status<> 7 and in_out=1");
        execSql("update " + getTable() + " set sent_status=6 where sent_status=5 and in_out=1");
    }

    public List<MessageChat> getPendingSendMessages() {
        // Same reset as resetSendingStatus, except that status 4 is kept and 5 is not turned into
        // 6.
        String sql = "update " + getTable() + " set sent_status=0 where sent_status<>6 and sent_status<> 5 and sent_status<>4 and sent_status<>1 and sent_status<> 7 and in_out=1";
        execSql(sql);

        // Then returns the outgoing rows left at status 4 or 5; e.g. a row at 3 was reset to 0 by
        // the update and is not returned.
        sql = "select * from " + getTable() + " where (sent_status=4 or sent_status=5) and in_out=1";

        return readList(rawQuery(sql, (String[]) null));
    }


    public boolean updateSentStatus(long id, int status) {
        ContentValues cv = new ContentValues();
        // The given status is not stored as is: 5 is written as 6 and every other value as 0,
        // matched by _id.
        cv.put("sent_status", status == 5 ? 6 : 0);
        return updateFieldWithValue(cv, "_id",
                String.valueOf(id));
    }

    public boolean existsSystemMessage(long ownerId, long remote, int subType) {
        // Values are inlined as quoted literals; true when any row of the owner has this key and
        // system subtype.
        String sql = "opposite_owner='" + ownerId
                + "' and msg_key_one='" + remote
                + "' and system_msg_type='" + subType
                + "' ";
        return findOneWhere(sql, (String[]) null) != null;
    }

    public boolean batchUpdateMsgKey(List<MessageChat> mList) {
        // A null or empty list returns true without opening the database.
        boolean result = true;
        if (mList == null || mList.isEmpty()) {
            return result;
        }
        SQLiteDatabase db = null;
        try {
            db = getDatabase();
            db.beginTransaction();
            for (MessageChat m : mList) {
                if (m != null) {
                    // The compiled UPDATE is cached in statementCache under its SQL text, so later
                    // calls reuse it instead of compiling again.
                    SQLiteStatement prepareState = statementCache.get("UPDATE " + getTable() + " SET msg_key_one=?, s_msg_id_2=?, display_msg_type=? " +
                            "WHERE base_msg_id=? and msg_id=? and opposite_uid=? and msg_ctime=? and opposite_owner=? and msg_sub_id=? and cut_count=?");
                    if (prepareState == null) {
                        prepareState = db.compileStatement("UPDATE " + getTable() + " SET msg_key_one=?, s_msg_id_2=?, display_msg_type=? " +
                                "WHERE base_msg_id=? and msg_id=? and opposite_uid=? and msg_ctime=? and opposite_owner=? and msg_sub_id=? and cut_count=?");
                        statementCache.put("UPDATE " + getTable() + " SET msg_key_one=?, s_msg_id_2=?, display_msg_type=? " +
                                "WHERE base_msg_id=? and msg_id=? and opposite_uid=? and msg_ctime=? and opposite_owner=? and msg_sub_id=? and cut_count=?", prepareState);
                    }
                    // Bindings from the previous message are cleared before the ten parameters are
                    // bound in placeholder order: three SET values, then the seven identity
                    // columns.
                    prepareState.clearBindings();
                    prepareState.bindLong(1, m.getMsgKeyOne());
                    prepareState.bindLong(2, m.getsMsgId2());
                    prepareState.bindLong(3, m.getContentType());
                    prepareState.bindLong(4, m.getBaseMessageId());
                    prepareState.bindLong(5, m.getMessageId());
                    prepareState.bindLong(6, m.getOppositeUid());
                    prepareState.bindString(7, m.getMsgSequence());
                    prepareState.bindLong(8, m.getGroupId());
                    prepareState.bindLong(9, m.getSubId());
                    prepareState.bindLong(10, m.getCutCount());

                    prepareState.executeUpdateDelete();
                }
            }

            // Marked successful only after every non-null message is updated; any Throwable skips
            // this, so endTransaction rolls the whole batch back and the method returns false.
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            result = false;
            LogUtil.e("GroupMessageDBUtil", t.getMessage());
        } finally {
            // The transaction is ended only if one is open, e.g. not when getDatabase threw before
            // beginTransaction.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
        return result;
    }

    public void updateSMsgId2(long id, long sMsgId) {
        boolean success;
        ContentValues cv = new ContentValues();
        cv.put("s_msg_id_2", sMsgId);
        // The update result is logged only; callers get no indication of failure.
        success = updateFieldWithValue(cv, "_id", String.valueOf(id));
        LogUtil.d("GroupMessageDBUtil", "DEBUGRECALLMSG::updateSMsgId2 " + success);
    }

    public void trimMessages(int max) {
        // Keeps the max rows with the highest msg_key_one across the whole table and deletes the
        // rest; with 120 rows and max 100, the subquery skips the top 100 and deletes the 20
        // lowest, and with 100 or fewer rows the outer count test deletes nothing.
        String sql = "delete from " + getTable() + " where (select count(_id) from " + getTable() + ")> " + max
                + " and _id in (select _id from " + getTable() + " order by msg_key_one desc limit (select count(_id) from " + getTable() + ") offset " + max + ")";
        execSql(sql);
    }

    /**
     * Turns group-file upgrade notices back into file messages, or deletes them when the body
     * cannot be parsed as a shared file.
     */
    public void removeFaceMessages() {
        // The four patterns differ only in link scheme and in whether the quotes are
        // backslash-escaped, so the text matches however it was stored.
        String suffix1 = "\uff0c\u8bf7\u4e0b\u8f7d\u65b0\u7248\u684c\u9762\u7aef\u67e5\u770b\u3002\u70b9\u51fb"
                + "<a href=\"http://im.messenger.example/upgrade?t=groupfile\">http://im.messenger.example/upgrade?t=groupfile</a>";
        String suffix2 = "\uff0c\u8bf7\u4e0b\u8f7d\u65b0\u7248\u684c\u9762\u7aef\u67e5\u770b\u3002\u70b9\u51fb"
                + "<a href=\\\"http://im.messenger.example/upgrade?t=groupfile\\\">http://im.messenger.example/upgrade?t=groupfile</a>";
        String suffix3 = "\uff0c\u8bf7\u4e0b\u8f7d\u65b0\u7248\u684c\u9762\u7aef\u67e5\u770b\u3002\u70b9\u51fb"
                + "<a href=\"https://im.messenger.example/upgrade?t=groupfile\">http://im.messenger.example/upgrade?t=groupfile</a>";
        String suffix4 = "\uff0c\u8bf7\u4e0b\u8f7d\u65b0\u7248\u684c\u9762\u7aef\u67e5\u770b\u3002\u70b9\u51fb"
                + "<a href=\\\"https://im.messenger.example/upgrade?t=groupfile\\\">http://im.messenger.example/upgrade?t=groupfile</a>";


        String WHERE = "display_msg like '%" + suffix1 + "%'"
                + " or display_msg like '%" + suffix2 + "%'"
                + " or display_msg like '%" + suffix3 + "%'"
                + " or display_msg like '%" + suffix4 + "%' ";

        // No selection arguments are passed because the patterns are inlined into the LIKE
        // clauses.
        Cursor cursor = queryCursor(WHERE, new String[0], null);
        List<MessageChat> list = readList(cursor);
        closeCursor(cursor);

        if (list != null) {
            for (MessageChat item : list) {
                // Rows of other msg_type values that match the patterns are left untouched.
                if (item.getMsgType() == 2) {
                    // A row with no body cannot be turned back into a file message, so it is
                    // deleted.
                    if (TextUtils.isEmpty(item.getMsgBody())) {
                        deleteById(item.getMsgId());
                        continue;
                    }
                    String xml = item.getMsgBody();
                    FShareFile file = FShareFile.parseFromXml(xml);
                    if (file != null && !TextUtils.isEmpty(file.fileName)) {
                        // Outgoing rows become type 38 and incoming ones 37, the two types that
                        // cursorToMessage parses as shared files.
                        if (item.isInOut()) {
                            item.setDisplayMsg(HiApplication.context.getResources().getString(R.string.conv_fshare) + file.fileName);
                            item.setContentType(38);
                        } else {
                            item.setDisplayMsg(HiApplication.context.getResources().getString(R.string.conv_fshare) + file.fileName);
                            item.setContentType(37);
                        }

                        // Only display_msg, msg_body (the unchanged XML) and display_msg_type are
                        // rewritten, matched by _id.
                        ContentValues cv = new ContentValues();
                        cv.put("display_msg", item.getDisplayMsg());
                        cv.put("msg_body", xml);
                        cv.put("display_msg_type", item.getContentType());
                        updateWhere(cv, " _id=? ", new String[]{String.valueOf(item.getMsgId())});
                    } else {
                        deleteById(item.getMsgId());
                    }
                }
            }
        }
    }

    /**
     * Deletes messages whose display text carries the video upgrade link.
     */
    public void removeVideoUpgradeMessages() {
        String suffix = "http://im.messenger.example/upgrade?t=video";

        String suffixHttps = "https://im.messenger.example/upgrade?t=video";
        // Both link schemes are matched, since the pattern carries the scheme.
        String WHERE = "display_msg like '%" + suffix + "%'  OR display_msg like '%" + suffixHttps + "%' ";


        // The whole match list is read and the cursor closed before the rows are deleted one by
        // one by _id.
        Cursor cursor = queryCursor(WHERE, new String[0], null);
        List<MessageChat> list = readList(cursor);
        closeCursor(cursor);

        if (list != null) {
            for (MessageChat item : list) {
                deleteById(item.getMsgId());
            }
        }
    }

    /**
     * Deletes messages whose display text carries the lucky money upgrade link.
     */
    public void removeLuckyMoneyUpgradeMessages() {
        // The pattern leaves out the scheme, so the link matches under either scheme.
        String suffix = "im.messenger.example/upgrade?t=luckymoney";

        String WHERE = "display_msg like '%" + suffix + "%' ";


        Cursor cursor = queryCursor(WHERE, new String[0], null);
        List<MessageChat> list = readList(cursor);
        closeCursor(cursor);

        if (list != null) {
            for (MessageChat item : list) {
                deleteById(item.getMsgId());
            }
        }
    }

    /**
     * Deletes messages whose display text carries the name card upgrade link.
     */
    public void removeNameCardUpgradeMessages() {
        String suffix = "im.messenger.example/upgrade?t=namecard";

        String WHERE = "display_msg like '%" + suffix + "%' ";


        Cursor cursor = queryCursor(WHERE, new String[0], null);
        List<MessageChat> list = readList(cursor);
        closeCursor(cursor);

        if (list != null) {
            for (MessageChat item : list) {
                deleteById(item.getMsgId());
            }
        }
    }

    /**
     * 撤回消息更新
     */
    public boolean updateMsgBodyAndType(long msgKeyOne, String newMsgExt, int contentType, long groupId) {
        // Writes display_msg and display_msg_type only, leaving msg_body as it was, to every row
        // of the group with this key.
        ContentValues contentValues = new ContentValues();
        contentValues.put("display_msg", newMsgExt);
        contentValues.put("display_msg_type", contentType);
        LogUtil.i("GroupMessageDBUtil", "updateRecalledMsg::");
        return updateWhere(contentValues, "msg_key_one=? and opposite_owner=?", new String[]{String.valueOf(msgKeyOne), String.valueOf(groupId)});
    }

    /**
     * Deletes messages whose display text carries the group message upgrade link.
     */
    public void removeGroupMsgUpgradeMessages() {
        String suffix = "im.messenger.example/upgrade?t=groupmsg";

        String WHERE = "display_msg like '%" + suffix + "%' ";


        Cursor cursor = queryCursor(WHERE, new String[0], null);
        List<MessageChat> list = readList(cursor);
        closeCursor(cursor);

        if (list != null) {
            for (MessageChat item : list) {
                deleteById(item.getMsgId());
            }
        }
    }

    /**
     * Deletes messages whose body carries the group message upgrade link.
     */
    public void removeGroupMsgUpgradeBodies() {
        String suffix = "im.messenger.example/upgrade?t=groupmsg";

        // Matches on msg_body, where removeGroupMsgUpgradeMessages matches on display_msg.
        String WHERE = "msg_body like '%" + suffix + "%' ";


        Cursor cursor = queryCursor(WHERE, new String[0], null);
        List<MessageChat> list = readList(cursor);
        closeCursor(cursor);

        if (list != null) {
            for (MessageChat item : list) {
                deleteById(item.getMsgId());
            }
        }
    }

    /**
     * Deletes messages whose display text carries the forwarded voice upgrade link.
     */
    public void removeFwVoiceMessages() {
        String suffix = "im.messenger.example/upgrade?t=fwvoice";

        String WHERE = "display_msg like '%" + suffix + "%' ";


        Cursor cursor = queryCursor(WHERE, new String[0], null);
        List<MessageChat> list = readList(cursor);
        closeCursor(cursor);

        if (list != null) {
            for (MessageChat item : list) {
                deleteById(item.getMsgId());
            }
        }
    }

    public void removeFaceMessagesByBody() {
        // The % between the tag name and id lets any attributes sit in between; matching rows are
        // deleted by _id.
        String WHERE = "msg_body LIKE '%<face %id=\"o2_\"%'"
                + " OR msg_body LIKE '%<face %id=\"o3_\"%'";

        Cursor cursor = queryCursor(WHERE, new String[0], null);
        List<MessageChat> list = readList(cursor);
        closeCursor(cursor);

        if (list != null) {
            for (MessageChat item : list) {
                deleteById(item.getMsgId());
            }
        }
    }

    public MessageChat getMessage(long msgKeyOne, long msgGroupId) {
        // First row found with this key in the group; getMessagesByBaseMsgId returns every such
        // row.
        return (MessageChat) findOneWhere("msg_key_one=? and opposite_owner=?", new String[]{
                String.valueOf(msgKeyOne),
                String.valueOf(msgGroupId)});
    }

    public List<MessageChat> getMessagesByBaseMsgId(long msgKeyOne, long msgGroupId) {
        // Matches on msg_key_one rather than the base_msg_id column.
        return findListBy("msg_key_one=? and opposite_owner=?", new String[]{
                String.valueOf(msgKeyOne),
                String.valueOf(msgGroupId)}, null);
    }

    public MessageChat findMessage(long msgKeyOne, long searchCond) {
        // A positive searchCond also requires s_msg_id_2 to match; zero or less matches on the key
        // alone, across all groups.
        if (searchCond > 0) {
            return (MessageChat) findOneWhere("msg_key_one=? and s_msg_id_2=?", new String[]{
                    String.valueOf(msgKeyOne),
                    String.valueOf(searchCond)});
        } else {
            return (MessageChat) findOneWhere("msg_key_one=?", new String[]{
                    String.valueOf(msgKeyOne)
            });
        }
    }


    public MessageChat findByFullKey(long baseMessageId, long messageId, int msgSubId, long oppositeUid, String msgCtime, long oppositeOwner, int cutCount, int msgType) {

        // Matches the seven identity columns that batchUpdateMsgKey uses, plus msg_type.
        String sql = " base_msg_id=? and msg_id=? and msg_type=? and msg_sub_id=? and opposite_uid=?"
                + " and cut_count=? and msg_ctime=? and opposite_owner=? ";

        return (MessageChat) findOneWhere(sql, new String[]{
                String.valueOf(baseMessageId),
                String.valueOf(messageId),
                String.valueOf(msgType),
                String.valueOf(msgSubId),
                String.valueOf(oppositeUid),
                String.valueOf(cutCount),
                String.valueOf(msgCtime),
                String.valueOf(oppositeOwner)});
    }


    public boolean deleteMessages(List<Long> keys, List<Long> owners) {
        // Keys come before owners to match the placeholder order.
        return deletePairs("msg_key_one=? and opposite_owner=?", keys, owners);
    }


    public boolean clearMessages(List<Long> keys, List<Long> owners) {
        // Owners come first here to match the placeholders; every row of a group with a key at or
        // below the given one is deleted.
        return deletePairs("opposite_owner=? and msg_key_one<=? ", owners, keys);
    }


    @NonNull
    public List<MessageChat> getMessageBriefsByOwner(long oppositeOwnerId, int msgType) {
        // Mutable list when the query returns a cursor; when it returns none, an immutable empty
        // list is returned instead.
        List<MessageChat> resultList = new ArrayList<>();
        Cursor cursor = queryColumns(MESSAGE_LIST_COLUMNS,
                "opposite_owner=? and msg_type=? ",
                new String[]{String.valueOf(oppositeOwnerId), String.valueOf(msgType)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MessageChat msg = new MessageChat();
                // Message type and group are set from the arguments; only the MESSAGE_LIST_COLUMNS
                // fields come from the row.
                msg.setMsgType(msgType);
                msg.setGroupId(oppositeOwnerId);
                msg.setBaseMessageId(cursor.getLong(cursor.getColumnIndex("base_msg_id")));
                msg.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
                msg.setSubId(cursor.getInt(cursor.getColumnIndex("msg_sub_id")));
                msg.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
                msg.setMsgSequence(cursor.getString(cursor.getColumnIndex("msg_ctime")));
                msg.setGroupId(cursor.getLong(cursor.getColumnIndex("opposite_owner")));
                msg.setCutCount(cursor.getInt(cursor.getColumnIndex("cut_count")));
                resultList.add(msg);
            }
            cursor.close();
        } else {
            resultList = Collections.emptyList();
        }
        return resultList;
    }

    public MessageChatIds queryMessageIds(long id) {
        // Columns are read by position, so the indexes below follow this projection order; null
        // when the cursor is null or has no row.
        Cursor cursor = queryColumnsLimited(new String[]{
                "msg_key_one",
                "s_msg_id_2",
                "msg_sub_id",
                "cut_count"
        }, "_id=?", new String[]{Long.toString(id)}, null, Integer.toString(1));

        MessageChatIds keys = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                keys = new MessageChatIds();
                // basementId holds msg_key_one, and secondaryMsgId holds s_msg_id_2.
                keys.basementId = cursor.getLong(0);
                keys.secondaryMsgId = cursor.getLong(1);

                keys.subId = cursor.getInt(2);
                keys.cutCount = cursor.getInt(3);
            }
            cursor.close();
        }

        return keys;
    }

    public List<MessageChatIds> queryForwardMessageIds(long groupUid, long msgKeyOne, int msgSubId, int cutCount, int count) {
        // Strictly older than the anchor, newest first.
        return queryMessageKeys(groupUid, true, true, msgKeyOne, msgSubId, cutCount, count);
    }

    public List<MessageChatIds> queryBackwardMessageIds(long groupUid, long msgKeyOne, int msgSubId, int cutCount, int count) {
        // Strictly newer than the anchor.
        return queryMessageKeys(groupUid, false, true, msgKeyOne, msgSubId, cutCount, count);
    }

    public List<MessageChatIds> queryRangeMessageIds(long groupUid, long msgKeyOne, int msgSubId, int cutCount, int count) {
        // Newer with non-strict comparisons, so rows equal to the anchor are included.
        return queryMessageKeys(groupUid, false, false, msgKeyOne, msgSubId, cutCount, count);
    }


    private List<MessageChatIds> queryMessageKeys(
            long groupUid,
            boolean older,
            boolean strict,
            long msgKeyOne,
            int msgSubId,
            int cutCount,
            int count
    ) {
        // Compares (msg_key_one, msg_sub_id, cut_count) with the anchor through three OR branches,
        // for system_msg_type 0, 7 and 8 only; e.g. older and strict from (100, 2, 0) matches keys
        // below 100, key 100 with sub id below 2, or key 100, sub id 2 and cut count below 0.
        String sql = "opposite_owner=? and " +
                "(system_msg_type=0 or system_msg_type=7 or system_msg_type=8) and " +
                "((msg_key_one" + (older ? (strict ? "<?" : "<=?") : (strict ? ">?" : ">=?")) + ") or " +
                "(" + "msg_key_one" + "=? and " + "msg_sub_id" + (older ? (strict ? "<?" : "<=?") : (strict ? ">?" : ">=?")) + ") or " +
                "(" + "msg_key_one" + " =? and " + "msg_sub_id" + "=? and " + "cut_count" + (older ? (strict ? "<?" : "<=?") : (strict ? ">?" : ">=?")) + "))";
        // The seven arguments follow placeholder order: group, key, key and sub id, key, sub id
        // and cut count.
        Cursor cursor = queryColumnsLimited(new String[]{
                        "msg_key_one",
                        "s_msg_id_2"
                }, sql,
                new String[]{
                        Long.toString(groupUid),
                        Long.toString(msgKeyOne),
                        Long.toString(msgKeyOne),
                        Long.toString(msgSubId),
                        Long.toString(msgKeyOne),
                        Long.toString(msgSubId),
                        Long.toString(cutCount)
                },
                "msg_key_one" + (older ? " desc, " : " asc, ") + "msg_sub_id" + (older ? " desc, " : " asc, ")
                        + "cut_count" + (older ? " desc, " : " asc, ") + "_id" + (older ? " desc" : " asc"),
                Integer.toString(count));
        List<MessageChatIds> resultList;
        if (cursor != null) {
            resultList = new ArrayList<>();
            if (older) {
                if (cursor.moveToFirst()) {
                    do {
                        MessageChatIds keys = new MessageChatIds();
                        keys.basementId = cursor.getLong(0);
                        keys.secondaryMsgId = cursor.getLong(1);

                        resultList.add(keys);
                    } while (cursor.moveToNext());
                }
            } else {
                // Newer rows come back ascending, so reading from the last row turns the list
                // newest first, the same order as the older branch.
                if (cursor.moveToLast()) {
                    do {
                        MessageChatIds keys = new MessageChatIds();
                        keys.basementId = cursor.getLong(0);
                        keys.secondaryMsgId = cursor.getLong(1);

                        resultList.add(keys);
                    } while (cursor.moveToPrevious());
                }
            }
            cursor.close();
        } else {
            resultList = Collections.emptyList();
        }
        return resultList;
    }


    // 读取历史消息时
    public List<MessageChat> queryForwardMessages(long groupUid, long msgKey1, long msgKey2,
                                               int msgSubId, int cutCount, int count) {

        // Older mode reads only the key of the start point, so the start sub id and cut count are
        // passed as 0.
        return queryMessages(groupUid, true,
                msgKey1, 0, 0, // start
                msgKey2, msgSubId, cutCount, // end
                count);
    }

    public List<MessageChat> queryBackwardMessages(long groupUid, long msgKey1, int msgSubId,
                                               int cutCount, long msgKey2, int count) {
        return queryMessages(groupUid, false,
                msgKey1, msgSubId, cutCount, // start
                msgKey2, 0, 0, // end
                count);
    }

    private List<MessageChat> queryMessages(
            long groupUid, boolean older, long msgKeyOne, int msgSubId, int cutCount, // start
            long msgKeyTwo, int msgSubIdTwo, int cutCountTwo, // end
            int count) {
        StringBuilder sqlBuilder = new StringBuilder();
        // Older mode keeps keys at or above msgKeyOne and strictly before the end tuple; e.g.
        // start 50 and end (80, 1, 0) take keys 50 to 79 and key 80 with sub id 0.
        sqlBuilder.append("opposite_owner").append("=? and (");
        sqlBuilder.append("msg_key_one").append(older ? ">=?" : ">?");
        // Newer mode instead takes rows strictly after the start tuple with keys up to and
        // including msgKeyTwo.
        if (!older) {
            sqlBuilder.append(" or (").append("msg_key_one").append("=? and ").append("msg_sub_id").append(">?) or (")
                    .append("msg_key_one").append("=? and ").append("msg_sub_id").append("=? and ").append("cut_count").append(">?)");
        }
        sqlBuilder.append(") and (");
        sqlBuilder.append("msg_key_one").append(older ? "<?" : "<=?");
        if (older) {
            sqlBuilder.append(" or (").append("msg_key_one").append("=? and ").append("msg_sub_id").append("<?) or (")
                    .append("msg_key_one").append("=? and ").append("msg_sub_id").append("=? and ").append("cut_count").append("<?)");
        }
        sqlBuilder.append(")");

        // Both modes use eight placeholders: the group, one plain key comparison and six for the
        // three-branch tuple comparison.
        String[] selectionArgs = new String[older ? 8 : 8];
        selectionArgs[0] = Long.toString(groupUid);
        if (older) {
            selectionArgs[1] = Long.toString(msgKeyOne);
            selectionArgs[2] = Long.toString(msgKeyTwo);
            selectionArgs[3] = Long.toString(msgKeyTwo);
            selectionArgs[4] = Long.toString(msgSubIdTwo);
            selectionArgs[5] = Long.toString(msgKeyTwo);
            selectionArgs[6] = Long.toString(msgSubIdTwo);
            selectionArgs[7] = Long.toString(cutCountTwo);
        } else {
            selectionArgs[1] = Long.toString(msgKeyOne);
            selectionArgs[2] = Long.toString(msgKeyOne);
            selectionArgs[3] = Long.toString(msgSubId);
            selectionArgs[4] = Long.toString(msgKeyOne);
            selectionArgs[5] = Long.toString(msgSubId);
            selectionArgs[6] = Long.toString(cutCount);
            selectionArgs[7] = Long.toString(msgKeyTwo);
        }

        // Descending for older and ascending for newer, so the limit keeps the rows nearest the
        // start.
        String order = "msg_key_one" + (older ? " desc, " : " asc, ") + "msg_sub_id" + (older ? " desc, " : " asc, ")
                + "cut_count" + (older ? " desc, " : " asc, ") + "_id" + (older ? " desc" : " asc");
        return this.findListWithOrder(sqlBuilder.toString(), selectionArgs, order, Integer.toString(count));
    }


    public boolean updateField(long msgId, String column, String value) {
        ContentValues cv = new ContentValues();
        // The value is stored as a string in whichever column is named, for the row with this _id.
        cv.put(column, value);

        return updateWhere(cv,
                "_id=? ",
                new String[]{String.valueOf(msgId)});
    }

    public boolean updateById(long msgId, ContentValues cv) {
        return updateWhere(cv,
                "_id=? ",
                new String[]{String.valueOf(msgId)});
    }


    /**
     * 根据task id删除展位
     *
     * @param boothCardMessages 删除的展位消息
     */
    public void removeBoothCardByTaskIds(List<MessageChat> boothCardMessages) {
        // A null list does nothing; each message adds one argument pair, its opposite_uid and a
        // LIKE pattern.
        if (boothCardMessages != null) {
            List<String[]> array = new ArrayList<>();
            for (MessageChat boothCardMessage : boothCardMessages) {
                // The pattern has no leading %, so the body must begin with the booth-card tag;
                // extra "t1" gives the prefix <booth_card_file task_id="t1" followed by a space
                // and anything after it.
                array.add(new String[]{String.valueOf(boothCardMessage.getOppositeUid()), "<booth_card_file task_id=\"" + boothCardMessage.extra + "\" %"});
            }
            deleteWithArgs("opposite_uid=? and display_msg_type=52 and msg_body like ? ", array);
            // The logged size is the number of messages passed in, not the number of rows deleted.
            LogUtil.D("GroupMessageDBUtil", "---removeBoothCardByTaskId---" + array.size());
        }

    }


    /* ---- the queries under the names the message logic calls them ---- */

    public boolean hasMessage(long owner, long msgKeyOne, int systemMsgType) {
        // Delegates with the same arguments; system subtype matching as in existsSystemMessage.
        return existsSystemMessage(owner, msgKeyOne, systemMsgType);
    }

    public List<MessageChat> getLastMessages(long owner, int type) {
        // Same list of at most one newest message as findNewestMessage.
        return findNewestMessage(owner, type);
    }

    public boolean updateColumn(long msgId, String column, String value) {
        // Same _id-keyed string update as updateField.
        return updateField(msgId, column, value);
    }

    public void removeBoothCards(List<MessageChat> boothCardMessages) {
        // Same deletion by opposite_uid and task-id pattern as removeBoothCardByTaskIds.
        removeBoothCardByTaskIds(boothCardMessages);
    }
}
