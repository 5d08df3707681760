/*
 * Builds the ContentValues for a conversation row, and moves conversation fields between a
 * database Cursor, another Conversation and a ContentValues set. Each builder wraps one
 * Conversation in the inherited value field and fills the inherited values set. A with method
 * first stores its argument on the entity, then a put method copies that entity field into values
 * under its column name, so only the columns a caller names end up in the set. Booleans are
 * written as 1 or 0 and read back as true only when the stored number equals 1. readColumns,
 * copyColumns and copyValues choose a field by its column name string and skip any name they do
 * not list.
 */
package com.baidu.hi.conversation.builder;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.entity.Conversation;

import java.util.Map;

/**
 * Conversation 入库构造器
 */
public class ConversationDbUtil extends BaseBuilder<Conversation> {

    /**
     * 创建ConversationDbUtil
     *
     * @return ConversationDbUtil对象
     */
    public static synchronized ConversationDbUtil create() {
        // The method is synchronized, yet each call still returns a separate builder around a new,
        // empty Conversation, so callers share no builder state.
        return new ConversationDbUtil(new Conversation());
    }

    /**
     * 初始化
     *
     * @param conversation 会话对象
     */
    public ConversationDbUtil(Conversation conversation) {
        // Hands the conversation to the base builder; the methods below read and write the entity
        // through the inherited value field.
        super(conversation);
    }

    /**
     * 设置最后一条消息内容
     * @param msgBody 最后一条消息内容
     * @return 数据库工具类
     */
    public ConversationDbUtil withMsgBody(final String msgBody) {
        // The entity is set first because putMsgBody reads the value back from it. The returned
        // builder lets calls be chained, e.g. withMsgBody(body).withUnreadCount(0).
        value.setMsgBody(msgBody);
        return putMsgBody();
    }

    /**
     * 设置最后一条消息内容
     *
     * @return 数据库工具类
     */
    public ConversationDbUtil putMsgBody() {
        // Copies whatever the entity holds right now, so calling this without first setting the
        // field stores the entity's current, possibly default, msg_body.
        values.put("msg_body", value.getMsgBody());
        return this;
    }

    /**
     * 设置未读消息数
     * @param unreadCount 未读消息数
     * @return 数据库工具类
     */
    public ConversationDbUtil withUnreadCount(final int unreadCount) {
        // As with every with method, values matches the entity only until the entity field changes
        // again; a later setter call on the entity alone does not update values.
        value.setUnreadCount(unreadCount);
        return putUnreadCount();
    }

    /**
     * 设置未读消息数
     *
     * @return 数据库工具类
     */
    public ConversationDbUtil putUnreadCount() {
        // ContentValues keeps one entry per key, so a later put for unread_count in the same
        // builder replaces the earlier one.
        values.put("unread_count", value.getUnreadCount());
        return this;
    }

    /**
     * 设置对端账号id
     * @param oppositeUid 对端账号id
     * @return DbUtil对象
     */
    public ConversationDbUtil withOppositeUid(long oppositeUid) {
        // Writes the column itself rather than calling putOppositeUid, with the same result:
        // opposite_uid in values equals the entity's field.
        value.setOppositeUid(oppositeUid);
        values.put("opposite_uid", value.getOppositeUid());
        return this;
    }

    /**
     * 设置对端账号id
     *
     * @return DbUtil对象
     */
    public ConversationDbUtil putOppositeUid() {
        values.put("opposite_uid", value.getOppositeUid());
        return this;
    }

    /**
     * 设置消息类型
     * @param msgType 消息类型
     * @return 数据库工具类对象
     */
    public ConversationDbUtil withMsgType(int msgType) {
        // Example: withMsgType(3) followed by putMsgType() puts msg_type 3 twice, and the second
        // put only replaces the first with the same number.
        value.setMsgType(msgType);
        return putMsgType();
    }

    /**
     * 设置消息类型
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putMsgType() {
        values.put("msg_type", value.getMsgType());
        return this;
    }

    /**
     * 设置群id
     * @param gid 群id
     * @return 数据库工具类
     */
    public ConversationDbUtil withGid(long gid) {
        value.setGid(gid);
        return putGid();
    }

    /**
     * 设置群id
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putGid() {
        values.put("gid", value.getGid());
        return this;
    }

    /**
     * 生成会话状态
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putStatus() {
        // This and the following put methods have no with counterpart, so the entity field must
        // already hold the wanted value, for example through copyColumns, before they are called.
        values.put("status", value.getStatus());
        return this;
    }

    /**
     * 生成head_md5参数
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putHeadMd5() {
        values.put("head_md5", value.getHeadMd5());
        return this;
    }

    /**
     * 生成群助手当前状态参数
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putGroupAssistantStatus() {
        // Like the other put-only methods it takes no argument; setGroupAssistant in the settings
        // DAO writes this same column name directly with 0 or -1.
        values.put("group_assistant_status", value.getGroupAssistantStatus());
        return this;
    }

    /**
     * 生成群组名参数
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putGroupName() {
        // The key is the camel-case groupName. readColumns and copyColumns handle none of
        // groupName, status, head_md5 or opposite_display_name, so these columns can only be
        // written through this builder.
        values.put("groupName", value.getGroupName());
        return this;
    }

    /**
     * 生成会话类型字段
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putType() {
        values.put("type", value.getType());
        return this;
    }

    /**
     * 生成opposite_display_name参数
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putOppositeDisplayName() {
        values.put("opposite_display_name", value.getOppositeDisplayName());
        return this;
    }

    /**
     * 生成sent_status参数
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putSentStatus() {
        values.put("sent_status", value.getSentStatus());
        return this;
    }

    /**
     * 设置msg_key_one
     *
     * @param msgKeyOne 消息key
     * @return 数据库工具类对象
     */
    public ConversationDbUtil withMsgKeyOne(long msgKeyOne) {
        // readColumns and copyValues read this key back as a long, so the entry put here must be a
        // Long to pass the cast in copyValues.
        value.setMsgKeyOne(msgKeyOne);
        return putMsgKeyOne();
    }

    /**
     * 设置msg_key_one
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putMsgKeyOne() {
        values.put("msg_key_one", value.getMsgKeyOne());
        return this;
    }

    /**
     * 设置s_msg_id_2
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putSMsgId2() {
        values.put("s_msg_id_2", value.getsMsgId2());
        return this;
    }

    /**
     * 设置会话可用状态
     *
     * @param effective 是否有效
     * @return 数据库工具类对象
     */
    public ConversationDbUtil withEffective(boolean effective) {
        value.setEffective(effective);
        return putEffective();
    }

    /**
     * 设置会话可用状态
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putEffective() {
        // The flag is stored as an integer, true as 1 and false as 0, matching readColumns and
        // copyValues, which treat only 1 as true.
        values.put("effective", value.isEffective() ? 1 : 0);
        return this;
    }

    /**
     * 设置未读@消息数
     *
     * @param GroupatUnread 未读@消息数
     * @return 数据库工具类对象
     */
    public ConversationDbUtil withMsgGroupatUnread(int GroupatUnread) {
        value.setMsgGroupatUnread(GroupatUnread);
        return putMsgGroupatUnread();
    }

    /**
     * 设置未读@消息数
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putMsgGroupatUnread() {
        values.put("msg_groupat_unread", value.getMsgGroupatUnread());
        return this;
    }

   /**
    * 设置未读@消息ids
    *
    * @return 数据库工具类对象
    */
    public ConversationDbUtil withMsgGroupatUnreadIds(final String groupatUnreadIds) {
        value.setMsgGroupatUnreadIds(groupatUnreadIds);
        return putMsgGroupatUnreadIds();
    }

    /**
     * 设置未读@消息ids
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putMsgGroupatUnreadIds() {
        // Passing null through withMsgGroupatUnreadIds puts a null entry, which sets the column to
        // SQL NULL when the values are used for an update.
        values.put("msg_groupat_unread_ids", value.getMsgGroupatUnreadIds());
        return this;
    }

    /**
     * 设置会话是否置顶
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putIsTop() {
        // The number is stored as the entity holds it and is not turned into a 1/0 flag;
        // readColumns reads it back with getInt.
        values.put("is_top", value.getIsTop());
        return this;
    }

    /**
     * 设置会话置顶时间戳
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putTopTimestamp() {
        values.put("top_timestamp", value.getTopTimestamp());
        return this;
    }



    /**
     * 设置已读回执未读数
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil withMsgReceiptUnread(int MsgReceiptUnread) {
        value.setMsgReceiptUnread(MsgReceiptUnread);
        return putMsgReceiptUnread();
    }

    /**
     * 设置已读回执未读数
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putMsgReceiptUnread() {
        values.put("msg_receipt_unread", value.getMsgReceiptUnread());
        return this;
    }

    /**
     * 设置已读回执未读ids
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil withMsgReceiptUnreadIds(final String receiptUnreadIds) {
        value.setMsgReceiptUnreadIds(receiptUnreadIds);
        return putMsgReceiptUnreadIds();
    }

    /**
     * 设置已读回执未读ids
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putMsgReceiptUnreadIds() {
        values.put("msg_receipt_unread_ids", value.getMsgReceiptUnreadIds());
        return this;
    }

    /**
     * 设置用户未读消息数
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil withUserUnreadCount(int userUnreadCount) {
        value.setUserUnreadCount(userUnreadCount);
        return putUserUnreadCount();
    }

    /**
     * 设置用户未读消息数
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putUserUnreadCount() {
        values.put("user_unread_count", value.getUserUnreadCount());
        return this;
    }

    /**
     * 设置关注消息ids
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil withFollowMsgIds(String followMsgIds) {
        value.setFollowMsgIds(followMsgIds);
        return putFollowMsgIds();
    }
    /**
     * 设置关注消息ids
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putFollowMsgIds() {
        values.put("follow_msg_ids", value.getFollowMsgIds());
        return this;
    }

    /**
     * 设置是否关注了我
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil withIsFollowMe(boolean isFollowMe) {
        value.setFollowMe(isFollowMe);
        return putIsFollowMe();
    }

    /**
     * 设置是否关注了我
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putIsFollowMe() {
        // is_follow_me follows the same 1-or-0 encoding as effective.
        values.put("is_follow_me", value.isFollowMe() ? 1 : 0);
        return this;
    }

    /**
     * 设置消息展示的类型
     * @param displayMsgType 消息展示的类型
     * @return 数据库工具类对象
     */
    public ConversationDbUtil withDisplayMsgType(int displayMsgType) {
        value.setDisplayMsgType(displayMsgType);
        return putDisplayMsgType();
    }

    /**
     * 设置消息展示的类型
     *
     * @return 数据库工具类对象
     */
    public ConversationDbUtil putDisplayMsgType() {
        values.put("display_msg_type", value.getDisplayMsgType());
        return this;
    }

    /**
     * 读取Cursor中的对应数据到对象中
     *
     * @param cursor cursor
     * @param columns 对应属性
     */
    public void readColumns(Cursor cursor, String[] columns) {
        // Walks only the requested columns, so a caller that queried a projection fills just those
        // fields and leaves the rest of the entity as it was; names not matched below are ignored.
        for (String column : columns) {
            // getColumnIndex returns -1 when the cursor lacks the column, so every requested name
            // should be in the query's projection. The cursor must already be positioned on a row.
            int index = cursor.getColumnIndex(column);
            if ("_id".equals(column)) {
                // Only readColumns and copyColumns set the id; copyValues has no _id case.
                value.setId(cursor.getLong(index));
            } else if ("msg_body".equals(column)) {
                value.setMsgBody(cursor.getString(index));
            } else if ("unread_count".equals(column)) {
                value.setUnreadCount(cursor.getInt(index));
            } else if ("opposite_uid".equals(column)) {
                value.setOppositeUid(cursor.getLong(index));
            } else if ("msg_type".equals(column)) {
                value.setMsgType(cursor.getInt(index));
            } else if ("gid".equals(column)) {
                value.setGid(cursor.getLong(index));
            } else if ("group_assistant_status".equals(column)) {
                value.setGroupAssistantStatus(cursor.getInt(index));
            } else if ("type".equals(column)) {
                value.setType(cursor.getInt(index));
            } else if ("sent_status".equals(column)) {
                value.setSentStatus(cursor.getInt(index));
            } else if ("msg_key_one".equals(column)) {
                value.setMsgKeyOne(cursor.getLong(index));
            } else if ("s_msg_id_2".equals(column)) {
                value.setsMsgId2(cursor.getLong(index));
            } else if ("effective".equals(column)) {
                // Example: a stored 1 gives true, while 0 or any other number such as 2 gives
                // false.
                value.setEffective(cursor.getInt(index) == 1);
            } else if ("msg_groupat_unread".equals(column)) {
                value.setMsgGroupatUnread(cursor.getInt(index));
            } else if ("msg_groupat_unread_ids".equals(column)) {
                value.setMsgGroupatUnreadIds(cursor.getString(index));
            } else if ("is_top".equals(column)) {
                value.setIsTop(cursor.getInt(index));
            } else if ("top_timestamp".equals(column)) {
                value.setTopTimestamp(cursor.getLong(index));
            } else if ("msg_receipt_unread".equals(column)) {
                value.setMsgReceiptUnread(cursor.getInt(index));
            } else if ("msg_receipt_unread_ids".equals(column)) {
                value.setMsgReceiptUnreadIds(cursor.getString(index));
            } else if ("user_unread_count".equals(column)) {
                value.setUserUnreadCount(cursor.getInt(index));
            } else if ("follow_msg_ids".equals(column)) {
                value.setFollowMsgIds(cursor.getString(index));
            }  else if ("is_follow_me".equals(column)) {
                value.setFollowMe(cursor.getInt(index) == 1);
            } else if("display_msg_type".equals(column)) {
                value.setDisplayMsgType(cursor.getInt(index));
            } else if("draft_content".equals(column)) {
                // The three draft columns can be read and copied here, but this builder has no put
                // method for them.
                value.setDraftContent(cursor.getString(index));
            } else if("draft_is_receipt".equals(column)) {
                value.setDraftReceipt(cursor.getInt(index)==1);
            } else if("draft_edit_time".equals(column)) {
                // If a name appears twice in columns, the same field is simply set again from the
                // same row value.
                value.setDraftEditTime(cursor.getLong(index));
            }
        }
    }

    /**
     * copy字段
     *
     * @param source 数据源
     * @param columns 对应属性
     */
    public void copyColumns(Conversation source, String[] columns) {
        // Copies only the named fields from source into the wrapped entity. The ContentValues set
        // is not touched, so a put method must follow for a copied field to be written.
        for (String column : columns) {
            if ("_id".equals(column)) {
                value.setId(source.getId());
            } else if ("msg_body".equals(column)) {
                value.setMsgBody(source.getMsgBody());
            } else if ("unread_count".equals(column)) {
                value.setUnreadCount(source.getUnreadCount());
            } else if ("opposite_uid".equals(column)) {
                value.setOppositeUid(source.getOppositeUid());
            } else if ("msg_type".equals(column)) {
                value.setMsgType(source.getMsgType());
            } else if ("gid".equals(column)) {
                value.setGid(source.getGid());
            }  else if ("group_assistant_status".equals(column)) {
                value.setGroupAssistantStatus(source.getGroupAssistantStatus());
            } else if ("type".equals(column)) {
                value.setType(source.getType());
            } else if ("sent_status".equals(column)) {
                value.setSentStatus(source.getSentStatus());
            } else if ("msg_key_one".equals(column)) {
                value.setMsgKeyOne(source.getMsgKeyOne());
            } else if ("s_msg_id_2".equals(column)) {
                value.setsMsgId2(source.getsMsgId2());
            } else if ("effective".equals(column)) {
                value.setEffective(source.isEffective());
            } else if ("msg_groupat_unread".equals(column)) {
                value.setMsgGroupatUnread(source.getMsgGroupatUnread());
            } else if ("msg_groupat_unread_ids".equals(column)) {
                value.setMsgGroupatUnreadIds(source.getMsgGroupatUnreadIds());
            } else if ("is_top".equals(column)) {
                value.setIsTop(source.getIsTop());
            } else if ("top_timestamp".equals(column)) {
                value.setTopTimestamp(source.getTopTimestamp());
            } else if ("msg_receipt_unread".equals(column)) {
                value.setMsgReceiptUnread(source.getMsgReceiptUnread());
            } else if ("msg_receipt_unread_ids".equals(column)) {
                value.setMsgReceiptUnreadIds(source.getMsgReceiptUnreadIds());
            } else if ("user_unread_count".equals(column)) {
                value.setUserUnreadCount(source.getUserUnreadCount());
            } else if ("follow_msg_ids".equals(column)) {
                value.setFollowMsgIds(source.getFollowMsgIds());
            } else if ("is_follow_me".equals(column)) {
                value.setFollowMe(source.isFollowMe());
            } else if ("display_msg_type".equals(column)) {
                value.setDisplayMsgType(source.getDisplayMsgType());
            } else if ("draft_content".equals(column)) {
                value.setDraftContent(source.getDraftContent());
            } else if ("draft_is_receipt".equals(column)) {
                value.setDraftReceipt(source.isDraftReceipt());
            } else if ("draft_edit_time".equals(column)) {
                // Names outside this chain, such as status or groupName, are skipped, so those
                // fields keep the wrapped entity's current values.
                value.setDraftEditTime(source.getDraftEditTime());
            }
        }
    }

    /**
     * copy 数据
     *
     * @param target 数据对象
     * @param values 数据源
     */
    public static void copyValues(Conversation target, ContentValues values) {
        // Applies each entry of a ContentValues set, such as one built by this class, onto target.
        // Keys not listed here, including _id, are ignored.
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            if ("msg_body".equals(entry.getKey())) {
                // Each cast must match the boxed type stored under that key: 'gid' must hold a
                // Long and 'unread_count' an Integer, or a ClassCastException is thrown.
                target.setMsgBody((String) entry.getValue());
            } else if ("unread_count".equals(entry.getKey())) {
                target.setUnreadCount((Integer) entry.getValue());
            } else if ("opposite_uid".equals(entry.getKey())) {
                target.setOppositeUid((Long) entry.getValue());
            } else if ("msg_type".equals(entry.getKey())) {
                target.setMsgType((Integer) entry.getValue());
            } else if ("gid".equals(entry.getKey())) {
                target.setGid((Long) entry.getValue());
            } else if ("group_assistant_status".equals(entry.getKey())) {
                target.setGroupAssistantStatus((Integer) entry.getValue());
            } else if ("type".equals(entry.getKey())) {
                target.setType((Integer) entry.getValue());
            } else if ("sent_status".equals(entry.getKey())) {
                target.setSentStatus((Integer) entry.getValue());
            } else if ("msg_key_one".equals(entry.getKey())) {
                target.setMsgKeyOne((Long) entry.getValue());
            } else if ("s_msg_id_2".equals(entry.getKey())) {
                target.setsMsgId2((Long) entry.getValue());
            } else if ("effective".equals(entry.getKey())) {
                // Flag columns must hold a non-null Integer, because the entry is unboxed for the
                // comparison; 1 sets true and any other number sets false.
                target.setEffective((Integer) entry.getValue() == 1);
            } else if ("msg_groupat_unread".equals(entry.getKey())) {
                target.setMsgGroupatUnread((Integer) entry.getValue());
            } else if ("msg_groupat_unread_ids".equals(entry.getKey())) {
                target.setMsgGroupatUnreadIds((String) entry.getValue());
            } else if ("is_top".equals(entry.getKey())) {
                target.setIsTop((Integer) entry.getValue());
            } else if ("top_timestamp".equals(entry.getKey())) {
                target.setTopTimestamp((Long) entry.getValue());
            } else if ("msg_receipt_unread".equals(entry.getKey())) {
                target.setMsgReceiptUnread((Integer) entry.getValue());
            } else if ("msg_receipt_unread_ids".equals(entry.getKey())) {
                target.setMsgReceiptUnreadIds((String) entry.getValue());
            } else if ("user_unread_count".equals(entry.getKey())) {
                target.setUserUnreadCount((Integer) entry.getValue());
            } else if ("follow_msg_ids".equals(entry.getKey())) {
                target.setFollowMsgIds((String) entry.getValue());
            } else if ("is_follow_me".equals(entry.getKey())) {
                // is_follow_me and draft_is_receipt follow the same rule, where 1 means true.
                target.setFollowMe((Integer) entry.getValue() == 1);
            } else if ("display_msg_type".equals(entry.getKey())) {
                target.setDisplayMsgType((Integer) entry.getValue());
            } else if("draft_content".equals(entry.getKey())) {
                target.setDraftContent((String) entry.getValue());
            } else if("draft_is_receipt".equals(entry.getKey())) {
                target.setDraftReceipt((Integer) entry.getValue()==1);
            } else if("draft_edit_time".equals(entry.getKey())) {
                target.setDraftEditTime((Long) entry.getValue());
            }

        }
    }
}
