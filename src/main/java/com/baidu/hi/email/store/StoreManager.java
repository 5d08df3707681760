/*
 * Stores email data in two encrypted SQLCipher databases, reached through one shared instance:
 * accounts, mailboxes, messages, calendar entries and their attachments in a main database, and
 * message and calendar bodies in a separate body database. Both databases are opened together on
 * first use, with the Context and password from init, so init must run before any store call. Save
 * paths insert a row and then query it back to learn the _id the database assigned. Bodies and
 * attachments are then stored with that _id as their messageKey, and lookups rebuild the same
 * objects from the first matching row or return null. The class also builds the on-disk attachment
 * directories and clears them together with the tables.
 */
package com.baidu.hi.email.store;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;

import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

public class StoreManager {
    /**
     * Main database, EMessage.db, holding the Account, Mailbox, Message, Calendar, Attachment and
     * CalendarAttachment tables; null until openDatabase runs, and null again after
     * deleteDatabases.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Body database, EBody.db, holding the Body and CalendarBody tables; it is assigned only
     * inside openDatabase, so every body method calls openDatabase first even though it then uses
     * this field.
     */
    private SQLiteDatabase bodyDatabase;
    /**
     * Set only while still null, so the first init call with a non-null context fixes it and later
     * calls keep that context.
     */
    private Context mContext = null;
    /**
     * Key handed to getWritableDatabase for both databases; init replaces it on every call, but it
     * only takes effect the next time the databases are opened.
     */
    private String password;

    /**
     * Guards opening, resetting and clearing of the two database fields; Java monitors are
     * reentrant, so openDatabase can call deleteOldDatabases while already holding this lock.
     */
    private static final Object LOCK = new Object();

    StoreManager() {
    }

    /**
     * INSTANCE is created when getInstance first touches this holder class, and class
     * initialization guarantees it is created once even if the first calls race.
     */
    private static class InstanceHolder {
        /**
         * The instance keeps a Context in a static field, which lint would otherwise report.
         */
        @SuppressLint("StaticFieldLeak")
        static final StoreManager INSTANCE = new StoreManager();
    }

    public static StoreManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Must run before any store method, because openDatabase reads both the saved context and the
     * password.
     */
    public void init(Context context, String pwd) {
        if (mContext == null) {
            mContext = context;
        }
        password = pwd;
    }

    /**
     * Builds a single record with empty parentId and displayName and passes it to insertMailboxes;
     * if the mailbox already exists the filter drops it, nothing is inserted, and the result is
     * still true.
     */
    private boolean createMailbox(int accountId, String serverId) {
        ArrayList<FolderRecord> folderRecords = new ArrayList<FolderRecord>(1);
        FolderRecord folderRecord = new FolderRecord();
        folderRecord.setAccountId(accountId);
        folderRecord.setServerId(serverId);
        folderRecord.setParentId("");
        folderRecord.setDisplayName("");
        folderRecords.add(folderRecord);
        return insertMailboxes(folderRecords);
    }

    /**
     * Returns true once the loop finishes, including when filtering left nothing to insert.
     * Returns false only when SQLite throws, in which case the transaction is never marked
     * successful and no row of the batch is kept.
     */
    private boolean insertMailboxes(ArrayList<FolderRecord> folderRecords) {
        // Existence checks run before the transaction starts, one query per record.
        folderRecords = filterNewMailboxes(folderRecords);
        SQLiteStatement insertMailbox = null;
        try {
            SQLiteDatabase db = openDatabase(mContext);
            // One compiled statement is rebound and executed for each record, so the SQL is parsed
            // once per batch.
            insertMailbox = db.compileStatement("insert into Mailbox " +
                    "(accountKey,serverId,displayName,parentServerId)" +
                    "values(?, ?,?,?)");
            // The transaction starts only after the statement compiled, so a compile failure never
            // leaves a transaction open.
            db.beginTransaction();
            try {
                for(FolderRecord folderRecord : folderRecords) {
                    insertMailbox.bindLong(1, folderRecord.getAccountId());
                    insertMailbox.bindString(2, folderRecord.getServerId());
                    insertMailbox.bindString(3, folderRecord.getDisplayName());
                    insertMailbox.bindString(4, folderRecord.getParentId());
                    insertMailbox.executeInsert();
                }
                // Reached only if every insert succeeded; endTransaction in the finally then
                // commits, and without this call it rolls everything back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The statement is released on both the success path and the exception path.
            if (insertMailbox != null) {
                insertMailbox.close();
            }
        }
    }

    /**
     * Returns a new list in input order that holds only records with no matching account and
     * serverId row; the input list is not changed.
     */
    private ArrayList<FolderRecord> filterNewMailboxes(ArrayList<FolderRecord> folderRecords) {
        ArrayList<FolderRecord> newFolderRecords = new ArrayList<FolderRecord>();
        for(FolderRecord folderRecord : folderRecords) {
            if (!mailboxExists(folderRecord)) {
                newFolderRecords.add(folderRecord);
            }
        }
        return newFolderRecords;
    }

    private boolean mailboxExists(FolderRecord folderRecord) {
        return queryMailbox(folderRecord.getAccountId(), folderRecord.getServerId()) != null;
    }

    /**
     * Matches on account and serverId and builds a record from the first row only. Returns null
     * when the database is not open, no row matches, or SQLite throws. The accountId in the result
     * comes from the argument, not from the row.
     */
    private FolderRecord queryMailbox(int accountId, String serverId) {
        SQLiteDatabase db = openDatabase(mContext);
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("Mailbox", new String[]{
                            "accountKey",
                            "_id",
                            "serverId",
                            "displayName",
                            "parentServerId"
                    },
                    "accountKey=? and serverId=?",
                    new String[]{String.valueOf(accountId), serverId}, null, null, null);
            if (cursor == null) {
                return null;
            }
            // moveToFirst on an empty cursor leaves it past the end, so the isAfterLast check
            // below handles the no-match case.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                FolderRecord folderRecord = new FolderRecord();
                folderRecord.setAccountId(accountId);
                folderRecord.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                folderRecord.setServerId(cursor.getString(cursor.getColumnIndex("serverId")));
                folderRecord.setDisplayName(cursor.getString(cursor.getColumnIndex("displayName")));
                folderRecord.setParentId(cursor.getString(cursor.getColumnIndex("parentServerId")));
                return folderRecord;
            }
            return null;
        } catch (SQLiteException e) {
            return null;
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * When no row exists, inserts one and calls itself again to read back the new row with its
     * assigned _id; a reported insert failure yields null. Example: account 5 with serverId
     * "INBOX" missing: the query returns null, createMailbox inserts (5, "INBOX"), and the second
     * call returns that row.
     */
    FolderRecord getOrCreateMailbox(int accountId, String serverId) {
        FolderRecord folderRecord = queryMailbox(accountId, serverId);
        if (folderRecord == null) {
            if (createMailbox(accountId, serverId)) {
                folderRecord = getOrCreateMailbox(accountId, serverId);
            } else {
                folderRecord = null;
            }
        }
        return folderRecord;
    }

    /**
     * Gives one record per serverId that exists or could be created, in input order. Entries whose
     * creation reports failure are skipped, so the list can be shorter than the array, and a null
     * array gives an empty list.
     */
    ArrayList<FolderRecord> getOrCreateMailboxes(int accountId, String serverIds[]) {
        ArrayList<FolderRecord> folderRecords = new ArrayList<FolderRecord>();

        if (serverIds != null) {
            for (String serverId : serverIds) {
                FolderRecord folderRecord = queryMailbox(accountId, serverId);
                if (folderRecord != null) {
                    folderRecords.add(folderRecord);
                } else if (createMailbox(accountId, serverId)) {
                    // Reads the new row back through getOrCreateMailbox to pick up the _id the
                    // insert assigned.
                    folderRecord = getOrCreateMailbox(accountId, serverId);
                    folderRecords.add(folderRecord);
                }
            }
        }
        return folderRecords;
    }

    /**
     * Inserts only the address, then reads the row back to get its _id; returns null if the insert
     * throws. It is reached from getOrCreateAccount after the lookup found nothing.
     */
    private EmailAccount insertAccount(String emailAddress) {
        EmailAccount account = null;
        SQLiteDatabase db = openDatabase(mContext);
        ContentValues contentValues = new ContentValues();
        contentValues.put("emailAddress", emailAddress);
        try {
            db.insert("Account", null, contentValues);
        } catch (SQLiteException e) {
            return account;
        }
        account = queryAccount(emailAddress);
        return account;
    }

    /**
     * Returns the first row whose address is exactly equal, or null when none matches, the
     * database is not open, or SQLite throws.
     */
    private EmailAccount queryAccount(String emailAddress) {
        SQLiteDatabase db = openDatabase(mContext);
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("Account", new String[]{
                            "_id",
                            "emailAddress"
                    },
                    "emailAddress=?",
                    new String[]{emailAddress}, null, null, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                EmailAccount account = new EmailAccount();
                account.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                account.setEmailAddress(cursor.getString(cursor.getColumnIndex("emailAddress")));
                return account;
            }
            return null;
        } catch (SQLiteException e) {
            return null;
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Writes only the header columns; the body and attachments are stored separately by
     * saveMessage. getFolderId fills mailboxKey and getInternetMessageId fills messageId, the keys
     * queryMessage uses to find this row again. Returns false only when insert throws.
     */
    private boolean insertMessage(EmailMessage message) {
        SQLiteDatabase db = openDatabase(mContext);
        ContentValues contentValues = new ContentValues();
        contentValues.put("accountKey", message.getAccountId());
        contentValues.put("mailboxKey", message.getFolderId());
        contentValues.put("messageId", message.getInternetMessageId());
        contentValues.put("serverId", message.getServerId());
        contentValues.put("subject", message.getSubject());
        contentValues.put("flags", message.getFlags());
        contentValues.put("fromList", message.getSender());
        contentValues.put("toList", message.getToRecipients());
        contentValues.put("ccList", message.getCcRecipients());
        contentValues.put("bccList", message.getBccRecipients());
        contentValues.put("replyToList", message.getReplyTo());
        contentValues.put("timeStamp", message.getTimeStamp());
        contentValues.put("flagAttachment", message.getAttachmentCount());
        try {
            db.insert("Message", null, contentValues);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Column mapping differs from the getter names: getDisplayName is stored as calendarUid and
     * getCachedFile as location. queryCalendar reverses both, so the two methods must change
     * together.
     */
    private boolean insertCalendar(CachedAttachment calendar) {
        SQLiteDatabase db = openDatabase(mContext);
        ContentValues contentValues = new ContentValues();
        contentValues.put("calendarUid", calendar.getDisplayName());
        contentValues.put("start", calendar.getStartTime());
        contentValues.put("end", calendar.getEndTime());
        contentValues.put("lastModifiedTime", calendar.getLastUpdateTime());
        contentValues.put("location", calendar.getCachedFile());
        contentValues.put("accountKey", calendar.getAccountId());
        contentValues.put("subject", calendar.getSubject());
        contentValues.put("fromList", calendar.getSender());
        contentValues.put("toList", calendar.getToRecipients());
        contentValues.put("ccList", calendar.getCcRecipients());
        contentValues.put("bccList", calendar.getBccRecipients());
        contentValues.put("replyToList", calendar.getReplyTo());
        contentValues.put("timeStamp", calendar.getTimeStamp());
        contentValues.put("flagAttachment", calendar.getAttachmentCount());
        contentValues.put("serverId", calendar.getServerId());
        try {
            db.insert("Calendar", null, contentValues);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Order matters: the Message row must exist and be read back before the body and attachments
     * are stored, because both use its assigned _id as messageKey. Once the row is found the
     * method returns true, since failures of the body and attachment inserts are not reported
     * back.
     */
    boolean saveMessage(EmailMessage message) {
        // 首先修改emailMessage数据结构
        if (message.getContent() != null && message.getContent().getContentLength() > 512000) {
            message.markBodyLoaded();
        }

        // Message插入到数据库
        if (!insertMessage(message)) {
            return false;
        }
        // 查询刚刚插入的message内容
        EmailMessage emailMessage = queryMessage(message.getAccountId(), message.getFolderId(), message.getInternetMessageId());
        if (emailMessage == null) {
            return false;
        }
        // 设置messageID
        message.setId(emailMessage.getId());

        // 写html到文件
        // 插入body到数据库
        EmailMessageBody body = message.getContent();
        if (body != null) {
            // 插入body到数据库中
            body.setBodyState(message.getId());
            body.setBodySize(message.getAccountId());

            // Example: a length of 600000 exceeds 512000, so writeHtmlFile runs and both contents
            // become empty strings. Since the HTML is then "" rather than null, insertBody stores
            // an empty htmlContent and no textContent.
            if (body.getContentLength() > 512000) {
                message.writeHtmlFile();
                body.setHtmlContent("");
                body.setTextContent("");
            }
            StoreManager.getInstance().insertBody(body);

        }

        // 插入attachments到数据库中
        if (!((message.getAttachmentList()).isEmpty())) {
            for (HiEmailAttachment attachment : message.getAttachmentList()) {
                // For attachments, setUiState holds the owning message id, which insertAttachments
                // binds as messageKey.
                attachment.setUiState(message.getId());
                attachment.setLocation(message.getLocation());
            }
            insertAttachments(message.getAttachmentList());
            // 获取附件信息
            ArrayList<HiEmailAttachment> attachmentList = queryAttachments(message);
            message.setAttachments(attachmentList);
        }

        return true;
    }
    
    /**
     * Mirrors saveMessage for calendar entries, using the Calendar, CalendarBody and
     * CalendarAttachment tables. The entry is found again by account and display name, which
     * insertCalendar stored as calendarUid.
     */
    boolean saveCalendar(CachedAttachment calendar) {
        // 首先修改emailMessage数据结构
        if (calendar.getContent() != null && calendar.getContent().getContentLength() > 512000) {
            calendar.markBodyLoaded();
        }

        // Message插入到数据库
        if (!insertCalendar(calendar)) {
            return false;
        }

        // 查询刚刚插入的message内容
        CachedAttachment savedCalendar = queryCalendar(calendar.getAccountId(),
                                    calendar.getDisplayName());
        if (savedCalendar == null) {
            return false;
        }
        calendar.setId(savedCalendar.getId());

        // 写html到文件
        // 插入body到数据库
        EmailMessageBody body = calendar.getContent();
        if (body != null) {
            // 插入body到数据库中
            body.setBodyState(calendar.getId());
            body.setBodySize(calendar.getAccountId());

            if (body.getContentLength() > 512000) {
                calendar.writeHtmlFile();
                body.setHtmlContent("");
                body.setTextContent("");
            }
            StoreManager.getInstance().insertCalendarBody(body);
        }

        // 插入attachments到数据库中
        if (!((calendar.getAttachmentList()).isEmpty())) {
            for (HiEmailAttachment attachment : calendar.getAttachmentList()) {
                // setUiState carries the calendar row id, which insertCalendarAttachments binds as
                // messageKey.
                attachment.setUiState(calendar.getId());
                attachment.setLocation(calendar.getLocation());
            }
            insertCalendarAttachments(calendar.getAttachmentList());
            // 获取附件信息
            ArrayList<HiEmailAttachment> attachmentList = queryCalendarAttachments(calendar);
            calendar.setAttachments(attachmentList);
        }

        return true;
    }
    /**
     * Updates only the flags column of the row matching account and _id. The message must already
     * carry its database _id, for example from saveMessage or a query. true means nothing threw,
     * not that a row changed, because the update count is not checked.
     */
    boolean updateMessageFlags(EmailMessage message) {
        SQLiteDatabase db = openDatabase(mContext);
        ContentValues values = new ContentValues();
        values.put("flags", message.getFlags());
        try {
            db.update("Message", values, "accountKey=? and "
                            + "_id=? ",
                    new String[]{String.valueOf(message.getAccountId()),
                            String.valueOf(message.getId())});
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * openDatabase runs only to make sure bodyDatabase is open; the insert goes to the body
     * database. HTML takes precedence: textContent is written only when htmlContent is null, so a
     * body with both keeps just the HTML. Exceptions are swallowed and reported as false.
     */
    private boolean insertBody(EmailMessageBody body) {
        SQLiteDatabase db = openDatabase(mContext);
        db = bodyDatabase;
        ContentValues contentValues = new ContentValues();
        contentValues.put("messageKey", body.getBodyState());
        contentValues.put("accountKey", body.getBodySize());
        if(body.getHtmlContent() != null) {
            contentValues.put("htmlContent", body.getHtmlContent());
        } else {
            contentValues.put("textContent", body.getTextContent());
        }
        boolean rst = false;
        try {
            db.insert("Body", null, contentValues);
            rst = true;
        } catch (SQLiteException e) {
        }
        return rst;
    }

    /**
     * Same as insertBody, but the row goes into CalendarBody.
     */
    private boolean insertCalendarBody(EmailMessageBody body) {
        SQLiteDatabase db = openDatabase(mContext);
        db = bodyDatabase;
        ContentValues contentValues = new ContentValues();
        contentValues.put("messageKey", body.getBodyState());
        contentValues.put("accountKey", body.getBodySize());
        if(body.getHtmlContent() != null) {
            contentValues.put("htmlContent", body.getHtmlContent());
        } else {
            contentValues.put("textContent", body.getTextContent());
        }
        boolean rst = false;
        try {
            db.insert("CalendarBody", null, contentValues);
            rst = true;
        } catch (SQLiteException e) {
        }
        return rst;
    }

    /**
     * Loads a full message: header columns first, then its attachments and body through separate
     * queries. accountId and folderId in the result come from the arguments. Null when nothing
     * matches, the database is not open, or SQLite throws.
     */
    private EmailMessage queryMessage(int accountId, int folderId, String messageId) {
        SQLiteDatabase db = openDatabase(mContext);
        if (db == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = db.query("Message", new String[]{
                            "_id",
                            "fromList",
                            "toList", "ccList",
                            "bccList",
                            "replyToList",
                            "subject",
                            "timeStamp",
                            "mailboxKey",
                            "flagAttachment",
                            "serverId",
                            "flags"
                    },
                    "accountKey=? and "
                            + "mailboxKey=? and "
                            + "messageId=?",
                    new String[]{String.valueOf(accountId), String.valueOf(folderId), messageId}, null, null, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                EmailMessage emailMessage = new EmailMessage();
                emailMessage.setAccountId(accountId);
                emailMessage.setFolderId(folderId);
                emailMessage.setServerId(cursor.getString(cursor.getColumnIndex("serverId")));
                emailMessage.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                emailMessage.setSender(cursor.getString(cursor.getColumnIndex("fromList")));
                emailMessage.setToRecipients(cursor.getString(cursor.getColumnIndex("toList")));
                emailMessage.setCcRecipients(cursor.getString(cursor.getColumnIndex("ccList")));
                emailMessage.setBccRecipients(cursor.getString(cursor.getColumnIndex("bccList")));
                emailMessage.setReplyTo(cursor.getString(cursor.getColumnIndex("replyToList")));
                emailMessage.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
                emailMessage.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timeStamp")));
                emailMessage.setAttachmentCount(cursor.getInt(cursor.getColumnIndex("flagAttachment")));
                emailMessage.setFlags(cursor.getInt(cursor.getColumnIndex("flags")));
                // The cursor is closed and cleared before the nested queries, so it is not held
                // open during them and the finally block does not close it a second time.
                cursor.close();
                cursor = null;
                emailMessage.setAttachmentList(queryAttachments(emailMessage));
                emailMessage.setContentAndResolve(queryBody(emailMessage.getId()), false);
                return emailMessage;
            }
            return null;
        } catch (SQLiteException e) {
            return null;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up an entry by account and calendarUid and rebuilds it, putting location back into
     * cachedFile and the uid into displayName. Attachments come from CalendarAttachment and the
     * body from CalendarBody.
     */
    CachedAttachment queryCalendar(int accountId, String calendarUid) {
        SQLiteDatabase db = openDatabase(mContext);
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("Calendar", new String[]{
                            "_id",
                            "fromList",
                            "toList",
                            "ccList",
                            "bccList",
                            "replyToList",
                            "subject",
                            "timeStamp",
                            "flagAttachment",
                            "serverId",
                            "start",
                            "end",
                            "lastModifiedTime",
                            "location"
                    },
                    "accountKey=? and "
                            + "calendarUid=?",
                    new String[]{String.valueOf(accountId), String.valueOf(calendarUid)}, null, null, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                CachedAttachment attachment = new CachedAttachment();
                attachment.setAccountId(accountId);
                attachment.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                attachment.setSender(cursor.getString(cursor.getColumnIndex("fromList")));
                attachment.setToRecipients(cursor.getString(cursor.getColumnIndex("toList")));
                attachment.setCcRecipients(cursor.getString(cursor.getColumnIndex("ccList")));
                attachment.setBccRecipients(cursor.getString(cursor.getColumnIndex("bccList")));
                attachment.setReplyTo(cursor.getString(cursor.getColumnIndex("replyToList")));
                attachment.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
                attachment.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timeStamp")));
                attachment.setAttachmentCount(cursor.getInt(cursor.getColumnIndex("flagAttachment")));
                attachment.setStartTime(cursor.getLong(cursor.getColumnIndex("start")));
                attachment.setEndTime(cursor.getLong(cursor.getColumnIndex("end")));
                attachment.setLastUpdateTime(cursor.getLong(cursor.getColumnIndex("lastModifiedTime")));
                attachment.setCachedFile(cursor.getString(cursor.getColumnIndex("location")));
                attachment.setDisplayName(calendarUid);
                attachment.setServerId(cursor.getString(cursor.getColumnIndex("serverId")));
                cursor.close();
                cursor = null;
                attachment.setAttachmentList(queryCalendarAttachments(attachment));
                attachment.setContentAndResolve(queryCalendarBody(attachment.getId()), false);
                return attachment;
            }
            return null;
        } catch (SQLiteException e) {
            return null;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Linear scan that returns the first record whose id equals the given one, or null.
     */
    private FolderRecord findMailboxById(ArrayList<FolderRecord> personalMailboxes, int id) {
        for(FolderRecord folderRecord : personalMailboxes) {
            if (id == folderRecord.getId()) {
                return folderRecord;
            }
        }
        return null;
    }

    /**
     * Finds a message by account and Internet message id within any of the given mailboxes, then
     * sets its folder serverId from the matching record. The list must not be null, because its
     * size sets the number of arguments. Example with mailbox ids 3 and 7: the selection is
     * "accountKey=? and messageId=? and (mailboxKey=? or mailboxKey=?)" with arguments [account,
     * messageId, "3", "7"].
     */
    EmailMessage queryMessageInMailboxes(int accountId, ArrayList<FolderRecord> personalMailboxes, String messageId) {
        SQLiteDatabase db = openDatabase(mContext);
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            StringBuilder folderSql = new StringBuilder();

            folderSql.append("accountKey=? and "
                    + "messageId=? and (");

            // Two fixed arguments plus one per mailbox, filled in the same order as the
            // placeholders are appended.
            String params[] = new String[2 + personalMailboxes.size()];
            params[0] = String.valueOf(accountId);
            params[1] = messageId;
            for(int i=0; i<personalMailboxes.size(); i++) {
                folderSql.append("mailboxKey=?");
                // No " or " is added after the last term, so the group closes directly with ")".
                if (i < personalMailboxes.size() -1) {
                    folderSql.append(" or ");
                }
                params[i+2] = String.valueOf((personalMailboxes.get(i)).getId());
            }
            folderSql.append(")");

            cursor = db.query("Message", new String[]{
                            "_id",
                            "fromList",
                            "toList",
                            "ccList",
                            "bccList",
                            "replyToList",
                            "subject",
                            "timeStamp",
                            "mailboxKey",
                            "flagAttachment",
                            "serverId",
                            "flags"
                    },
                    folderSql.toString(),
                    params, null, null, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                EmailMessage emailMessage = new EmailMessage();
                emailMessage.setAccountId(accountId);
                emailMessage.setFolderId(cursor.getInt(cursor.getColumnIndex("mailboxKey")));
                emailMessage.setServerId(cursor.getString(cursor.getColumnIndex("serverId")));
                emailMessage.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                emailMessage.setSender(cursor.getString(cursor.getColumnIndex("fromList")));
                emailMessage.setToRecipients(cursor.getString(cursor.getColumnIndex("toList")));
                emailMessage.setCcRecipients(cursor.getString(cursor.getColumnIndex("ccList")));
                emailMessage.setBccRecipients(cursor.getString(cursor.getColumnIndex("bccList")));
                emailMessage.setReplyTo(cursor.getString(cursor.getColumnIndex("replyToList")));
                emailMessage.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
                emailMessage.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timeStamp")));
                emailMessage.setAttachmentCount(cursor.getInt(cursor.getColumnIndex("flagAttachment")));
                emailMessage.setFlags(cursor.getInt(cursor.getColumnIndex("flags")));
                cursor.close();
                cursor = null;
                // The query limited mailboxKey to the listed ids, so this maps the found row back
                // to the mailbox record it came from.
                FolderRecord folderRecord = findMailboxById(personalMailboxes, emailMessage.getFolderId());
                if (folderRecord == null) {
                    return null;
                }
                emailMessage.setFolderServerId(folderRecord.getServerId());
                emailMessage.setAttachmentList(queryAttachments(emailMessage));
                emailMessage.setContentAndResolve(queryBody(emailMessage.getId()), false);
                return emailMessage;
            }
            return null;
        } catch (SQLiteException e) {
            return null;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the first Body row for the message id from the body database; the earlier openDatabase
     * call is there only so that bodyDatabase is set. The accountKey column goes into setBodySize
     * and the key argument into setBodyState, matching how insertBody wrote them.
     */
    private EmailMessageBody queryBody(int messageKey) {
        SQLiteDatabase db = openDatabase(mContext);
        db = bodyDatabase;
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("Body", new String[]{
                            "_id",
                            "messageKey",
                            "accountKey",
                            "htmlContent",
                            "textContent"
                    },
                    "messageKey=?",
                    new String[]{String.valueOf(messageKey)}, null, null, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                EmailMessageBody messageBody = new EmailMessageBody();
                messageBody.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                messageBody.setBodyState(messageKey);
                messageBody.setBodySize(cursor.getInt(cursor.getColumnIndex("accountKey")));
                messageBody.setHtmlContent(cursor.getString(cursor.getColumnIndex("htmlContent")));
                messageBody.setTextContent(cursor.getString(cursor.getColumnIndex("textContent")));
                cursor.close();
                cursor = null;
                return messageBody;
            }
            return null;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * CalendarBody counterpart of queryBody, with the same field mapping.
     */
    private EmailMessageBody queryCalendarBody(int messageKey) {
        SQLiteDatabase db = openDatabase(mContext);
        db = bodyDatabase;
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("CalendarBody", new String[]{
                            "_id",
                            "messageKey",
                            "accountKey",
                            "htmlContent",
                            "textContent"
                    },
                    "messageKey=?",
                    new String[]{String.valueOf(messageKey)}, null, null, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                EmailMessageBody messageBody = new EmailMessageBody();
                messageBody.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                messageBody.setBodyState(messageKey);
                messageBody.setBodySize(cursor.getInt(cursor.getColumnIndex("accountKey")));
                messageBody.setHtmlContent(cursor.getString(cursor.getColumnIndex("htmlContent")));
                messageBody.setTextContent(cursor.getString(cursor.getColumnIndex("textContent")));
                cursor.close();
                cursor = null;
                return messageBody;
            }
            return null;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts all attachments in one transaction on the main database. Any SQLiteException rolls
     * the whole batch back and is only printed, so the caller is not told. Bindings:
     * getDownloadedSize is the accountKey, getUiState the messageKey and getCachedFile the
     * attachmentServerId.
     */
    private void insertAttachments(ArrayList<HiEmailAttachment> attachments){
        SQLiteStatement insertAttachment = null;
        try {
            SQLiteDatabase db = openDatabase(mContext);
            insertAttachment = db.compileStatement("insert into Attachment " +
                    "(accountKey,messageKey,attachmentServerId,mimeType,fileName,size,location,contentId,inline)" +
                    "values(?,?,?,?,?,?,?,?,?)");
            db.beginTransaction();
            try {
                for(HiEmailAttachment attachment : attachments) {
                    insertAttachment.bindLong(1, attachment.getDownloadedSize());
                    insertAttachment.bindLong(2, attachment.getUiState());
                    insertAttachment.bindString(3, attachment.getCachedFile());
                    insertAttachment.bindString(4, attachment.getMimeType());
                    insertAttachment.bindString(5, attachment.getFileName());
                    insertAttachment.bindLong(6, attachment.getSize());
                    insertAttachment.bindString(7, attachment.getLocation());
                    // A null contentId is stored as an empty string, so queryAttachments returns
                    // "" rather than null for it.
                    insertAttachment.bindString(8, attachment.getContentId() == null ? "" : attachment.getContentId());
                    // inline is stored as 1 or 0, and queryAttachments treats only 1 as true.
                    insertAttachment.bindLong(9, attachment.isInline() ? 1 : 0);
                    insertAttachment.executeInsert();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (insertAttachment != null) {
                insertAttachment.close();
            }
        }
    }

    /**
     * Same batch insert as insertAttachments, into CalendarAttachment.
     */
    private void insertCalendarAttachments(ArrayList<HiEmailAttachment> attachments){
        SQLiteStatement insertAttachment = null;
        try {
            SQLiteDatabase db = openDatabase(mContext);
            insertAttachment = db.compileStatement("insert into CalendarAttachment " +
                    "(accountKey,messageKey,attachmentServerId,mimeType,fileName,size,location,contentId,inline)" +
                    "values(?,?,?,?,?,?,?,?,?)");
            db.beginTransaction();
            try {
                for(HiEmailAttachment attachment : attachments) {
                    insertAttachment.bindLong(1, attachment.getDownloadedSize());
                    insertAttachment.bindLong(2, attachment.getUiState());
                    insertAttachment.bindString(3, attachment.getCachedFile());
                    insertAttachment.bindString(4, attachment.getMimeType());
                    insertAttachment.bindString(5, attachment.getFileName());
                    insertAttachment.bindLong(6, attachment.getSize());
                    insertAttachment.bindString(7, attachment.getLocation());
                    insertAttachment.bindString(8, attachment.getContentId() == null ? "" : attachment.getContentId());
                    insertAttachment.bindLong(9, attachment.isInline() ? 1 : 0);
                    insertAttachment.executeInsert();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (insertAttachment != null) {
                insertAttachment.close();
            }
        }
    }

    /**
     * Returns every attachment row for the message's account and _id. The result is empty when
     * there are none, and null only when the database is not open or SQLite throws. The stored
     * uiDownloadedSize is read into setState, and the account and message ids are set from the
     * message into the same fields insertAttachments bound them from.
     */
    private ArrayList<HiEmailAttachment> queryAttachments(EmailMessage message) {
        SQLiteDatabase db = openDatabase(mContext);
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("Attachment", new String[]{
                            "_id",
                            "attachmentServerId",
                            "contentId",
                            "mimeType",
                            "fileName",
                            "size",
                            "uiDownloadedSize",
                            "location",
                            "attachmentServerId",
                            "inline"
                    },
                    "accountKey=? and "
                            + "messageKey=?",
                    new String[]{String.valueOf(message.getAccountId()), String.valueOf(message.getId())}, null, null, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            // The list is created before the loop, so a message with no attachment rows gets an
            // empty list rather than null.
            ArrayList<HiEmailAttachment> attachmentList = new ArrayList<HiEmailAttachment>();
            while (!cursor.isAfterLast()) {
                HiEmailAttachment attachment = new HiEmailAttachment();
                attachment.setDownloadedSize(message.getAccountId());
                attachment.setUiState(message.getId());
                attachment.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                attachment.setCachedFile(cursor.getString(cursor.getColumnIndex("attachmentServerId")));
                attachment.setContentId(cursor.getString(cursor.getColumnIndex("contentId")));
                attachment.setMimeType(cursor.getString(cursor.getColumnIndex("mimeType")));
                attachment.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                attachment.setSize(cursor.getInt(cursor.getColumnIndex("size")));
                attachment.setState(cursor.getInt(cursor.getColumnIndex("uiDownloadedSize")));
                attachment.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                boolean inline =  cursor.getInt(cursor.getColumnIndex("inline")) == 1;
                attachment.setInline(inline);
                attachmentList.add(attachment);
                cursor.moveToNext();
            }
            return attachmentList;
        } catch (SQLiteException e) {
            return null;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same as queryAttachments, reading CalendarAttachment, and it also marks each attachment as
     * not in internal storage.
     */
    private ArrayList<HiEmailAttachment> queryCalendarAttachments(EmailMessage message) {
        SQLiteDatabase db = openDatabase(mContext);
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("CalendarAttachment", new String[]{
                            "_id",
                            "attachmentServerId",
                            "contentId",
                            "mimeType",
                            "fileName",
                            "size",
                            "uiDownloadedSize",
                            "location",
                            "attachmentServerId",
                            "inline"
                    },
                    "accountKey=? and "
                            + "messageKey=?",
                    new String[]{String.valueOf(message.getAccountId()), String.valueOf(message.getId())}, null, null, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            ArrayList<HiEmailAttachment> attachmentList = new ArrayList<HiEmailAttachment>();
            while (!cursor.isAfterLast()) {
                HiEmailAttachment attachment = new HiEmailAttachment();
                attachment.setDownloadedSize(message.getAccountId());
                attachment.setUiState(message.getId());
                attachment.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                attachment.setCachedFile(cursor.getString(cursor.getColumnIndex("attachmentServerId")));
                attachment.setContentId(cursor.getString(cursor.getColumnIndex("contentId")));
                attachment.setMimeType(cursor.getString(cursor.getColumnIndex("mimeType")));
                attachment.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
                attachment.setSize(cursor.getInt(cursor.getColumnIndex("size")));
                attachment.setState(cursor.getInt(cursor.getColumnIndex("uiDownloadedSize")));
                attachment.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                boolean inline =  cursor.getInt(cursor.getColumnIndex("inline")) == 1;
                attachment.setInline(inline);
                attachment.setInternalStorage(false);
                attachmentList.add(attachment);
                cursor.moveToNext();
            }
            return attachmentList;
        } catch (SQLiteException e) {
            return null;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves getState into uiDownloadedSize for the row keyed by account (getDownloadedSize),
     * message (getUiState) and _id, the same fields queryAttachments fills. Returns true unless
     * SQLite throws, whether or not a row matched.
     */
    boolean updateAttachmentDownloadedSize(HiEmailAttachment attachment) {
        SQLiteDatabase db = openDatabase(mContext);
        ContentValues values = new ContentValues();
        values.put("uiDownloadedSize", attachment.getState());
        try {
            db.update("Attachment", values,
                    "accountKey=? and "
                            + "messageKey=? and "
                            + "_id=?", new String[]{
                            String.valueOf(attachment.getDownloadedSize()),
                            String.valueOf(attachment.getUiState()),
                            String.valueOf(attachment.getId())});
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * CalendarAttachment counterpart of updateAttachmentDownloadedSize, with the same key mapping.
     */
    public boolean updateCalendarAttachmentDownloadedSize(HiEmailAttachment attachment) {
        SQLiteDatabase db = openDatabase(mContext);
        ContentValues values = new ContentValues();
        values.put("uiDownloadedSize", attachment.getState());
        try {
            db.update("CalendarAttachment", values,
                    "accountKey=? and "
                            + "messageKey=? and "
                            + "_id=?", new String[]{
                            String.valueOf(attachment.getDownloadedSize()),
                            String.valueOf(attachment.getUiState()),
                            String.valueOf(attachment.getId())});
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Internal files directory of the app; null until init has set a context.
     */
    private String getFilesDirPath() {
        return mContext == null ? null : mContext.getFilesDir().getAbsolutePath();
    }

    /**
     * Returns null until init has set a context, although the path itself is built from external
     * storage and does not use the context.
     */
    String getMailDirPath(){
        return mContext == null ? null: Environment.getExternalStorageDirectory() + "/baiduhi/mail";
    }

    String getCalendarDirPath(){
        return mContext == null ? null: Environment.getExternalStorageDirectory() + "/baiduhi/mail/calendar";
    }

    /**
     * Synchronized on this instance, so two callers of this method cannot both miss the account
     * and insert it twice. A null address returns null without touching the database.
     */
    public synchronized EmailAccount getOrCreateAccount(String emailAddress) {
        if (emailAddress == null) {
            return null;
        }
        EmailAccount account  = queryAccount(emailAddress);
        if (account == null) {
            account = insertAccount(emailAddress);
        }
        return account;
    }

    /**
     * Builds the per-message attachment directory under the app files directory and creates it.
     * Example: account 2, folder 9, message 41 gives the files directory plus "/mail/2/9/41".
     * mkdirs also returns false when the directory already exists, so the log line alone does not
     * mean creation failed; the path is returned in every case.
     */
    static String getAttachmentDirPath(int accountId, int folderId, int messageId) {
        String dirPath = getBaseDirPath() + accountId + "/" + folderId + "/" + messageId;
        // 如果缓存目录下没有这个目录，就创建目录
        File attachmentDir = new File(dirPath);
        if (!attachmentDir.mkdirs()) {
            LogUtil.e("StoreManager", "make dirs fail " + attachmentDir.getName());
        }
        return dirPath ;
    }

    /**
     * Goes through the singleton because its callers are static; the trailing slash lets ids be
     * appended directly.
     */
    private static String getBaseDirPath() {
        return getInstance().getFilesDirPath() + "/mail/";
    }

    /**
     * Called from openDatabase with LOCK held, just before both databases are opened. If only one
     * of the two database files exists, that file is deleted so both are created fresh together;
     * when both or neither exist, nothing is removed.
     */
    private void deleteOldDatabases() {
        synchronized (LOCK) {
            if (mDatabase != null) {
                mDatabase = null;
            }
            if (bodyDatabase != null) {
                bodyDatabase = null;
            }
            File messageFile = getContext().getDatabasePath("EMessage.db");
            File bodyFile = getContext().getDatabasePath("EBody.db");
            // Example: EMessage.db present and EBody.db missing deletes EMessage.db, so the next
            // open creates both databases empty.
            if (messageFile.exists() && !bodyFile.exists()) {
                getContext().deleteDatabase("EMessage.db");
            } else if (bodyFile.exists() && !messageFile.exists()) {
                getContext().deleteDatabase("EBody.db");
            }
        }
    }

    /**
     * Closes both databases and deletes their files, naming each journal file as well. Nulling the
     * fields makes the next store call reopen and recreate both through openDatabase.
     */
    public void deleteDatabases(Context context) {
        LogUtil.e("StoreManager", "CipherDB::deleteDatabase. email start");
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
        if (bodyDatabase != null) {
            bodyDatabase.close();
            bodyDatabase = null;
        }

        context.deleteDatabase("EMessage.db");
        context.deleteDatabase("EMessage.db-journal");
        context.deleteDatabase("EBody.db");
        context.deleteDatabase("EBody.db-journal");

        LogUtil.e("StoreManager", "CipherDB::deleteDatabase. email end");
    }

    /**
     * Opens both databases under LOCK on the first call and returns the cached main database
     * afterwards. The body database is opened in the same step, and methods that use bodyDatabase
     * rely on this call having run. Both databases use the password saved by init.
     */
    private SQLiteDatabase openDatabase(Context context) {
        synchronized (LOCK) {
            if (mDatabase != null) {
                return mDatabase;
            }
            // Runs only while mDatabase is still null, which means on the first open or after
            // deleteDatabases.
            deleteOldDatabases();
            mDatabase = new EmailDbSchema.EmailDatabaseHelper(context, "EMessage.db").getWritableDatabase(password);
            bodyDatabase = new EmailDbSchema.BodyDatabaseHelper(context, "EBody.db").getWritableDatabase(password);
            return mDatabase;
        }
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Works depth-first, emptying each subdirectory before deleting it; the given directory itself
     * is kept. Returns false if any delete failed but still goes on with the remaining files. A
     * directory whose listing is null counts as success.
     */
    private boolean deleteContents(File directory) {
        boolean success = true;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    success &= deleteContents(file);
                }
                if (!file.delete()) {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Empties the external mail directory returned by getMailDirPath.
     */
    private boolean deleteMailDirectory() {
        return deleteContents(new File(getMailDirPath()+"/"));
    }

    /**
     * Empties the internal per-message attachment tree returned by getBaseDirPath.
     */
    private boolean deleteBaseDirectory() {
        return deleteContents(new File(getBaseDirPath()));
    }

    /**
     * Recreates the tables in both databases, then empties the external mail directory and the
     * internal attachment tree. Any exception is printed, and the steps after it are skipped.
     */
    public void resetDatabases(Context context) {
        synchronized (LOCK) {
            try {
                mDatabase = openDatabase(context);
                EmailDbSchema.recreateMainTables(mDatabase);
                EmailDbSchema.recreateBodyTables(bodyDatabase);
                deleteMailDirectory();
                deleteBaseDirectory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The Calendar row and its CalendarAttachment rows are removed in one transaction on the main
     * database, and an exception there propagates after the rollback. The CalendarBody row lives
     * in the body database, so it is deleted afterwards, outside that transaction, and failures
     * there are only logged.
     */
    void deleteCalendar(CachedAttachment calendar) {
        SQLiteDatabase db = openDatabase(mContext);
        db.beginTransaction();
        try {
            // step1:先删除当前message
            db.execSQL("delete from Calendar where _id = '"
                    + calendar.getId() + "'");
            // step2:然后删除当干message所关联的attachment
            db.execSQL("delete from CalendarAttachment where messageKey = " + calendar.getId());

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The body database is set by the openDatabase call at the start of this method.
        SQLiteDatabase bodyDb = bodyDatabase;
        try {
            bodyDb.execSQL("delete from CalendarBody where messageKey ="
                    + calendar.getId());
        } catch (Exception e) {
            LogUtil.e("", "Exception", e);
        }
    }
}
