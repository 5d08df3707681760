package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.cache.ChatCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.utils.LogUtil;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the per-account "conversation" table: one row a chat, keyed by its chat type (type)
 * and the peer uid (single chats) or the group/topic id (type 2 and 6). Rows are read and
 * written through the ConversationDbUtil builder.
 */
public class ConversationDBUtil extends BaseDao<Conversation> {

    private static final String TAG = "ConversationDBUtil";

    /**
     * conversation 表的列
     */
    static final String[] COLUMNS = {"_id", "msg_body", "unread_count", "opposite_uid", "msg_type", "gid",
        "group_assistant_status", "type", "sent_status", "msg_key_one", "s_msg_id_2", "effective",
        "msg_groupat_unread", "msg_groupat_unread_ids", "is_top", "top_timestamp", "msg_receipt_unread",
        "msg_receipt_unread_ids", "user_unread_count", "follow_msg_ids", "is_follow_me", "display_msg_type",
        "draft_content", "draft_is_receipt", "draft_edit_time"};

    private ConversationDBUtil(String imid) {
        super(imid);
    }

    /**
     * One instance per logged-in imid, cached under "<imid>_ConversationDBUtil"; null when there is
     * no imid.
     */
    public static ConversationDBUtil getInstance() {
        ConversationDBUtil instance = null;
        String imidString = AccountUtil.getInstance().getImidString();
        if (imidString != null && !imidString.isEmpty()) {
            String key = imidString + "_ConversationDBUtil";
            instance = (ConversationDBUtil) utilsCache.get(key);
            if (instance == null) {
                synchronized (ConversationDBUtil.class) {
                    instance = (ConversationDBUtil) utilsCache.get(key);
                    if (instance == null) {
                        instance = new ConversationDBUtil(imidString);
                        utilsCache.put(key, instance);
                    }
                }
            }
        }
        reportCall(instance, imidString, "ConversationDBUtil");
        return instance;
    }

    @Override
    protected Conversation fromCursor(Cursor cursor) {
        ConversationDbUtil builder = new ConversationDbUtil(new Conversation());
        builder.readColumns(cursor, COLUMNS);
        return builder.getValue();
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected String getTable() {
        return "conversation";
    }

    @Override
    protected ContentValues toValues(Conversation value) {
        ConversationDbUtil builder = new ConversationDbUtil(value);
        builder.putMsgBody().putUnreadCount().putOppositeUid().putMsgType().putGid().putGroupAssistantStatus()
                .putType().putSentStatus().putMsgKeyOne().putSMsgId2().putEffective().putMsgGroupatUnread()
                .putMsgGroupatUnreadIds().putIsTop().putTopTimestamp().putMsgReceiptUnread()
                .putMsgReceiptUnreadIds().putUserUnreadCount().putFollowMsgIds().putIsFollowMe()
                .putDisplayMsgType();
        return builder.getContentValues();
    }

    /**
     * Group (2) and topic (6) chats are keyed by gid, the others by the peer uid.
     */
    private static String keyColumn(int chatType) {
        return chatType == 2 || chatType == 6 ? "gid" : "opposite_uid";
    }

    private static String chatWhere(int chatType) {
        return keyColumn(chatType) + " = ? AND type = ?";
    }

    private static String[] chatArgs(long chatId, int chatType) {
        return new String[]{String.valueOf(chatId), String.valueOf(chatType)};
    }

    /**
     * Reads the given columns of the chat's row into the builder's conversation; when the chat has
     * no row, its id is -1 (the callers' "no row") and the rest is left as it is.
     */
    public void fillBuilderValue(long chatId, int chatType, String[] columns, ConversationDbUtil builder) {
        Cursor cursor = null;
        try {
            cursor = queryColumns(columns, chatWhere(chatType), chatArgs(chatId, chatType));
            if (cursor != null && cursor.moveToFirst()) {
                builder.readColumns(cursor, columns);
            } else {
                builder.getValue().setId(-1);
            }
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * The row id of the builder's chat: its own id when set, else the id of the row with the same
     * chat type and key, else -1.
     */
    private long findRowId(ConversationDbUtil builder) {
        Conversation value = builder.getValue();
        if (value.getId() > 0) {
            return value.getId();
        }
        ContentValues values = builder.getContentValues();
        Integer chatType = values.getAsInteger("type");
        if (chatType == null) {
            chatType = value.getType();
        }
        Long chatId = values.getAsLong(keyColumn(chatType));
        if (chatId == null) {
            chatId = chatType == 2 || chatType == 6 ? value.getGid() : value.getOppositeUid();
        }
        Cursor cursor = null;
        try {
            cursor = queryColumns(new String[]{"_id"}, chatWhere(chatType), chatArgs(chatId, chatType));
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            closeCursor(cursor);
        }
        return -1;
    }

    /**
     * Writes the builder's columns: updates the chat's row, or inserts one when there is none (the
     * new row id is set on the builder's conversation).
     */
    public boolean saveBuilder(ConversationDbUtil builder) {
        ContentValues values = new ContentValues(builder.getContentValues());
        values.remove("_id");
        long rowId = findRowId(builder);
        if (rowId > 0) {
            return values.size() == 0 || updateWhere(values, "_id = ?", new String[]{String.valueOf(rowId)});
        }
        long newId = insert(values);
        if (newId > 0) {
            builder.getValue().setId(newId);
        }
        return newId > 0;
    }

    /**
     * saveBuilder for each builder, in one transaction.
     */
    public boolean batchSaveBuilders(List<ConversationDbUtil> builders) {
        if (builders == null || builders.isEmpty()) {
            return true;
        }
        SQLiteDatabase db = getDatabase();
        boolean ok = true;
        db.beginTransaction();
        try {
            for (ConversationDbUtil builder : builders) {
                ok &= saveBuilder(builder);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e(TAG, "batchSaveBuilders", e);
            ok = false;
        } finally {
            db.endTransaction();
        }
        return ok;
    }

    /**
     * The chat's row, or null.
     */
    public Conversation findLatestConversation(long chatId, int chatType) {
        return findOneOrdered(chatWhere(chatType), chatArgs(chatId, chatType), "msg_key_one DESC");
    }

    /**
     * The shown chats outside the group assistant: pinned first (latest pin first), then by the
     * latest message.
     */
    public List<Conversation> getConversationList() {
        return findListBy("effective = 1 AND group_assistant_status <> 1", null,
                "is_top DESC, top_timestamp DESC, msg_key_one DESC");
    }

    /**
     * The shown chats folded into the group assistant, latest message first.
     */
    public List<Conversation> getAssistantList() {
        return findListBy("effective = 1 AND group_assistant_status = 1", null, "msg_key_one DESC");
    }

    /**
     * The shown single chats, with the group (2) and topic (6) chats when asked for, latest
     * message first.
     */
    public List<Conversation> getConversationsByTypes(int selectType, boolean includeGroups, boolean includeTopics) {
        StringBuilder types = new StringBuilder("1");
        if (includeGroups) {
            types.append(",2");
        }
        if (includeTopics) {
            types.append(",6");
        }
        List<Conversation> list = findListBy("effective = 1 AND type IN (" + types + ")", null,
                "is_top DESC, top_timestamp DESC, msg_key_one DESC");
        return list == null ? new ArrayList<Conversation>() : list;
    }

    /**
     * The chat's is_top value, 0 when it has no row.
     */
    public int getTopFlag(long chatId, int chatType) {
        Cursor cursor = null;
        try {
            cursor = queryColumns(new String[]{"is_top"}, chatWhere(chatType), chatArgs(chatId, chatType));
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            closeCursor(cursor);
        }
        return 0;
    }

    /**
     * Number of pinned chats.
     */
    public int countTopConversations() {
        return countWhere("is_top = 1", null);
    }

    /**
     * Writes the given top columns to every row.
     */
    public boolean markAsTop(ContentValues values) {
        return updateWhere(values, null, null);
    }

    /**
     * Hides the chat from the lists (effective 0).
     */
    public boolean hideConversation(long chatId, int chatType) {
        ContentValues values = new ContentValues();
        values.put("effective", 0);
        return updateWhere(values, chatWhere(chatType), chatArgs(chatId, chatType));
    }

    /**
     * Hides every chat.
     */
    public boolean deactivateAll() {
        ContentValues values = new ContentValues();
        values.put("effective", 0);
        return updateWhere(values, null, null);
    }

    /**
     * Turns the chat's status -2 into -1.
     */
    public boolean markSendFailed(long chatId, int chatType) {
        ContentValues values = new ContentValues();
        values.put("status", -1);
        return updateWhere(values, chatWhere(chatType) + " AND status = ?",
                new String[]{String.valueOf(chatId), String.valueOf(chatType), "-2"});
    }

    /**
     * Stores the chat's draft text, whether it is a receipt message, and its edit time; a chat
     * with no row yet (never chatted in) gets one that holds its draft, when there is one.
     */
    public boolean storeDraft(long chatId, int chatType, String content, boolean isReceipt, long editTime) {
        ContentValues values = new ContentValues();
        values.put("draft_content", content);
        values.put("draft_is_receipt", isReceipt ? 1 : 0);
        values.put("draft_edit_time", editTime);
        // the conversation as the app holds it has the draft too (the drafts are read from there)
        ChatCache.getInstance().updateChatFromValues(chatId, chatType, values);
        boolean saved = updateWhere(values, chatWhere(chatType), chatArgs(chatId, chatType));
        if (!saved && content != null && !content.isEmpty()) {
            values.put(keyColumn(chatType), chatId);
            values.put("type", chatType);
            saved = insert(values) > 0;
        }
        return saved;
    }

    /**
     * Stores the chat's message scheme.
     */
    public boolean updateScheme(long chatId, int chatType, int scheme) {
        ContentValues values = new ContentValues();
        values.put("scheme", scheme);
        return updateWhere(values, chatWhere(chatType), chatArgs(chatId, chatType));
    }
}
