/*
 * Stores group-app file transfer tasks, one row per task id, in the group_app_file table of the
 * per-user encrypted group-app database. getInstance caches one DAO per account, and that DAO's
 * key also names the database through GroupAppBaseDBUtil. Entities become ContentValues for writes
 * and are rebuilt from cursor rows for reads, and database access goes through the shared
 * GroupAppCacheHelper.
 */
package com.baidu.hi.group.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.group.bean.GroupAppFileEntity;

import net.sqlcipher.database.SQLiteDatabase;

public class GroupAppFileDBUtil extends GroupAppBaseDBUtil {

    @Override
    protected Object fromCursor(Cursor cursor) {
        return cursorToFile(cursor);
    }

    @Override
    protected ContentValues toValues(Object object) {
        return toContentValues((GroupAppFileEntity) object);
    }

    public GroupAppFileDBUtil(String dbName) {
        super(dbName);
    }

    public static GroupAppFileDBUtil getInstance() {
        String imid = AccountUtil.getInstance().getImidString();
        GroupAppFileDBUtil groupAppFileDbUtil = null;
        // With no account id, null is returned and nothing is cached.
        if (imid != null && !imid.isEmpty()) {
            String instanceKey = imid + "_GroupAppFileDBUtil";
            // Double-checked: the second lookup under the class lock keeps two first callers from
            // building two DAOs for one key.
            groupAppFileDbUtil = (GroupAppFileDBUtil) utilsCache.get(instanceKey);
            if (groupAppFileDbUtil == null) {
                synchronized (GroupAppFileDBUtil.class) {
                    groupAppFileDbUtil = (GroupAppFileDBUtil) utilsCache.get(instanceKey);
                    if (groupAppFileDbUtil == null) {
                        // The instance key, for example 1001_GroupAppFileDBUtil for account 1001,
                        // also serves as the database name passed to GroupAppBaseDBUtil.
                        groupAppFileDbUtil = new GroupAppFileDBUtil(instanceKey);
                        utilsCache.put(instanceKey, groupAppFileDbUtil);
                    }
                }
            }
        }
        reportCall(groupAppFileDbUtil, imid, "GroupAppFileDBUtil");
        return groupAppFileDbUtil;
    }

    protected ContentValues toContentValues(GroupAppFileEntity file) {
        ContentValues values = new ContentValues();
        // taskid is the table's non-null primary key, so each task needs its own id.
        values.put("taskid", file.getTaskId());
        values.put("name", file.getName());
        values.put("size", file.getSize());
        values.put("md5", file.getMd5());
        values.put("url", file.getUrl());
        values.put("file_static_path", file.getFileStaticPath());
        // process sits in a REAL column and is read back with getFloat.
        values.put("process", file.getProcess());
        values.put("off_set", file.getOffset());
        values.put("reference_count", file.getReferenceCount());
        values.put("status", file.getStatus());
        values.put("off_chunk", file.getOffchunk());
        values.put("upload_download", file.getUploadOrDownload());
        return values;
    }

    protected GroupAppFileEntity cursorToFile(Cursor cursor) {

        GroupAppFileEntity file = null;

        // Reads the cursor's current row by column name, so every name in fileColumns must be
        // present in the cursor; a null cursor gives null.
        if (cursor != null) {
            file = new GroupAppFileEntity();
            int index;
            index = cursor.getColumnIndex("taskid");
            file.setTaskId(cursor.getString(index));
            index = cursor.getColumnIndex("name");
            file.setName(cursor.getString(index));
            index = cursor.getColumnIndex("size");
            file.setSize(cursor.getLong(index));
            index = cursor.getColumnIndex("md5");
            file.setMd5(cursor.getString(index));
            index = cursor.getColumnIndex("url");
            file.setUrl(cursor.getString(index));
            index = cursor.getColumnIndex("file_static_path");
            file.setFileStaticPath(cursor.getString(index));
            index = cursor.getColumnIndex("process");
            file.setProcess(cursor.getFloat(index));
            index = cursor.getColumnIndex("off_set");
            file.setOffset(cursor.getLong(index));
            index = cursor.getColumnIndex("reference_count");
            file.setReferenceCount(cursor.getInt(index));
            index = cursor.getColumnIndex("status");
            file.setStatus(cursor.getInt(index));
            index = cursor.getColumnIndex("off_chunk");
            file.setOffchunk(cursor.getInt(index));
            index = cursor.getColumnIndex("upload_download");
            file.setUploadOrDownload(cursor.getInt(index));
        }

        return file;
    }

    @Override
    protected String[] getColumns() {
        return fileColumns;
    }

    @Override
    protected String getTable() {
        return "group_app_file";
    }

    @Override
    protected SQLiteDatabase getDatabase() {
        return getHelper().getDatabase();
    }

    /**
     * Matches the group_app_file schema created in GroupAppCacheHelper.onCreate, column for column
     * and in the same order.
     */
    private static final String[] fileColumns = new String[]{
            "taskid",
            "name",
            "size",
            "md5",
            "url",
            "file_static_path",
            "process",
            "off_set",
            "reference_count",
            "status",
            "off_chunk",
            "upload_download",
    };
}
