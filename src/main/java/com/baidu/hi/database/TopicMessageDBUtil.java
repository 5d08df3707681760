/*
 * Stores and reads group topic messages in the topic_message table, with one cached instance per
 * signed-in account id that the base class's helpers run against. messageToValues and
 * cursorToMessage are the two halves of the row mapping: the first flattens a MessageChat into
 * columns, writing the audio object as XML for some content types, and the second rebuilds the
 * object and parses its body into a typed model chosen by display_msg_type. Lookups, counts and
 * paging queries place messages by the ordered key msg_key_one, then msg_sub_id, then cut_count,
 * then _id, and scope them to a group through opposite_owner. A set of one-off passes rewrites or
 * deletes older placeholder rows whose display text or body matches fixed patterns. Batch and
 * status updates change single fields in place.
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
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.presenter.VoiceCallLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * The database work (queryCursor, readList, updateWhere, deleteById, execSql and the rest) comes
 * from MsgDataBaseUtil; this class supplies the table name, the column list, the row mapping and
 * the topic-specific queries.
 */
public class TopicMessageDBUtil extends MsgDataBaseUtil {

    /**
     * Used both as the log tag and as the suffix of the cache key built in getInstance, so
     * renaming it also changes the key that instances are cached under.
     */
    private final static String TAG = "TopicMessageDBUtil";

    /**
     * The projection returned by getColumns. It has no has_pic entry, so the has_pic value that
     * messageToValues writes is only used in SQL filters and is never read back into a
     * MessageChat.
     */
    private final static String[] ALL_COLUMNS = {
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
            "group_at_me_2",
            "follow_users"
    };

    /**
     * These seven columns are exactly the ones batchUpdateMsgKey matches in its WHERE clause, so a
     * brief MessageChat built from them carries enough to find its row again in that update.
     */
    private final static String[] BRIEF_COLUMNS = {
            "base_msg_id",
            "msg_id",
            "msg_sub_id",
            "opposite_uid",
            "msg_ctime",
            "opposite_owner",
            "cut_count"
    };

    /**
     * Every read through this hook goes through cursorToMessage, so a null cursor yields null
     * rather than an empty message.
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
     * Casts without checking, so passing anything other than a MessageChat throws
     * ClassCastException.
     */
    @Override
    public ContentValues toValues(Object object) {
        return messageToValues((MessageChat) object);
    }

    /**
     * Private, so instances come only from getInstance, and each one is bound to the single imId
     * it was built with.
     */
    private TopicMessageDBUtil(final String imId) {
        super(imId);
    }

    /**
     * 获取TopicMessageDBUtil对象
     *
     * @return TopicMessageDBUtil对象
     */
    public static TopicMessageDBUtil getInstance() {
        // Stays null when no account id is available (null or empty), and in that case null is
        // returned to the caller.
        TopicMessageDBUtil topicMessageDBUtil = null;
        String imId = AccountUtil.getInstance().getImidString();
        if (imId != null && !imId.isEmpty()) {
            // The cache key combines the account id with TAG; for an id of 123 it is
            // "123_TopicMessageDBUtil", so each account gets its own instance.
            String key = imId + '_' + TAG;
            // fast branch
            topicMessageDBUtil = (TopicMessageDBUtil) utilsCache.get(key);
            // A first lookup without the lock serves the common case. The second lookup inside the
            // synchronized block stops two threads that both saw null here from each creating and
            // caching their own instance.
            if (topicMessageDBUtil == null) {
                // slow branch
                synchronized (TopicMessageDBUtil.class) {
                    topicMessageDBUtil = (TopicMessageDBUtil) utilsCache.get(key);
                    if (topicMessageDBUtil == null) {
                        topicMessageDBUtil = new TopicMessageDBUtil(imId);
                        utilsCache.put(key, topicMessageDBUtil);
                    }
                }
            }
        }
        // Runs whether or not an instance was found, so a null result is reported as well.
        reportCall(topicMessageDBUtil, imId, TAG);
        return topicMessageDBUtil;
    }

    /**
     * MessageChat转为ContentValues
     *
     * @param messageChat 需要存到数据库的messageChat
     * @return 转换后的ContentValues
     */
    public ContentValues messageToValues(MessageChat messageChat) {
        // Every value is keyed by column name. The only column outside ALL_COLUMNS is has_pic.
        ContentValues values = new ContentValues();
        // 这几类消息的消息体存为AudioObject的XML
        if (messageChat.getContentType() == 8) {
            values.put("msg_body", messageChat.getAudioObject().toXml());
        } else if (messageChat.getContentType() == 7) {
            values.put("msg_body", messageChat.getAudioObject().toXml());
        } else if (messageChat.getContentType() == 9) {
            values.put("msg_body", messageChat.getAudioObject().toXml());
        } else {
            values.put("msg_body", messageChat.getMsgBody());
        }
        // Several columns hold fields that their names do not suggest: head_url holds the
        // send-time text, display_time holds the payload, isgray holds the view state, is_parse
        // holds the upload state, xlarge_url holds the local path, and xlarge_size holds the
        // sequence. cursorToMessage reads each of them back into the same field.
        values.put("base_msg_id", messageChat.getBaseMessageId());
        values.put("msg_id", messageChat.getMessageId());
        values.put("msg_key_one", messageChat.getMsgKeyOne());
        values.put("msg_key_two", messageChat.getMsgKeyTwo());
        values.put("msg_sub_id", messageChat.getSubId());
        values.put("thumbnail_url", messageChat.getDisplayFileName());
        // Booleans are put into ContentValues as Boolean here and read back in cursorToMessage by
        // comparing to 1. The flags further down write 1 or 0 explicitly.
        values.put("in_out", messageChat.isInOut());
        values.put("read_or_not", messageChat.isReadOrNot());
        values.put("sent_status", messageChat.getSentStatus());
        values.put("opposite_uid", messageChat.getOppositeUid());
        // msg_ctime holds the message sequence string, not a time. It is read back with getString
        // and bound as a string in batchUpdateMsgKey and findByFullKey.
        values.put("msg_ctime", messageChat.getMsgSequence());
        values.put("msg_type", messageChat.getMsgType());
        values.put("system_msg_type", messageChat.getMsgSubType());
        values.put("display_name", messageChat.getDisplayName());
        values.put("head_url", messageChat.getSendTimeText());
        // opposite_owner holds the group id, and nearly every query in this class filters on it to
        // keep results within one group.
        values.put("opposite_owner", messageChat.getGroupId());
        values.put("display_msg", messageChat.getDisplayMsg());
        values.put("display_msg_type", messageChat.getContentType());
        values.put("display_time", messageChat.getPayload());
        values.put("agree", messageChat.getAgree());
        values.put("isgray", messageChat.getViewState());
        values.put("account", messageChat.getAccount());
        values.put("display_img_type", messageChat.getExtraFlag());
        values.put("is_parse", messageChat.getUploadState());
        values.put("s_msg_id_2", messageChat.getsMsgId2());
        values.put("cut_count", messageChat.getCutCount());
        values.put("raw_msg", messageChat.getExtraData());
        // Derived from the message rather than copied from a field. It is the flag
        // findPendingPicMessages filters on.
        values.put("has_pic", messageChat.isImageMessage() ? 1 : 0);
        values.put("xlarge_url", messageChat.getLocalPath());
        values.put("xlarge_size", messageChat.getSequence());
        values.put("cfn_string", messageChat.getRemark());
        values.put("group_at_me", messageChat.isGroupAt() ? 1 : 0);
        values.put("group_at_me_2", messageChat.isGroupAt2() ? 1 : 0);
        // The receipt fields are public fields rather than getters: receiptMode goes to flag and
        // receiptType goes to receipt_unread_count.
        values.put("flag", messageChat.receiptMode);
        values.put("receipt_unread_count", messageChat.receiptType);
        values.put("follow_users", messageChat.getFollowUid());
        return values;
    }

    /**
     * cursor转为MessageChat
     *
     * @param cursor 从数据库找到的Cursor
     * @return 转换后的MessageChat
     */
    public MessageChat cursorToMessage(Cursor cursor) {
        // A null cursor gives null. Otherwise the cursor must already sit on a row and carry every
        // column read below: getColumnIndex returns -1 for an absent column, and reading at -1
        // fails.
        MessageChat messageChat = null;
        if (null != cursor) {
            messageChat = new MessageChat();
            // The row id _id becomes msgId. The separate msg_id column becomes messageId, and
            // deleteById and the _id-based updates use the former.
            messageChat.setMsgId(cursor.getLong(cursor.getColumnIndex("_id")));
            messageChat.setBaseMessageId(cursor.getLong(cursor.getColumnIndex("base_msg_id")));
            messageChat.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
            messageChat.setMsgKeyOne(cursor.getLong(cursor.getColumnIndex("msg_key_one")));
            messageChat.setMsgKeyTwo(cursor.getString(cursor.getColumnIndex("msg_key_two")));
            messageChat.setSubId(cursor.getInt(cursor.getColumnIndex("msg_sub_id")));
            messageChat.setMsgBody(cursor.getString(cursor.getColumnIndex("msg_body")));
            messageChat.setMediaPath(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
            // Only the stored value 1 counts as true. Any other number, including NULL read as 0,
            // gives false.
            messageChat.setInOut(cursor.getInt(cursor.getColumnIndex("in_out")) == 1);
            messageChat.setReadOrNot(cursor.getInt(cursor.getColumnIndex("read_or_not")) == 1);
            messageChat.setSentStatus(cursor.getInt(cursor.getColumnIndex("sent_status")));
            messageChat.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
            messageChat.setMsgSequence(cursor.getString(cursor.getColumnIndex("msg_ctime")));
            messageChat.setMsgType(cursor.getInt(cursor.getColumnIndex("msg_type")));
            messageChat.setMsgSubType(cursor.getInt(cursor.getColumnIndex("system_msg_type")));
            messageChat.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
            messageChat.setSendTimeText(cursor.getString(cursor.getColumnIndex("head_url")));
            messageChat.setGroupId(cursor.getLong(cursor.getColumnIndex("opposite_owner")));
            messageChat.setDisplayMsg(cursor.getString(cursor.getColumnIndex("display_msg")));
            messageChat.setContentType(cursor.getInt(cursor.getColumnIndex("display_msg_type")));
            messageChat.setPayload(cursor.getString(cursor.getColumnIndex("display_time")));
            messageChat.setAgree(cursor.getInt(cursor.getColumnIndex("agree")));
            messageChat.setViewState(cursor.getInt(cursor.getColumnIndex("isgray")));
            messageChat.setAccount(cursor.getString(cursor.getColumnIndex("account")));
            messageChat.setExtraFlag(cursor.getInt(cursor.getColumnIndex("display_img_type")));
            messageChat.setUploadState(cursor.getInt(cursor.getColumnIndex("is_parse")));
            messageChat.setSecondaryMsgId(cursor.getLong(cursor.getColumnIndex("s_msg_id_2")));
            messageChat.setCutCount(cursor.getInt(cursor.getColumnIndex("cut_count")));
            messageChat.setExtraData(cursor.getString(cursor.getColumnIndex("raw_msg")));
            messageChat.setLocalPath(cursor.getString(cursor.getColumnIndex("xlarge_url")));
            messageChat.setSequence(cursor.getLong(cursor.getColumnIndex("xlarge_size")));
            messageChat.setRemark(cursor.getString(cursor.getColumnIndex("cfn_string")));
            messageChat.setIsGroupAt(cursor.getInt(cursor.getColumnIndex("group_at_me")) == 1);
            messageChat.setIsGroupAt2(cursor.getInt(cursor.getColumnIndex("group_at_me_2")) == 1);
            messageChat.receiptMode = cursor.getLong(cursor.getColumnIndex("flag"));
            messageChat.receiptType = cursor.getInt(cursor.getColumnIndex("receipt_unread_count"));

            // 按消息类型把消息体解析为对应的模型
            if (messageChat.getContentType() == 8) {
                AudioObject audioObject = AudioObject.fromXml(messageChat.getMsgBody());
                messageChat.setAudioObject(audioObject);
            } else if (messageChat.getContentType() == 7) {
                AudioObject audioObject = AudioObject.fromXml(messageChat.getMsgBody());
                messageChat.setAudioObject(audioObject);
            } else if (messageChat.getContentType() == 9) {
                AudioObject audioObject = AudioObject.fromXml(messageChat.getMsgBody());
                messageChat.setAudioObject(audioObject);
            } else if (messageChat.getContentType() == 15 || messageChat.getContentType() == 13
                    || messageChat.getContentType() == 14) {
                // Types 13, 14 and 15 are parsed into a ShareMessage.
                messageChat.setShareMessage(ShareMessage.parseShareMsg(messageChat.getMsgBody()));
            } else {
                if (messageChat.getContentType() == 29
                        || messageChat.getContentType() == 27
                        || messageChat.getContentType() == 28) {
                    // Types 27, 28 and 29 are parsed into a ShareInfo.
                    messageChat.setShareInfo(ShareInfo.parseShareInfo(messageChat.getMsgBody()));
                } else if (messageChat.getContentType() == 34 || messageChat.getContentType() == 33) {
                    // Types 33 and 34 are parsed as an OATask. updateTodoMessages writes exactly
                    // these two types.
                    messageChat.setTask(OATask.fromXml(messageChat.getMsgBody()));
                } else if (messageChat.getContentType() == 38 || messageChat.getContentType() == 37) {
                    // Types 37 and 38 are parsed as a shared file. updateFileShareMessages writes
                    // these two types.
                    messageChat.setShareFile(FShareFile.parseFromXml(messageChat.getMsgBody()));// parseFromXml 返回 可能为 null
                } else if (messageChat.getContentType() == 52) {
                    // Type 52 is parsed as a BoothCard and kept as the attachment.
                    messageChat.setAttachment(BoothCard.fromXml(messageChat.getMsgBody()));
                }
            }
            // Copies the attachment's task id into extra. removeBoothCards later builds its
            // msg_body pattern from this value.
            if (messageChat.getAttachment() != null) {
                messageChat.extra = messageChat.getAttachment().getTaskId();
            }
            // Read after the body is parsed. Its position has no effect on the parsing above.
            messageChat.setFollowUid(cursor.getString(cursor.getColumnIndex("follow_users")));
        }

        return messageChat;
    }

    /**
     * The projection the base class's generic queries use, as opposed to the narrower column lists
     * passed to queryColumns in this class.
     */
    @Override
    protected String[] getColumns() {
        return ALL_COLUMNS;
    }

    @Override
    protected String getTable() {
        // Several raw SQL strings in this class spell the table name out directly, so renaming the
        // table means changing those strings as well as this value.
        return "topic_message";
    }

    /**
     * 更新指定_id消息的二级id
     * @param id 消息的_id
     * @param sMsgId2 二级消息id
     */
    public void updateSMsgId2(final long id, final long sMsgId2) {
        // Only s_msg_id_2 changes, on the row whose _id matches. The update's success flag is
        // logged and not returned to the caller.
        ContentValues values = new ContentValues();
        values.put("s_msg_id_2", sMsgId2);
        boolean result = updateFieldWithValue(values, "_id", String.valueOf(id));
        LogUtil.d(TAG, "DEBUGRECALLMSG::updateSMsgId2 " + result);
    }

    /**
     * 对于来自某个gid的群消息，获取最新的一条指定system_msg_type的消息
     *
     * @param gid 查找指定gid群中的消息
     * @return 返回去的消息为一个队列，最多只有一条数据，可能为空
     */
    public List<MessageChat> findSystemMessages(long gid) {

        // The inner parentheses group only ORs, so the filter is simply: the given group and
        // system_msg_type equal to 0, 9, 17, 8, 2 or 23.
        String selection = "opposite_owner" +
                "= ? and (" + "system_msg_type" +
                "= ? or " + "system_msg_type" +
                "= ? or (" + "system_msg_type" +
                "= ? or " + "system_msg_type" +
                "= ? or " + "system_msg_type" +
                "= ? or " + "system_msg_type" +
                "= ? ))";
        // The order of the arguments follows the placeholders: the group id first, then the six
        // type values.
        String[] selectionArgs = new String[]{Long.toString(gid),
                Integer.toString(0),
                Integer.toString(9),
                Integer.toString(17),
                Integer.toString(8),
                Integer.toString(2),
                Integer.toString(23)};

        // 按key倒序，只取一条
        return findListWithOrder(selection, selectionArgs, "msg_key_one desc,msg_sub_id desc, cut_count desc, _id desc "
                , Integer.toString(1));
    }

    /**
     * 根据ID，获取对应的消息
     * @param ids 需要获取消息的ID字符串，将用于in操作
     */
    public List<MessageChat> findMessagesByIds(String ids) {
        // ids is spliced directly into the IN list, so it must be a comma-separated list of
        // numbers such as "3,7,9". If rawQuery throws, the exception is logged and a null cursor
        // is passed to readList.
        Cursor cursor = null;
        String sql = "select * from topic_message where _id in (" + ids + ") order by msg_key_one,msg_sub_id,cut_count ";
        try {
            cursor = getDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            LogUtil.e(TAG, "findMessageByIds-rawQuery");
        }

        return readList(cursor);
    }

    /**
     * 重置发出消息的发送状态
     * 这里只修改了群topic消息
     */
    public void resetSendingStatus() {
        // Sets every outgoing row with a status other than 6, 5, 1 or 7 back to 0. Rows with those
        // four statuses keep their value.
        String sql1 = "update topic_message set sent_status=0 where sent_status<>6 and sent_status<> 5"
                + " and sent_status<>1 and sent_status<> 7 and in_out=1";
        execSql(sql1);
        // Moves outgoing rows from status 5 to 6. The first statement skipped these rows, so the
        // two statements never change the same row twice.
        String sql2 = "update topic_message set sent_status=6 where sent_status=5 and in_out=1";
        execSql(sql2);
    }

    /**
     * 寻找最新的一条system_msg_type为0的消息
     *
     * @param gid 查找指定gid群中的消息
     */
    public MessageChat findLatestTextMessage(long gid) {
        // The group id is written into the SQL as a quoted literal and no arguments are bound.
        // Only system_msg_type 0 rows are considered.
        String selection = "opposite_owner='" + gid + "' and system_msg_type ='0'";

        // With this descending order the first row is the newest one, so that is the row returned.
        return (MessageChat) findOneOrdered(
                selection, null, "msg_key_one desc,msg_sub_id desc, _id desc, cut_count desc ");
    }

    /**
     * 返回当前用户在这个群中最新的一条发出消息的msg_key_one
     *
     * @param gid 查找指定gid群中的消息
     * @return 最新的msg_key_one
     */
    public long getLatestOutgoingKey(long gid) {
        // Keeps only outgoing rows (in_out=1) from the current user in the given group.
        String selection = "opposite_owner=? and opposite_uid=? and in_out=1 ";

        String keyOne = "msg_key_one";

        // The second argument is the imid of the current user, read from AccountUtil at call time.
        String[] selectionArgs = new String[]{
                String.valueOf(gid),
                String.valueOf(AccountUtil.getInstance().getNowUser().imid)
        };

        // 按key倒序，只取一条
        Cursor cursor = queryColumnsLimited(new String[]{keyOne}, selection, selectionArgs,
                "msg_key_one desc,msg_sub_id desc,cut_count desc,_id desc ", Integer.toString(1));
        // Stays 0 when the group has no outgoing message from this user or when the query gives no
        // cursor.
        long result = 0; // 若没有为0
        if (null != cursor && cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }
        closeCursor(cursor);
        return result;
    }

    /**
     * 根据key查询有多少比传来的key要大的消息
     * @param gid 消息对应的GID
     * @param key 当前消息的key, 查询比这个key更大的消息
     * @return 查询到的结果数量
     */
    public int countNewerMessages(long gid, long key) {
        // Counts system_msg_type 0 messages in the group whose msg_key_one is greater than key.
        // Both values are written into the SQL as quoted literals.
        String selection = "opposite_owner='" + gid + "' "
                + "and msg_key_one>'" + key + "' and "
                + "system_msg_type='0'";

        Cursor cursor = queryCursor(selection, null, "msg_key_one desc,msg_sub_id desc, cut_count desc, _id desc ");
        // The count comes from the size of the full cursor, so the ORDER BY does not change the
        // result. A null cursor counts as 0.
        int count = (cursor != null) ? cursor.getCount() : 0;
        closeCursor(cursor);
        return count;
    }

    /**
     * 检查数据库中是否存在key,且是gid中的
     *
     * @return 都没有返回0；
     */
    public int getMessageState(long key, long gid) {
        // Returns the number of rows with this key in this group, so it can be above 1 when
        // several rows share the key, and it is 0 when there are none.
        Cursor cursor = queryColumns(new String[]{"_id"},
                "opposite_owner=? and msg_key_one=?",
                new String[]{String.valueOf(gid), String.valueOf(key)});
        int count = (cursor != null) ? cursor.getCount() : 0;
        closeCursor(cursor);
        return count;
    }

    /**
     * 检查gid群中是否存在指定key和system_msg_type的消息
     */
    public boolean existsSystemMessage(long gid, long key, int msgSubType) {
        String selection = "opposite_owner=? and msg_key_one=? and system_msg_type=? ";
        String[] selectArgs = new String[]{
                String.valueOf(gid), String.valueOf(key), String.valueOf(msgSubType)
        };
        // LIMIT 1 is enough here, because the method only needs to know whether at least one row
        // exists.
        Cursor cursor = queryColumnsLimited(new String[]{"_id"}, selection, selectArgs, null, Integer.toString(1));
        if (null != cursor && cursor.getCount() > 0) {
            closeCursor(cursor);
            return true;
        }
        closeCursor(cursor);
        return false;
    }

    /**
     * 获取gid群中sent_status不为7、msg_type为6且带图片的消息
     *
     * @return 返回去的消息为一个队列，可能为空
     */
    public List<MessageChat> findPendingPicMessages(long gid) {
        // Selects messages in the group with msg_type 6 and has_pic set to 1, excluding
        // sent_status 7, oldest key first.
        String selection = "select * from topic_message where opposite_owner= ? and sent_status<> 7"
                + " and msg_type = 6 and has_pic=1 order by msg_key_one,msg_sub_id,cut_count";

        Cursor cursor = rawQuery(selection, new String[]{String.valueOf(gid)});
        try {
            return readList(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        // When readList throws, the result is null rather than an empty list, so callers must
        // handle both.
        return null;
    }

    /**
     * Loading the messages should be sent when initing.
     *
     * @return Messages should be sent.
     */
    public List<MessageChat> loadSendingMessages() {
        // Before the select, every outgoing row whose status is not 6, 5, 4, 1 or 7 is reset to 0.
        // Unlike resetSendingStatus, rows with status 4 are kept here.
        String sql = "update topic_message set sent_status=0 where sent_status<>6 and sent_status<> 5"
                + " and sent_status<>4 and sent_status<>1 and sent_status<> 7 and in_out=1";
        execSql(sql);

        // The rows returned are outgoing rows with status 4 or 5, the ones the reset above left
        // untouched.
        sql = "select * from topic_message where (sent_status=4 or sent_status=5) and in_out=1";
        Cursor cursor = rawQuery(sql, (String[]) null);
        return readList(cursor);
    }

    /**
     * Update status with messageId.
     *
     * @param messageId Message id.
     * @param status    Status should be set.
     */
    public boolean updateSentStatus(long messageId, int status) {
        ContentValues values = new ContentValues();
        // The status passed in is not stored as given: 5 becomes 6, and any other value becomes 0.
        // For example, updateSentStatus(id, 5) writes 6.
        if (status == 5) {
            values.put("sent_status", 6);
        } else {
            values.put("sent_status", 0);
        }
        return updateFieldWithValue(values, "_id", String.valueOf(messageId));
    }

    /**
     * 将原来库中出现的“你有一条新待办......”以及此类信息改成正常类型信息
     */
    public void updateTodoMessages() {
        //查找被代替的msg
        String[] selectionArgs = new String[]{
                "\u4f60\u6709\u4e00\u6761\u65b0\u5f85\u529e\uff0c\u8bf7\u4e0b\u8f7d\u5b89\u88c5\u65b0\u7248\u672c\u3002http://messenger.example/upgrade/",
                "\u4f60\u6709\u4e00\u4e2a\u73ed\u8f66\u63d0\u9192\uff0c\u8bf7\u4e0b\u8f7d\u5b89\u88c5\u65b0\u7248\u672c\u3002http://messenger.example/upgrade/",
                "\u4f60\u6709\u4e00\u4e2a\u5f85\u529e\u63d0\u9192\uff0c\u8bf7\u4e0b\u8f7d\u5b89\u88c5\u65b0\u7248\u672c\u3002http://messenger.example/upgrade/",
                "\u4f60\u6709\u4e00\u6761\u65b0\u5f85\u529e\uff0c\u8bf7\u4e0b\u8f7d\u5b89\u88c5\u65b0\u7248\u672c\u3002http://messenger.example/upgrade/\n",
                "\u4f60\u6709\u4e00\u4e2a\u73ed\u8f66\u63d0\u9192\uff0c\u8bf7\u4e0b\u8f7d\u5b89\u88c5\u65b0\u7248\u672c\u3002http://messenger.example/upgrade/\n",
                "\u4f60\u6709\u4e00\u4e2a\u5f85\u529e\u63d0\u9192\uff0c\u8bf7\u4e0b\u8f7d\u5b89\u88c5\u65b0\u7248\u672c\u3002http://messenger.example/upgrade/\n"};
        // Matches rows whose display_msg contains one fixed fragment or equals one of six fixed
        // texts. The last three texts are the first three with a trailing newline, so both forms
        // are caught.
        String selection = "display_msg like '%\u521b\u5efa\u4e86\u4e00\u6761\u65b0\u5f85\u529e\uff0c\u8bf7\u5b89\u88c5\u65b0\u7248\u672c\u67e5\u770b\u3002%' or "
                + "display_msg=? or "
                + "display_msg=? or "
                + "display_msg=? or "
                + "display_msg=? or "
                + "display_msg=? or "
                + "display_msg=? ";
        // The matches are read into a list and the cursor is closed before any row is updated or
        // deleted.
        Cursor cursor = queryCursor(selection, selectionArgs, null);
        List<MessageChat> oldMessages = readList(cursor);
        closeCursor(cursor);
        if (oldMessages != null) {
            for (MessageChat oldMessageChat : oldMessages) {
                // Only msg_type 6 rows are touched. Matched rows of any other msg_type stay as
                // they are.
                if (oldMessageChat.getMsgType() == 6) {
                    if (!TextUtils.isEmpty(oldMessageChat.getMsgBody())) {
                        String bodyMsg = oldMessageChat.getMsgBody();
                        OATask oaTask = OATask.fromXml(bodyMsg);
                        // A parsed task with a title is rewritten into a task message. A body that
                        // is empty, or whose task has no title, causes the row to be deleted.
                        if (!TextUtils.isEmpty(oaTask.title)) {
                            if (oldMessageChat.isInOut()) {
                                oldMessageChat.setDisplayMsg("["
                                        + HiApplication.context.getResources().getString(R.string.conv_todo) + "]:" + oaTask.title);
                                oldMessageChat.setContentType(34);
                            } else {
                                oldMessageChat.setDisplayMsg("["
                                        + HiApplication.context.getResources().getString(R.string.conv_todo) + "]:" + oaTask.title);
                                oldMessageChat.setContentType(33);
                            }
                        } else {
                            // continue skips the update step, so a deleted row is never written
                            // again.
                            deleteById(oldMessageChat.getMsgId());
                            continue;
                        }

                        // The row is updated by _id with the new display text and type. msg_body
                        // is written back unchanged.
                        ContentValues values = new ContentValues();
                        values.put("display_msg", oldMessageChat.getDisplayMsg());
                        values.put("msg_body", bodyMsg);
                        values.put("display_msg_type", oldMessageChat.getContentType());
                        updateWhere(values, " _id=? ", new String[]{String.valueOf(oldMessageChat.getMsgId())});
                    } else {
                        deleteById(oldMessageChat.getMsgId());
                    }
                }
            }
        }
    }

    /**
     * 将原来库中出现的“你有一条新文件消息，请下载新版桌面端查看...”类似信息改成文件分享类消息
     */
    public void updateFileShareMessages() {
        //查找被代替的msg
        String[] selectionArgs = new String[]{};
        // The four patterns differ in http versus https and in whether the quotes of the href are
        // backslash-escaped. All four end in %, so any text may follow.
        String exit1 = "\uff0c\u8bf7\u4e0b\u8f7d\u65b0\u7248\u684c\u9762\u7aef\u67e5\u770b\u3002\u70b9\u51fb"
                + "<a href=\"http://messenger.example/upgrade?t=groupfile\">http://messenger.example/upgrade?t=groupfile"
                + "</a>%";
        String exit2 = "\uff0c\u8bf7\u4e0b\u8f7d\u65b0\u7248\u684c\u9762\u7aef\u67e5\u770b\u3002\u70b9\u51fb"
                + "<a href=\\\"http://messenger.example/upgrade?t=groupfile\\\">http://messenger.example/upgrade?t=groupfile"
                + "</a>%";
        String exit3 = "\uff0c\u8bf7\u4e0b\u8f7d\u65b0\u7248\u684c\u9762\u7aef\u67e5\u770b\u3002\u70b9\u51fb"
                + "<a href=\"https://messenger.example/upgrade?t=groupfile\">https://messenger.example/upgrade?t=groupfile"
                + "</a>%";
        String exit4 = "\uff0c\u8bf7\u4e0b\u8f7d\u65b0\u7248\u684c\u9762\u7aef\u67e5\u770b\u3002\u70b9\u51fb"
                + "<a href=\\\"https://messenger.example/upgrade?t=groupfile\\\">https://messenger.example/upgrade?t=groupfile"
                + "</a>%";
        // Each pattern is wrapped in LIKE '%...', so it matches the fragment anywhere in
        // display_msg as long as the rest of the pattern follows.
        String selection = "display_msg like '%" + exit1 + "' or "
                + "display_msg like '%" + exit2 + "' "
                + " or display_msg like '%" + exit3 + "'"
                + " or display_msg like '%" + exit4 + "' ";
        Cursor cursor = queryCursor(selection, selectionArgs, null);
        List<MessageChat> oldMessages = readList(cursor);
        closeCursor(cursor);
        if (oldMessages != null) {
            for (MessageChat oldMessageChat : oldMessages) {
                if (oldMessageChat.getMsgType() == 6) {
                    if (!TextUtils.isEmpty(oldMessageChat.getMsgBody())) {
                        String bodyMsg = oldMessageChat.getMsgBody();
                        FShareFile oaTask = FShareFile.parseFromXml(bodyMsg);
                        // A null parse result or an empty file name leads to deletion. This is the
                        // same null case the comment in cursorToMessage points out.
                        if (oaTask != null && !TextUtils.isEmpty(oaTask.fileName)) {
                            if (oldMessageChat.isInOut()) {
                                oldMessageChat.setDisplayMsg(HiApplication.context.getResources().getString(R.string.conv_fshare) + oaTask.fileName);
                                // Outgoing rows get type 38 and incoming rows get type 37, the
                                // pair cursorToMessage parses as a shared file. The display text
                                // is the file-share label followed by the file name.
                                oldMessageChat.setContentType(38);
                            } else {
                                oldMessageChat.setDisplayMsg(HiApplication.context.getResources().getString(R.string.conv_fshare) + oaTask.fileName);
                                oldMessageChat.setContentType(37);
                            }
                        } else {
                            deleteById(oldMessageChat.getMsgId());
                            continue;
                        }

                        ContentValues values = new ContentValues();
                        values.put("display_msg", oldMessageChat.getDisplayMsg());
                        values.put("msg_body", bodyMsg);
                        values.put("display_msg_type", oldMessageChat.getContentType());
                        updateWhere(values, " _id=? ", new String[]{String.valueOf(oldMessageChat.getMsgId())});
                    } else {
                        deleteById(oldMessageChat.getMsgId());
                    }
                }
            }
        }
    }

    /**
     * 将原来库中出现的“我发起了网络电话，暂时仅支持手机端，请在手机端升级最新版本”类似信息改成音视频的VoIP消息条
     */
    public void updateInternetCallMessages() {
        //查找被代替的msg
        String[] selectionArgs = new String[]{};
        // Two LIKE patterns, each wrapped in %, so a match can sit anywhere in display_msg.
        String exit1 = "%\u6211\u53d1\u8d77\u4e86\u7f51\u7edc\u7535\u8bdd\uff0c\u6682\u65f6\u4ec5\u652f\u6301\u624b\u673a\u7aef\uff0c\u8bf7\u5728\u624b\u673a\u7aef\u5347\u7ea7\u6700\u65b0\u7248\u672c%";
        String exit2 = "%Internet calling is availavble for mobile devices only, please upgrade the version%";
        String selection = "display_msg like '" + exit1 + "' or "
                + "display_msg like '" + exit2 + "' ";
        Cursor cursor = queryCursor(selection, selectionArgs, null);
        List<MessageChat> oldMessages = readList(cursor);
        closeCursor(cursor);
        if (oldMessages != null) {
            for (MessageChat oldMessageChat : oldMessages) {
                if (oldMessageChat.getMsgType() == 6) {
                    if (!TextUtils.isEmpty(oldMessageChat.getMsgBody())) {
                        String bodyMsg = oldMessageChat.getMsgBody();
                        // An empty result from parseVoipLog deletes the row. Any other result is
                        // split on "-" into parts.
                        String retMsg = VoiceCallLogger.parseVoipLog(bodyMsg);
                        if (!TextUtils.isEmpty(retMsg)) {
                            String[] msgArray = retMsg.split("-");
                            // The kind of call is taken from the first character of the parsed
                            // text: '3' or '5' keep only one part as the body, and '4' also
                            // appends the third part.
                            boolean isAudio1 = retMsg.startsWith(String.valueOf(3));
                            boolean isVideo = retMsg.startsWith(String.valueOf(5));
                            boolean isAudio2 = retMsg.startsWith(String.valueOf(4));
                            // Set for every row whose log parses, even when fewer than three parts
                            // come out. In that case only system_msg_type changes, and the other
                            // three columns are written back with their old values.
                            oldMessageChat.setMsgSubType(8);
                            if (msgArray.length >= 3) {
                                if (oldMessageChat.isInOut()) {
                                    // Outgoing rows use part 0 and get sent status 1 and type 39.
                                    // For parts ["4a", "b", "c"] the display text is "4a" and the
                                    // body is "4a-c".
                                    oldMessageChat.setSentStatus(1);
                                    oldMessageChat.setContentType(39);
                                    oldMessageChat.setDisplayMsg(msgArray[0]);
                                    if (isAudio1 || isVideo) {
                                        oldMessageChat.setMsgBody(msgArray[0]);
                                    } else if (isAudio2) {
                                        oldMessageChat.setMsgBody(msgArray[0] + "-" + msgArray[2]);
                                    }
                                } else {
                                    // Incoming rows use part 1 and get sent status -1 and type 40.
                                    // For the same parts the display text is "b", and with the
                                    // leading '4' the body becomes "b-c".
                                    oldMessageChat.setSentStatus(-1);
                                    oldMessageChat.setContentType(40);
                                    oldMessageChat.setDisplayMsg(msgArray[1]);
                                    if (isAudio1 || isVideo) {
                                        oldMessageChat.setMsgBody(msgArray[1]);
                                    } else if (isAudio2) {
                                        oldMessageChat.setMsgBody(msgArray[1] + "-" + msgArray[2]);
                                    }
                                }
                            }
                        } else {
                            deleteById(oldMessageChat.getMsgId());
                            continue;
                        }
                        // Four columns are written, including system_msg_type. The sent status set
                        // above is not among them.
                        ContentValues values = new ContentValues();
                        values.put("display_msg", oldMessageChat.getDisplayMsg());
                        values.put("msg_body", oldMessageChat.getMsgBody());
                        values.put("display_msg_type", oldMessageChat.getContentType());
                        values.put("system_msg_type", oldMessageChat.getMsgSubType());
                        updateWhere(values, " _id=? ", new String[]{String.valueOf(oldMessageChat.getMsgId())});
                    } else {
                        deleteById(oldMessageChat.getMsgId());
                    }
                }
            }
        }
    }

    //直接删除一些留言
    public void removeVideoUpgradePrompts() {
        //查找被代替的msg
        String[] selectionArgs = new String[]{};
        // Unlike the rewrite passes above, this one deletes every matching row whatever its
        // msg_type.
        String VIDEO_UPDATE_URL = "%http://messenger.example/upgrade?t=video%";
        String VIDEO_UPDATE_URL2 = "%https://messenger.example/upgrade?t=video%";
        String selection = "display_msg like '" + VIDEO_UPDATE_URL + "' "
                + " OR display_msg like '" + VIDEO_UPDATE_URL2 + "' ";
        Cursor cursor = queryCursor(selection, selectionArgs, null);
        List<MessageChat> oldMessages = readList(cursor);
        closeCursor(cursor);
        if (oldMessages != null) {
            for (MessageChat oldMessageChat : oldMessages) {
                deleteById(oldMessageChat.getMsgId());
            }
        }
    }

    /**
     * Deletes every row whose display_msg contains this fragment, whatever its msg_type.
     */
    public void removeLuckyMoneyPrompts() {
        //查找被代替的msg
        String[] selectionArgs = new String[]{};
        String selection = "display_msg like '%messenger.example/upgrade?t=luckymoney%' ";
        Cursor cursor = queryCursor(selection, selectionArgs, null);
        List<MessageChat> oldMessages = readList(cursor);
        closeCursor(cursor);
        if (oldMessages != null) {
            for (MessageChat oldMessageChat : oldMessages) {
                deleteById(oldMessageChat.getMsgId());
            }
        }
    }

    /**
     * Deletes every row whose display_msg contains this fragment, whatever its msg_type.
     */
    public void removeNameCardPrompts() {
        //查找被代替的msg
        String[] selectionArgs = new String[]{};
        String selection = "display_msg like '%messenger.example/upgrade?t=namecard%' ";
        Cursor cursor = queryCursor(selection, selectionArgs, null);
        List<MessageChat> oldMessages = readList(cursor);
        closeCursor(cursor);
        if (oldMessages != null) {
            for (MessageChat oldMessageChat : oldMessages) {
                deleteById(oldMessageChat.getMsgId());
            }
        }
    }

    /**
     * Matches on msg_body rather than display_msg, unlike the neighbouring removal passes.
     */
    public void removeGroupMsgPrompts() {
        //查找被代替的msg
        String[] selectionArgs = new String[]{};
        String selection = "msg_body like '%messenger.example/upgrade?t=groupmsg%' ";
        Cursor cursor = queryCursor(selection, selectionArgs, null);
        List<MessageChat> oldMessages = readList(cursor);
        closeCursor(cursor);
        if (oldMessages != null) {
            for (MessageChat oldMessageChat : oldMessages) {
                deleteById(oldMessageChat.getMsgId());
            }
        }
    }

    public void removeFaceEmojiMessages() {
        //查找被代替的msg
        String[] selectionArgs = new String[]{};
        // Inside LIKE, the % after "<face " lets any text stand between it and the id attribute,
        // so tags that carry other attributes first still match.
        String faceManStr = "<face %id=\"o2_\"";
        String httpManStr = "<face %id=\"o3_\"";
        String selection = "msg_body LIKE '%" + faceManStr + "%' OR " +
                "msg_body LIKE '%" + httpManStr + "%'";
        Cursor cursor = queryCursor(selection, selectionArgs, null);
        List<MessageChat> oldMessages = readList(cursor);
        closeCursor(cursor);
        if (oldMessages != null) {
            for (MessageChat oldMessageChat : oldMessages) {
                deleteById(oldMessageChat.getMsgId());
            }
        }
    }

    /**
     * Deletes every row whose display_msg contains this fragment, whatever its msg_type.
     */
    public void removeFwVoicePrompts() {
        //查找被代替的msg
        String[] selectionArgs = new String[]{};
        String selection = "display_msg like '%messenger.example/upgrade?t=fwvoice%' ";
        Cursor cursor = queryCursor(selection, selectionArgs, null);
        List<MessageChat> oldMessages = readList(cursor);
        closeCursor(cursor);
        if (oldMessages != null) {
            for (MessageChat oldMessageChat : oldMessages) {
                deleteById(oldMessageChat.getMsgId());
            }
        }
    }

    /**
     * 批量更新消息的msg_key_one、二级id和display_msg_type
     */
    public boolean batchUpdateMsgKey(List<MessageChat> messageChats) {
        // Returns true for a null or empty list without touching the database. It becomes false
        // only if something throws inside the transaction.
        boolean ret = true;
        if (messageChats != null && !messageChats.isEmpty()) {
            SQLiteDatabase database = null;
            try {
                database = getDatabase();
                // Every update runs in one transaction, so either all rows in the list change or
                // none do.
                database.beginTransaction();
                for (MessageChat mc : messageChats) {
                    if (mc != null) {
                        // The SQL text is the same on every pass, so it also serves as the key for
                        // the cached compiled statement.
                        String sql = "UPDATE topic_message SET msg_key_one=?, s_msg_id_2=?, display_msg_type=?"
                                + " WHERE base_msg_id=? and msg_id=? and opposite_uid=? and msg_ctime=?"
                                + " and opposite_owner=? and msg_sub_id=? and cut_count=?";

                        // statementCache keeps the compiled statement under its SQL text, so it is
                        // compiled at most once and reused on later calls.
                        SQLiteStatement stat = statementCache.get(sql);
                        if (stat == null) {
                            stat = database.compileStatement(sql);
                            statementCache.put(sql, stat);
                        }
                        // Clears the previous row's values before binding the new ones.
                        stat.clearBindings();

                        // Placeholders 1 to 3 are the new values for the SET clause.
                        stat.bindLong(1, mc.getMsgKeyOne());
                        stat.bindLong(2, mc.getsMsgId2());
                        stat.bindLong(3, mc.getContentType());

                        // Placeholders 4 to 10 identify the row through the same seven columns as
                        // BRIEF_COLUMNS. A message that matches no row updates nothing and raises
                        // no error.
                        stat.bindLong(4, mc.getBaseMessageId());
                        stat.bindLong(5, mc.getMessageId());
                        stat.bindLong(6, mc.getOppositeUid());
                        // msg_ctime is bound as a string, matching how messageToValues stores the
                        // sequence.
                        stat.bindString(7, mc.getMsgSequence());
                        stat.bindLong(8, mc.getGroupId());
                        stat.bindLong(9, mc.getSubId());
                        stat.bindLong(10, mc.getCutCount());

                        stat.executeUpdateDelete();
                    }
                }
                // Reached only after every row has been updated. If any step throws first, the
                // transaction is ended without being marked successful, so SQLite rolls back every
                // update in it.
                database.setTransactionSuccessful();
            } catch (Throwable t) {
                ret = false;
                LogUtil.e(TAG, t.getMessage());
            } finally {
                // Ends the transaction only when one is open, so a failure in getDatabase or
                // beginTransaction does not call endTransaction.
                if (database != null && database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }
        return ret;
    }

    // 只保留msg_key_one最大的keepCount条消息
    public void trimToCount(final int keepCount) {
        // Keeps the keepCount rows with the highest msg_key_one. With 5 rows and keepCount 3, the
        // count check 5>3 holds, and the rows from offset 3 in descending key order, the two with
        // the lowest keys, are deleted. With 3 or fewer rows nothing is deleted.
        String sql = "delete from topic_message where (select count(_id) from topic_message)> " + keepCount
                + " and _id in (select _id from topic_message order by msg_key_one desc limit "
                + "(select count(_id) from topic_message) offset " + keepCount + ")";
        execSql(sql);
    }

    /**
     * 撤回消息的时候替换displayMsg以及mode
     */
    public boolean updateMsgBodyAndType(long msgKey1, String displayMsg, int mode, long groupId) {
        // Changes every row with this key in this group, not just one, and returns the result of
        // updateWhere.
        ContentValues values = new ContentValues();
        values.put("display_msg", displayMsg);
        values.put("display_msg_type", mode);
        LogUtil.i(TAG, "updateRecalledMsg::");
        return updateWhere(values,
                "msg_key_one=? and opposite_owner=?",
                new String[]{String.valueOf(msgKey1), String.valueOf(groupId)});
    }

    /**
     * 根据key和gid获取消息
     *
     * @param key 消息的key
     * @return 单条消息
     */
    public MessageChat getMessage(long key, long gid) {
        // Returns a single row for this key and group, through the base class's findOneWhere.
        String selection = "msg_key_one=? and opposite_owner=?";
        return (MessageChat) findOneWhere(selection, new String[]{String.valueOf(key), String.valueOf(gid)});
    }

    public List<MessageChat> getMessagesByBaseMsgId(long key, long gid) {
        // Uses the same filter as getMessage, but returns every matching row.
        String selection = "msg_key_one=? and opposite_owner=?";
        return findListBy(selection, new String[]{String.valueOf(key), String.valueOf(gid)}, null);
    }

    /**
     * 根据key1查找消息，二级id大于0时同时按二级id匹配
     *
     * @param msgKey1  消息的key1
     * @param msgKey2 消息的二级id
     */
    public MessageChat findMessage(long msgKey1, long msgKey2) {
        // A second id of 0 or less is left out of the filter, so the match is on msg_key_one
        // alone, in any group.
        if (msgKey2 > 0) {
            String selection = "msg_key_one=? and s_msg_id_2=?";
            return (MessageChat) findOneWhere(selection, new String[]{String.valueOf(msgKey1), String.valueOf(msgKey2)});
        } else {
            String selection = "msg_key_one=?";
            return (MessageChat) findOneWhere(selection, new String[]{String.valueOf(msgKey1)});
        }
    }

    /**
     * 根据消息的各个id字段精确查找一条消息
     *
     * @return 返回消息
     */
    public MessageChat findByFullKey(long baseMsgId, long msgId, int subId
            , long oppositeUid, String msgSequence, long oppositeOwnerId, int cutCount, int msgType) {
        // Matches on all eight identity columns together.
        String selection = "base_msg_id=? and "
                + "msg_id=? and "
                + "msg_type=? and "
                + "msg_sub_id=? and "
                + "opposite_uid=? and "
                + "cut_count=? and "
                + "msg_ctime=? and "
                + "opposite_owner=? ";

        // The order of the arguments must follow the placeholders above: msg_type is third and the
        // sequence string is seventh.
        String[] args = new String[]{
                String.valueOf(baseMsgId),
                String.valueOf(msgId),
                String.valueOf(msgType),
                String.valueOf(subId),
                String.valueOf(oppositeUid),
                String.valueOf(cutCount),
                msgSequence,
                String.valueOf(oppositeOwnerId)
        };
        return (MessageChat) findOneWhere(selection, args);
    }

    /**
     * 根据msg_key_one和opposite_owner删除消息
     *
     * @return 是否删除成功
     */
    public boolean deleteMessages(List<Long> msgChatIds, List<Long> chatEntityIds) {
        // The lists are passed in the order of the placeholders, message keys first and group ids
        // second.
        String whereClause = "msg_key_one=? and opposite_owner=?";

        return deletePairs(whereClause, msgChatIds, chatEntityIds);
    }

    public boolean clearMessages(List<Long> msgChatIds, List<Long> chatEntityIds) {
        // Deletes rows with keys up to and including the given key in the group. The placeholders
        // here put the group first.
        String whereClause = "opposite_owner=? and msg_key_one<=? ";

        // The two lists are passed in the opposite order from deleteMessages so that they fill the
        // placeholders above in order.
        return deletePairs(whereClause, chatEntityIds, msgChatIds);
    }

    /**
     * 查找gid群中指定msg_type的消息，只读取用于定位消息的id字段
     *
     * @param gid           对应gid的群消息
     * @param broadCastType 对应的msg_type
     * @return 对应的消息列表
     */
    @NonNull
    public List<MessageChat> findBriefByOwnerAndType(long gid, int broadCastType) {
        // A mutable list is returned when the query gives a cursor, even if it has no rows.
        List<MessageChat> result = new ArrayList<>();
        //查找所有条件
        String selection = "opposite_owner=? and msg_type=? ";
        String[] selectArgs = new String[]{String.valueOf(gid), String.valueOf(broadCastType)};
        // Only the brief columns are read. cursorToMessage needs every column, so the objects are
        // built by hand below.
        Cursor cursor = queryColumns(BRIEF_COLUMNS, selection, selectArgs);
        if (cursor != null) {
            //遍历有效数据，并加入到result中
            while (cursor.moveToNext()) {
                MessageChat shortMessage = new MessageChat();
                // The type and group come from the arguments. The group id is set again from
                // opposite_owner below, with the same value because the query filters on it.
                shortMessage.setMsgType(broadCastType);
                shortMessage.setGroupId(gid);
                shortMessage.setBaseMessageId(cursor
                        .getLong(cursor.getColumnIndex("base_msg_id")));
                shortMessage.setMessageId(cursor.getLong(cursor.getColumnIndex("msg_id")));
                shortMessage.setSubId(cursor.getInt(cursor.getColumnIndex("msg_sub_id")));
                shortMessage.setOppositeUid(cursor.getLong(cursor.getColumnIndex("opposite_uid")));
                shortMessage.setMsgSequence(cursor.getString(cursor.getColumnIndex("msg_ctime")));
                shortMessage.setGroupId(cursor.getLong(cursor.getColumnIndex("opposite_owner")));
                shortMessage.setCutCount(cursor.getInt(cursor.getColumnIndex("cut_count")));
                result.add(shortMessage);
            }
            cursor.close();
        } else {
            // Collections.emptyList rejects additions, so a caller that adds to the result must
            // handle this case.
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * 查找位于指定key、subId、cutCount之前的消息节点，不包含边界，结果从新到旧排列
     *
     * @param oppositeOwner 群id
     * @param cursor        最多返回的条数
     */
    public List<MessageChatIds> queryForwardMessageIds(long oppositeOwner, long mKey1, int sKey1, int cutCount, int cursor) {
        // Returns the messages before the given position, excluding the boundary, newest first, up
        // to cursor items.
        return queryKeys(oppositeOwner, true, true, mKey1, sKey1, cutCount, cursor);
    }

    /**
     * 查找位于指定key、subId、cutCount之后的消息节点，不包含边界，与{@link #queryRangeMessageIds(long, long, int, int, int)}唯一不同就在于是否包含边界
     *
     * @param oppositeOwner 群id
     * @param cursor        最多返回的条数
     */
    public List<MessageChatIds> queryBackwardMessageIds(final long oppositeOwner, final long mKey1, final int sKey1, final int cutCount, final int cursor) {
        // Returns the messages after the given position, excluding the boundary, newest first.
        return queryKeys(oppositeOwner, false, true, mKey1, sKey1, cutCount, cursor);
    }

    /**
     * 查找位于指定key、subId、cutCount及之后的消息节点，包含边界，与{@link #queryBackwardMessageIds(long, long, int, int, int)}唯一不同就在于是否包含边界
     *
     * @param oppositeOwner 群id
     * @param cursor        最多返回的条数
     */
    public List<MessageChatIds> queryRangeMessageIds(final long oppositeOwner, final long mKey1, final int sKey1, final int cutCount, final int cursor) {
        // Same as queryBackwardMessageIds, except that a message exactly at the boundary is
        // included.
        return queryKeys(oppositeOwner, false, false, mKey1, sKey1, cutCount, cursor);
    }

    /**
     * 根据群id 消息key、subId和cutCount来查找list节点，结果从新到旧排列
     *
     * @param oppositeOwner 群id
     * @param low           是否取之前的数据，否则取之后的数据
     * @param exclusive     是否排除边界值
     * @param cursor        最多返回的条数
     */
    private List<MessageChatIds> queryKeys(final long oppositeOwner, final boolean low, final boolean exclusive, final long mKey1, final int sKey1, final int cutCount, final int cursor) {
        //查找所有条件
        String selection = "opposite_owner=? and (system_msg_type=0 or system_msg_type=7 or system_msg_type=8)"
                + " and ((msg_key_one" + (low ? (exclusive ? "<?" : "<=?") : (exclusive ? ">?" : ">=?")) + ")"
                + " or (msg_key_one=? and msg_sub_id" + (low ? (exclusive ? "<?" : "<=?") : (exclusive ? ">?" : ">=?")) + ")"
                + " or (msg_key_one =? and msg_sub_id=? and cut_count" + (low ? (exclusive ? "<?" : "<=?") : (exclusive ? ">?" : ">=?")) + "))";

        // The key is bound three times and the sub-id twice, once for each tier of the compare.
        // With low set and exclusive, key 100, sub-id 2 and cut count 1, the query matches
        // key<100, or key=100 with sub-id<2, or key=100, sub-id 2 and cut count<1. Only
        // system_msg_type 0, 7 and 8 rows count.
        String[] selectArgs = new String[]{String.valueOf(oppositeOwner), mKey1 + "", mKey1 + "", sKey1 + "",
                mKey1 + "", sKey1 + "", cutCount + ""};
        // The order runs toward the bound: descending when looking below, ascending when looking
        // above. The limit therefore always keeps the cursor rows nearest the boundary.
        Cursor c = queryColumnsLimited(new String[]{"msg_key_one", "s_msg_id_2"},
                selection, selectArgs, "msg_key_one" + (low ? " desc, " : " asc, ") + "msg_sub_id" + (low ? " desc, " : " asc, ") + "cut_count"
                        + (low ? " desc, " : " asc, ") + "_id" + (low ? " desc" : " asc"),
                Integer.toString(cursor));

        List<MessageChatIds> ret = null;
        if (c != null) {
            ret = new ArrayList<>();
            // Below the bound the rows already arrive newest first, so they are copied in order.
            if (low) {
                if (c.moveToFirst()) {
                    do {
                        MessageChatIds toAdd = new MessageChatIds();
                        toAdd.basementId = c.getLong(0);
                        toAdd.secondaryMsgId = c.getLong(1);
                        ret.add(toAdd);
                    } while (c.moveToNext());
                }
            } else {
                // Above the bound the rows arrive oldest first and are read from the last row
                // back. With a limit of 3 and keys 101, 102 and 103 found, the result is 103, 102,
                // 101.
                if (c.moveToLast()) {
                    do {
                        MessageChatIds toAdd = new MessageChatIds();
                        toAdd.basementId = c.getLong(0);
                        toAdd.secondaryMsgId = c.getLong(1);
                        ret.add(toAdd);
                    } while (c.moveToPrevious());
                }
            }
            c.close();
        } else {
            // Collections.emptyList rejects additions.
            ret = Collections.emptyList();
        }
        return ret;
    }

    /**
     * 根据_id查找消息节点
     *
     * @param id 消息的_id
     * @return 找不到时为null
     */
    public MessageChatIds queryMessageIds(long id) {
        // Returns null when no row has this _id or when the query gives no cursor. Otherwise the
        // result holds the key, second id, sub-id and cut count.
        Cursor c = queryColumnsLimited(new String[]{"msg_key_one", "s_msg_id_2", "msg_sub_id", "cut_count"}
                , "_id=?", new String[]{Long.toString(id)}, null, Integer.toString(1));
        MessageChatIds ret = null;
        if (c != null) {
            if (c.moveToFirst()) {
                ret = new MessageChatIds();
                ret.basementId = c.getLong(0);
                ret.secondaryMsgId = c.getLong(1);
                ret.subId = c.getInt(2);
                ret.cutCount = c.getInt(3);
            }
            c.close();
        }
        return ret;
    }

    /**
     * 查找key不小于lowKey且位于(highKey, highSubId, highCutCount)之前的消息，按倒序排列
     *
     * @param oppositeOwner 群id
     * @param lowKey        最小key
     * @param highKey       上界key
     * @param highSubId     上界子id
     * @param highCutCount  上界cutCount
     * @param cursor        最多返回的条数
     */
    public List<MessageChat> queryForwardMessages(final long oppositeOwner, final long lowKey, final long highKey
            , final int highSubId, final int highCutCount, final int cursor) {
        // In descending mode only lowKey bounds the range from below, so the 0 values given for
        // the low sub-id and cut count do not change the result.
        return queryMessagesInRange(oppositeOwner, true, lowKey, 0, 0, highKey, highSubId, highCutCount, cursor);
    }

    /**
     * 查找位于(lowKey, lowSubId, lowCutCount)之后且key不大于highKey的消息，按正序排列
     *
     * @param oppositeOwner 群id
     * @param lowKey        下界key
     * @param lowSubId      下界子id
     * @param lowCutCount   下界cutCount
     * @param highKey       最大key
     * @param cursor        最多返回的条数
     */
    public List<MessageChat> queryBackwardMessages(final long oppositeOwner, final long lowKey, final int lowSubId, final int lowCutCount, final long highKey, final int cursor) {
        // In ascending mode only highKey bounds the range from above, so the 0 values given for
        // the high sub-id and cut count do not change the result.
        return queryMessagesInRange(oppositeOwner, false, lowKey, lowSubId, lowCutCount, highKey, 0, 0, cursor);
    }

    /**
     * @param oppositeOwner 群id
     * @param descending    为true时下界按key包含、上界按key/subId/cutCount排除并倒序；为false时下界按key/subId/cutCount排除、上界按key包含并正序
     * @param cursor        最多返回的条数
     */
    private List<MessageChat> queryMessagesInRange(final long oppositeOwner, final boolean descending, final long lowKey, final int lowSubId
            , final int lowCutCount, final long highKey, final int highSubId, final int highCutCount, final int cursor) {
        //查找所有条件

        StringBuilder sb = new StringBuilder();
        // In descending mode the lower bound is key>=lowKey and the upper bound is strictly before
        // (highKey, highSubId, highCutCount). In ascending mode the lower bound is strictly after
        // (lowKey, lowSubId, lowCutCount) and the upper bound is key<=highKey.
        sb.append("opposite_owner").append("=?")
                .append(" and (").append("msg_key_one").append(descending ? ">=?" : ">?")
                .append(descending ? "" : " or (msg_key_one=? and msg_sub_id>?) or (msg_key_one=? and msg_sub_id=? and cut_count>?)");
        sb.append(")").append(" and (").append("msg_key_one").append(descending ? "<?" : "<=?")
                .append(descending ? " or (msg_key_one=? and msg_sub_id<?) or (msg_key_one=? and msg_sub_id=? and cut_count<?)" : "");
        sb.append(")");

        String selection = sb.toString();

        // Both modes bind exactly eight values, so the array has a fixed size.
        String[] selectArgs = new String[8];
        selectArgs[0] = Long.toString(oppositeOwner);
        // Example for descending mode with lowKey 10, highKey 20, highSubId 3 and highCutCount 0:
        // keys 10 to 19 match, as do key 20 rows with sub-id below 3, and no rows at key 20 with
        // sub-id 3 because a cut count below 0 is needed.
        if (descending) {
            selectArgs[1] = Long.toString(lowKey);
            selectArgs[2] = Long.toString(highKey);
            selectArgs[3] = Long.toString(highKey);
            selectArgs[4] = Long.toString(highSubId);
            selectArgs[5] = Long.toString(highKey);
            selectArgs[6] = Long.toString(highSubId);
            selectArgs[7] = Long.toString(highCutCount);
        } else {
            // The three tiers of the lower bound use the low values. Only the last slot takes
            // highKey.
            selectArgs[1] = Long.toString(lowKey);
            selectArgs[2] = Long.toString(lowKey);
            selectArgs[3] = Long.toString(lowSubId);
            selectArgs[4] = Long.toString(lowKey);
            selectArgs[5] = Long.toString(lowSubId);
            selectArgs[6] = Long.toString(lowCutCount);
            selectArgs[7] = Long.toString(highKey);
        }

        // The sort direction follows the mode, and cursor rows are kept from the start of that
        // order: the newest below the bound, or the oldest above it.
        return (findListWithOrder(selection, selectArgs, "msg_key_one" + (descending ? " desc, " : " asc, ")
                + "msg_sub_id" + (descending ? " desc, " : " asc, ") + "cut_count" + (descending ? " desc, " : " asc, ")
                + "_id" + (descending ? " desc" : " asc"), Integer.toString(cursor)));
    }

    /**
     * The column name goes straight into ContentValues, and the value is always stored as a
     * string.
     */
    public boolean updateColumn(long id, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return updateWhere(values, "_id=? ", new String[]{String.valueOf(id)});
    }

    /**
     * Changes whichever columns values holds on the row with this _id.
     */
    public boolean updateById(long id, ContentValues values) {
        return updateWhere(values, "_id=? ", new String[]{String.valueOf(id)});
    }

    public void removeBoothCards(List<MessageChat> msgList) {
        if (msgList != null) {
            List<String[]> args = new ArrayList<>();
            for (MessageChat m : msgList) {
                // For each message, the pair is its opposite uid and a LIKE pattern that starts
                // with a booth-card tag carrying extra as its task id. cursorToMessage fills extra
                // from the attachment's task id.
                args.add(new String[]{
                        String.valueOf(m.getOppositeUid()), "<booth_card_file task_id=\"" + m.extra + "\" %"
                });
            }

            // Only type 52 rows of the matching user whose body starts with the pattern are
            // affected. The size of the argument list is logged.
            deleteWithArgs("opposite_uid=? and display_msg_type=52 and msg_body like ? ", args);
            LogUtil.D(TAG, "---removeBoothCardByTaskId---" + args.size());
        }
    }



    /* ---- the queries under the names the message logic calls them ---- */

    public boolean hasMessage(long owner, long msgKeyOne, int systemMsgType) {
        // Another name for existsSystemMessage, with the same argument order: group, key, type.
        return existsSystemMessage(owner, msgKeyOne, systemMsgType);
    }

    public List<MessageChat> getLastMessages(long gid) {
        // Another name for findSystemMessages: a list of at most one message.
        return findSystemMessages(gid);
    }

    public long add(MessageChat message) {
        // Hands the message to the base class's insertValue and returns its result.
        return insertValue(message);
    }
}
