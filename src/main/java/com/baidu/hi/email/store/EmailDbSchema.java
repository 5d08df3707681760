/*
 * Defines the schema of two SQLCipher databases and the helpers that open them:
 * EmailDatabaseHelper builds the main database with Message, Attachment, Mailbox, Account,
 * Calendar and CalendarAttachment tables, and BodyDatabaseHelper builds a separate database
 * holding Body and CalendarBody. Both helpers are at schema version 2; a fresh database gets every
 * table in onCreate, while one created at version 1 gets only the calendar tables in onUpgrade.
 * The recreate methods wipe a database by dropping each table and running the same create method
 * again, so created and recreated layouts match.
 */
package com.baidu.hi.email.store;

import android.content.Context;

import com.baidu.hi.utils.LogUtil;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * description: store db启动库
 */
final class EmailDbSchema {

    /**
     * Log tag, the class's simple name, shared by both helpers.
     */
    static final String TAG = EmailDbSchema.class.getSimpleName();

    /**
     * Opens the main mail database; the null passed to the superclass means no custom cursor
     * factory is used.
     */
    static class EmailDatabaseHelper extends SQLiteOpenHelper {
        final Context mContext;

        EmailDatabaseHelper(Context context, String name) {
            // Version 2 is what onUpgrade compares against; raising it requires a new oldVersion
            // branch in each helper, or existing installs keep the old layout.
            super(context, name, null, 2);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LogUtil.d(TAG, "Message db created");
            createMessageTable(db);
            createAttachmentTable(db);
            createMailboxTable(db);
            createAccountTable(db);
            createCalendarTable(db);
            createCalendarAttachmentTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version 1 database already has Message, Attachment, Mailbox and Account, so only
            // the two calendar tables are added; the create statements have no "if not exists", so
            // running this where they already exist would fail.
            if (oldVersion < 2) {
                createCalendarTable(db);
                createCalendarAttachmentTable(db);
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }
    }

    /**
     * Body content lives in its own database file with its own version counter, also 2, so it is
     * upgraded independently of the main database.
     */
    static class BodyDatabaseHelper extends SQLiteOpenHelper {

        BodyDatabaseHelper(Context context, String name) {
            super(context, name, null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            createBodyTable(db);
            createCalendarBodyTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Delegates to upgradeCalendarBody, which adds the CalendarBody table for databases
            // older than version 2.
            upgradeCalendarBody(db, oldVersion, newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {

        }
    }

    /**
     * Drops and recreates every main table, discarding all rows; the order carries no dependency
     * since no table declares a foreign key.
     */
    static void recreateMainTables(SQLiteDatabase db) {

        recreateAccountTable(db);
        recreateMailboxTable(db);
        recreateMessageTable(db);
        recreateAttachmentTable(db);
        recreateCalendarTable(db);
        recreateCalendarAttachmentTable(db);
    }


    /**
     * Same reset for the body database, clearing both message and calendar bodies.
     */
    static void recreateBodyTables(SQLiteDatabase db) {
        recreateBodyTable(db);
        recreateCalendarBodyTable(db);
    }

    /**
     * Message rows point to their Mailbox and Account through the integer mailboxKey and
     * accountKey columns; no foreign key constraint ties them, so consistency is up to the code
     * that writes them.
     */
    static void createMessageTable(SQLiteDatabase db) {
        String createMessage = "create table Message" +
                " (_id integer primary key autoincrement, "
                + "displayName text, "
                + "timeStamp integer, "
                + "subject text, "
                + "flagRead integer, "
                + "flagLoaded integer, "
                + "flagFavorite integer, "
                + "flagAttachment integer, "
                + "flags integer, "
                + "clientId integer, "
                + "messageId text, "
                + "serverId text, "
                + "mailboxKey integer, "
                + "accountKey integer, "
                + "fromList text, "
                + "toList text, "
                + "ccList text, "
                + "bccList text, "
                + "replyToList text, "
                + "meetingInfo text, "
                + "snippet text, "
                + "protocolSearchInfo text, "
                + "threadTopic text, "
                + "syncData text, "
                + "flagSeen integer, "
                + "mainMailboxKey integer"
                +                ");";
        db.execSQL(createMessage);
        // For message list order-by timestamp query
        db.execSQL("create index message_timeStamp on Message (timeStamp);");
        // For message list filter-by-read query
        db.execSQL("create index message_flagRead on Message (flagRead);");
        // Supports filtering messages by whether their full content has been loaded.
        db.execSQL("create index message_flagLoaded on Message (flagLoaded);");
        // For message list query by mailbox
        db.execSQL("create index message_mailboxKey on Message (mailboxKey);");

    }

    /**
     * Calendar follows the Message layout for calendar items, drops the mailbox and read flags,
     * and adds start, end, lastModifiedTime, location and calendarUid.
     */
    static void createCalendarTable(SQLiteDatabase db) {
        String createMessage = "create table Calendar" +
                " (_id integer primary key autoincrement, "
                + "displayName text, "
                + "timeStamp integer, "
                + "subject text, "
                + "flagLoaded integer, "
                + "flagAttachment integer, "
                + "serverId text, "
                + "flags integer, "
                + "accountKey integer, "
                + "fromList text, "
                + "toList text, "
                + "ccList text, "
                + "bccList text, "
                + "replyToList text, "
                + "meetingInfo text, "
                + "start integer, "
                + "end integer,"
                + "lastModifiedTime integer,"
                + "location text, "
                + "calendarUid text"
                + ");";
        db.execSQL(createMessage);
        // For message list order-by timestamp query
        db.execSQL("create index calendar_timeStamp on Calendar (timeStamp);");

        // Index for looking up a calendar entry by its calendarUid.
        db.execSQL("create index calendar_calendarUid on Calendar (calendarUid);");
    }

    /**
     * A failing drop, such as a missing table, is only printed so the create still runs; SQLite
     * drops a table's indexes along with it, which lets the create index statements succeed again.
     */
    private static void recreateMessageTable(SQLiteDatabase db) {
        try {
            db.execSQL("drop table Message");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        createMessageTable(db);
    }

    private static void recreateCalendarTable(SQLiteDatabase db) {
        try {
            db.execSQL("drop table Calendar");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        createCalendarTable(db);
    }

    /**
     * Account has no secondary index; rows are reached by _id.
     */
    static void createAccountTable(SQLiteDatabase db) {
        String createMessage = "create table Account" +
                " (_id integer primary key autoincrement, "
                + "displayName text, "
                + "emailAddress text, "
                + "syncKey text, "
                + "syncLookback integer, "
                + "syncInterval text, "
                + "hostAuthKeyRecv integer, "
                + "hostAuthKeySend integer, "
                + "flags integer, "
                + "isDefault integer, "
                + "compatibilityUuid text, "
                + "senderName text, "
                + "ringtoneUri text, "
                + "protocolVersion text, "
                + "newMessageCount integer, "
                + "securityFlags integer, "
                + "securitySyncKey text, "
                + "signature text, "
                + "policyKey integer, "
                + "maxAttachmentSize integer, "
                + "pingDuration integer"
                +                ");";
        db.execSQL(createMessage);

    }

    private static void recreateAccountTable(SQLiteDatabase db) {
        try {
            db.execSQL("drop table Account");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        createAccountTable(db);
    }

    static void createMailboxTable(SQLiteDatabase db) {
        // In Mailbox the message counters and notification bookkeeping columns default to 0, so
        // inserts that omit them start from zero rather than null.
        String createMessage = "create table Mailbox" +
                " (_id integer primary key autoincrement, "
                + "displayName text, "
                + "serverId text, "
                + "parentServerId text, "
                + "parentKey integer, "
                + "accountKey integer, "
                + "type integer, "
                + "delimiter integer, "
                + "syncKey text, "
                + "syncLookback integer, "
                + "syncInterval integer, "
                + "syncTime integer, "
                + "unreadCount integer, "
                + "flagVisible integer, "
                + "flags integer, "
                + "visibleLimit integer, "
                + "syncStatus text, "
                + "messageCount integer not null default 0, "
                + "lastTouchedTime integer default 0, "
                + "uiSyncStatus integer default 0, "
                + "uiLastSyncResult integer default 0, "
                + "lastNotifiedMessageKey integer not null default 0, "
                + "lastNotifiedMessageCount integer not null default 0, "
                + "totalCount integer, "
                + "hierarchicalName text, "
                + "lastFullSyncTime integer"
                +                ");";
        db.execSQL(createMessage);
        // Indexes serverId and accountKey for finding a mailbox by server id and by owning
        // account.
        db.execSQL("create index mailbox_serverId on "
                + "Mailbox (serverId)");
        db.execSQL("create index mailbox_accountKey on "
                + "Mailbox (accountKey)");

    }

    private static void recreateMailboxTable(SQLiteDatabase db) {
        try {
            db.execSQL("drop table Mailbox");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        createMailboxTable(db);
    }

    static void createAttachmentTable(SQLiteDatabase db) {
        String createAttachment = "create table "
                + "Attachment"
                + " ("
                + "_id"
                + " integer primary key autoincrement, "
                + "fileName text, "
                + "mimeType text, "
                + "size integer, "
                + "contentId text, "
                + "contentUri text, "
                + "messageKey integer, "
                + "location text, "
                + "encoding text, "
                + "content text, "
                + "flags integer, "
                + "content_bytes blob, "
                + "accountKey integer, "
                + "uiState integer, "
                + "uiDestination integer, "
                + "uiDownloadedSize integer, "
                + "cachedFile text, "
                + "attachmentServerId text, "
                + "inline integer" + ");";
        db.execSQL(createAttachment);
        db.execSQL("create index "
                + "attachment_"
                + "messageKey on Attachment"
                + " (messageKey);");
    }

    /**
     * Same columns as Attachment, kept in a separate table so calendar and mail attachments are
     * stored and cleared separately.
     */
    static void createCalendarAttachmentTable(SQLiteDatabase db) {
        String createAttachment = "create table "
                + "CalendarAttachment"
                + " ("
                + "_id"
                + " integer primary key autoincrement, "
                + "fileName text, "
                + "mimeType text, "
                + "size integer, "
                + "contentId text, "
                + "contentUri text, "
                + "messageKey integer, "
                + "location text, "
                + "encoding text, "
                + "content text, "
                + "flags integer, "
                + "content_bytes blob, "
                + "accountKey integer, "
                + "uiState integer, "
                + "uiDestination integer, "
                + "uiDownloadedSize integer, "
                + "cachedFile text, "
                + "attachmentServerId text, "
                + "inline integer" + ");";
        db.execSQL(createAttachment);
        // Index names share one namespace per database, hence the calendarattachment_ prefix
        // distinct from attachment_messageKey.
        db.execSQL("create index "
                + "calendarattachment_"
                + "messageKey on CalendarAttachment"
                + " (messageKey);");
    }

    private static void recreateAttachmentTable(SQLiteDatabase db) {
        try {
            db.execSQL("drop table Attachment");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        createAttachmentTable(db);
    }

    private static void recreateCalendarAttachmentTable(SQLiteDatabase db) {
        try {
            db.execSQL("drop table CalendarAttachment");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        createCalendarAttachmentTable(db);
    }


    private static void recreateBodyTable(SQLiteDatabase db) {
        try {
            db.execSQL("drop table Body");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        createBodyTable(db);
    }

    /**
     * Body holds HTML and plain-text content, reply text and quoting data for a message, found
     * through the messageKey index.
     */
    static void createBodyTable(SQLiteDatabase db) {
        String createMessage = "create table Body" +
                " (_id integer primary key autoincrement, "
                + "messageKey integer, "
                + "accountKey integer, "
                + "htmlContent text, "
                + "textContent text, "
                + "htmlReply text, "
                + "textReply text, "
                + "sourceMessageKey text, "
                + "introText text, "
                + "quotedTextStartPos integer"
                +                ");";
        db.execSQL(createMessage);

        db.execSQL("create index "
                + "body_"
                + "messageKey on Body"
                + " (messageKey);");
    }

    private static void recreateCalendarBodyTable(SQLiteDatabase db) {
        try {
            db.execSQL("drop table CalendarBody");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        createCalendarBodyTable(db);
    }

    /**
     * CalendarBody repeats the Body columns in the body database for calendar items, with its own
     * index name.
     */
    static void createCalendarBodyTable(SQLiteDatabase db) {
        String createMessage = "create table CalendarBody" +
                " (_id integer primary key autoincrement, "
                + "messageKey integer, "
                + "accountKey integer, "
                + "htmlContent text, "
                + "textContent text, "
                + "htmlReply text, "
                + "textReply text, "
                + "sourceMessageKey text, "
                + "introText text, "
                + "quotedTextStartPos integer"
                +                ");";
        db.execSQL(createMessage);

        db.execSQL("create index "
                + "calendarbody_"
                + "messageKey on CalendarBody"
                + " (messageKey);");
    }

    /**
     * newVersion is not consulted: any database below version 2 gets the CalendarBody table, and
     * the Body table is expected to exist already.
     */
    static void upgradeCalendarBody(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            createCalendarBodyTable(db);
        }
    }
}
