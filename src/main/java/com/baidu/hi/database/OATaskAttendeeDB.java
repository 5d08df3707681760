/*
 * Stores and reads the members of OA tasks in the "oaattendee" table of the current account's
 * database. attendeeToValues and cursorToAttendee map a TaskMember to a row and back, and the base
 * class reaches them through toValues and fromCursor. Members are built from a task's recipient
 * list: a recipient matching the current user is filled from the account data, other ids from the
 * contact list, and unknown ids keep only their name. syncAttendees writes only when no rows are
 * found, while replaceAttendees deletes the task's rows and writes them again. The read methods
 * turn stored rows back into ContactsSelectSort entries, taking display names from getSortByName.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.models.TaskMember;

import java.util.ArrayList;
import java.util.List;

/**
 * OA任务成员数据读写类
 */
public class OATaskAttendeeDB extends BaseDao {
    /**
     * Column list handed to the base class through getColumns; attendee_id is the only one that
     * attendeeToValues never writes and cursorToAttendee never reads.
     */
    private static final String[] ATTENDEE_COLUMNS = {
            "attendee_id",
            "task_id",
            "imid",
            "name",
            "email",
            "avatar",
            "relationship",
            "type",
            "status"
    };

    @Override
    protected String getTable() {
        return "oaattendee";
    }

    @Override
    protected String[] getColumns() {
        return ATTENDEE_COLUMNS;
    }

    private OATaskAttendeeDB(final String dbName) {
        super(dbName);
    }

    /**
     * Returns one instance per logged-in account, kept in the shared utilsCache under the
     * account's imid string plus a suffix; the second lookup inside the lock stops two threads
     * from each creating one. With a null or empty imid nothing is created and null is returned,
     * so callers must check; reportCall runs in both cases.
     */
    public static OATaskAttendeeDB getInstance() {
        OATaskAttendeeDB retValue = null;
        final String currDbName = AccountUtil.getInstance().getImidString();
        if (null != currDbName && !currDbName.isEmpty()) {
            final String cacheKey = currDbName + "_OATaskActivityDBUtil";
            retValue = (OATaskAttendeeDB) utilsCache.get(cacheKey);
            if (null == retValue) {
                synchronized (OATaskAttendeeDB.class) {
                    retValue = (OATaskAttendeeDB) utilsCache.get(cacheKey);
                    if (null == retValue) {
                        retValue = new OATaskAttendeeDB(currDbName);
                        utilsCache.put(cacheKey, retValue);
                    }
                }
            }
        }
        reportCall(retValue, currDbName, "OATaskActivityDBUtil");
        return retValue;
    }


    /**
     * Generic fields go to named columns: extraString is stored as avatar and extraInt as
     * relationship. cursorToAttendee reverses the same pairs, so both methods must change
     * together. attendee_id is not written.
     */
    public ContentValues attendeeToValues(final TaskMember attendee) {
        final ContentValues retValue = new ContentValues();

        retValue.put("task_id", attendee.taskId);
        retValue.put("imid", attendee.imid);
        retValue.put("name", attendee.name);
        retValue.put("email", attendee.email);
        retValue.put("avatar", attendee.extraString);
        retValue.put("relationship", attendee.extraInt);
        retValue.put("type", attendee.type);
        retValue.put("status", attendee.status);

        return retValue;
    }

    @Override
    public ContentValues toValues(final Object entity) {
        return attendeeToValues((TaskMember) entity);
    }

    @Override
    public Object fromCursor(final Cursor cursor) {
        return cursorToAttendee(cursor);
    }

    /**
     * Columns are looked up by name, so the cursor must contain every one read here; attendee_id
     * is not read, so the returned member carries no row id.
     */
    public TaskMember cursorToAttendee(final Cursor cursor) {
        TaskMember retValue = new TaskMember();

        retValue.taskId = cursor.getLong(cursor.getColumnIndex("task_id"));
        retValue.imid = cursor.getLong(cursor.getColumnIndex("imid"));
        retValue.name = cursor.getString(cursor.getColumnIndex("name"));
        retValue.email = cursor.getString(cursor.getColumnIndex("email"));
        retValue.extraString = cursor.getString(cursor.getColumnIndex("avatar"));
        retValue.extraInt = cursor.getInt(cursor.getColumnIndex("relationship"));
        retValue.type = cursor.getInt(cursor.getColumnIndex("type"));
        retValue.status = cursor.getInt(cursor.getColumnIndex("status"));

        return retValue;
    }

    /**
     * 同步任务接收者
     * @param task 任务
     * @param fromName 未使用
     */
    public void syncAttendees(final OATask task, final String fromName) {
        List<TaskMember> recipientsList = queryAttendees(task.taskId);

        // 仅在尚无成员记录时写入
        if (recipientsList.size() <= 0) {
            // Each recipient with a Baidu id becomes one row whose task_id is the task's local id
            // (taskDbId); type and status are not set in this loop.
            for (ContactsSelectSort item : task.recipients) {
                if (null == item.getBaiduId()) {
                    continue;
                }
                TaskMember recipient = new TaskMember();
                // The current user is found by comparing the recipient id with the account string;
                // only this row also gets the user's email, and the avatar comes from the user's
                // head value.
                if (item.getBaiduId().equals(String.valueOf(AccountUtil.getInstance().getNowUser().account))) {
                    recipient.imid = AccountUtil.getInstance().getNowUser().imid;
                    recipient.name = AccountUtil.getInstance().getNowUser().account;
                    recipient.taskId = task.taskDbId;
                    recipient.email = AccountUtil.getInstance().getNowUser().getEmail();
                    recipient.extraString = AccountUtil.getInstance().getNowUser().head;
                    insertValue(recipient);
                } else {
                    // Contacts give imid and head md5 (stored as avatar) but no email.
                    Friend friend = ContactManager.getInstance().findByBaiduId(item.getBaiduId());
                    if (friend != null) {
                        recipient.imid = friend.imId;
                        recipient.name = friend.baiduId;
                        recipient.taskId = task.taskDbId;
                        recipient.extraString = friend.headMd5;
                        insertValue(recipient);
                    } else {
                        // An id found neither as the user nor as a contact is stored with only its
                        // name and task id.
                        recipient.name = item.getBaiduId();
                        recipient.taskId = task.taskDbId;
                        insertValue(recipient);
                    }
                }
            }
        }
    }

    /**
     * Deleting every row of the task's local id before inserting means repeated calls leave one
     * set of members rather than duplicates. Member details are resolved the same way as in
     * syncAttendees.
     */
    public void replaceAttendees(final OATask task) {
        String whereClause = "task_id =?";
        String[] whereArgs = new String[]{String.valueOf(task.taskDbId)};
        deleteWhere(whereClause, whereArgs);

        for (ContactsSelectSort item : task.recipients) {
            TaskMember attendee = new TaskMember();
            if (item.getBaiduId() != null && item.getBaiduId().equals(String.valueOf(AccountUtil.getInstance().getNowUser().account))) {
                attendee.imid = AccountUtil.getInstance().getNowUser().imid;
                attendee.name = AccountUtil.getInstance().getNowUser().account;
                attendee.taskId = task.taskDbId;
                attendee.email = AccountUtil.getInstance().getNowUser().getEmail();
                attendee.extraString = AccountUtil.getInstance().getNowUser().head;
            } else {
                Friend friend = ContactManager.getInstance().findByBaiduId(item.getBaiduId());
                if (friend != null) {
                    attendee.imid = friend.imId;
                    attendee.name = friend.baiduId;
                    attendee.taskId = task.taskDbId;
                    attendee.extraString = friend.headMd5;
                } else {
                    attendee.name = item.getBaiduId();
                    attendee.taskId = task.taskDbId;
                }
            }
            // Suffix match on the task's creatorName: with creatorName "wang", recipient "wang"
            // gets type 1 and recipient "li" gets type 0.
            if (item.getBaiduId().endsWith(task.creatorName)) {
                attendee.type = 1;
            } else {
                attendee.type = 0;
            }
            insertValue(attendee);
        }
    }

    /**
     * Sets status to 0 on all rows of the local task id; the where clause is built by joining the
     * long id into the SQL text rather than as an argument.
     */
    public void resetAttendeeStatus(final long taskDbId) {
        ContentValues values = new ContentValues();
        values.put("status", "0");
        getHelper().getDatabase().update(getTable(), values, "task_id=" + taskDbId, null);
    }

    /**
     * Sets status 2 on every row matching both the task id and the stored name, so several rows
     * with the same name all change; a null name does nothing.
     */
    public void setAttendeeStatusByName(final long taskDbId, final String name) {
        if (name != null) {
            ContentValues values = new ContentValues();
            values.put("status", String.valueOf(2));
            String whereClause = "task_id =? and name=?";
            String[] whereArgs = new String[]{String.valueOf(taskDbId), name};
            getHelper().getDatabase().update(getTable(), values, whereClause, whereArgs);
        }
    }

    /**
     * Returns all rows of the task with no ordering, since null is passed as the order.
     */
    private List<TaskMember> queryAttendees(final long taskDbId) {
        String whereClause = "task_id=? ";
        String[] whereArgs = new String[]{Long.valueOf(taskDbId).toString()};

        return findListBy(whereClause, whereArgs, null);
    }

    /**
     * Id, avatar and imid come straight from the stored row; getSortByName is called only for its
     * display name, which stays unset for a name that is neither the current user nor a known
     * contact.
     */
    public ArrayList<ContactsSelectSort> getSortsByTaskId(final long taskId) {
        List<TaskMember> recipients = queryAttendees(taskId);
        ArrayList<ContactsSelectSort> list = new ArrayList<>();
        for (TaskMember attendee : recipients) {
            ContactsSelectSort sort = new ContactsSelectSort();
            sort.setBaiduId(attendee.name);
            sort.setHeadMd5(attendee.extraString);
            sort.setFriendId(attendee.imid);
            sort.setDisplayName(getSortByName(attendee.name).getDisplayName());
            list.add(sort);
        }
        return list;
    }

    /**
     * Lookup order is current account first, then contacts; an unknown name yields a sort with
     * only its Baidu id set.
     */
    public ContactsSelectSort getSortByName(final String name) {
        ContactsSelectSort sort = new ContactsSelectSort();
        if (name.equals(String.valueOf(AccountUtil.getInstance().getNowUser().account))) {
            sort.setBaiduId(AccountUtil.getInstance().getNowUser().account);
            sort.setHeadMd5(AccountUtil.getInstance().getNowUser().head);
            sort.setFriendId(AccountUtil.getInstance().getNowUser().imid);
            sort.setDisplayName(AccountUtil.getInstance().getNowUser().getDisplayName());
        } else {
            final Friend friend = ContactManager.getInstance().findByBaiduId(name);
            if (null != friend) {
                sort.setBaiduId(friend.baiduId);
                sort.setHeadMd5(friend.headMd5);
                sort.setFriendId(friend.imId);
                sort.setDisplayName(friend.getShowName());
            } else {
                sort.setBaiduId(name);
            }
        }
        return sort;
    }

    /**
     * Same lookup by imid; an unknown imid yields a sort with only its friend id set.
     */
    public ContactsSelectSort getSortByImid(final long imId) {
        ContactsSelectSort sort = new ContactsSelectSort();
        if (imId == AccountUtil.getInstance().getNowUser().imid) {
            sort.setBaiduId(AccountUtil.getInstance().getNowUser().account);
            sort.setHeadMd5(AccountUtil.getInstance().getNowUser().head);
            sort.setFriendId(AccountUtil.getInstance().getNowUser().imid);
            sort.setDisplayName(AccountUtil.getInstance().getNowUser().getDisplayName());
        } else {
            final Friend friend = ContactManager.getInstance().findByImid(imId);
            if (null != friend) {
                sort.setBaiduId(friend.baiduId);
                sort.setHeadMd5(friend.headMd5);
                sort.setFriendId(friend.imId);
                sort.setDisplayName(friend.getShowName());
            } else {
                sort.setFriendId(imId);
            }
        }
        return sort;
    }
}
