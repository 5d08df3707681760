/*
 * Persists CloudFile entries in the cloud_file table, converting between the entity's public
 * fields and column values for BaseDao, and looks an entry up by its file_id. As with the other
 * DAOs, getInstance hands out one instance per logged-in account from utilsCache, or null when
 * there is no account imid string.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.CloudFile;

public class CloudFileDBUtil extends BaseDao {
    /**
     * Column list BaseDao obtains through getColumns; it names every column readCloudFile reads,
     * _id included.
     */
    private static final String[] COLUMNS = {
            "_id",
            "file_id",
            "file_path",
            "file_name",
            "file_type",
            "file_size",
            "file_cpath",
            "thumb_data",
            "file_desc",
            "file_local"
    };


    @Override
    public Object fromCursor(Cursor cursor) {
        return readCloudFile(cursor);
    }


    @Override
    protected ContentValues toValues(Object object) {
        return toContentValues((CloudFile) object);
    }

    private CloudFileDBUtil(String imidStirng) {
        super(imidStirng);
    }

    /**
     * Double-checked lookup keyed as the imid plus "_CloudFileDBUtil"; the second get inside the
     * lock keeps two threads from both creating and caching an instance.
     */
    public static CloudFileDBUtil getInstance(){
        CloudFileDBUtil cloudFileDBUtil = null;
        String imidStirng = AccountUtil.getInstance().getImidString();
        if(imidStirng != null && !imidStirng.isEmpty() ) {
            String className = CloudFileDBUtil.class.getSimpleName();
            String key = imidStirng + '_' + className;
            cloudFileDBUtil = (CloudFileDBUtil) utilsCache.get(key);
            if (cloudFileDBUtil == null) {
                synchronized (CloudFileDBUtil.class) {
                    cloudFileDBUtil = (CloudFileDBUtil) utilsCache.get(key);
                    if (cloudFileDBUtil == null) {
                        cloudFileDBUtil = new CloudFileDBUtil(imidStirng);
                        utilsCache.put(key, cloudFileDBUtil);
                    }
                }
            }
        }
        reportCall(cloudFileDBUtil, imidStirng, CloudFileDBUtil.class.getSimpleName());
        return cloudFileDBUtil;
    }


    /**
     * Every field except id is written, because _id is assigned by the database; file_size is
     * stored as the entity's string value.
     */
    protected ContentValues toContentValues(CloudFile cloudFile) {

        ContentValues content = new ContentValues();
        content.put("file_id", cloudFile.fileId);
        content.put("file_path", cloudFile.filePath);
        content.put("file_name", cloudFile.fileName);
        content.put("file_type", cloudFile.fileType);
        content.put("file_size", cloudFile.fileSize);
        content.put("file_cpath", cloudFile.cloudPath);
        content.put("thumb_data", cloudFile.thumbData);
        content.put("file_desc", cloudFile.fileDesc);
        content.put("file_local", cloudFile.fileLocal);
        return content;
    }


    /**
     * Returns the first row whose file_id equals the argument, with no ordering, or whatever
     * findOneOrdered gives when none matches.
     */
    public CloudFile findByFileId(String fileId) {
        return (CloudFile) findOneOrdered("file_id=?",
                new String[] { fileId }, null);
    }

    /**
     * Column positions are looked up by name on every call, so the order of names in COLUMNS does
     * not affect this read. _id is read as an int, while all other columns, including file_size,
     * are read as strings.
     */
    public CloudFile readCloudFile(Cursor cursor) {
        CloudFile cloudFile = new CloudFile();
        cloudFile.id = cursor
                .getInt(cursor.getColumnIndex("_id"));
        cloudFile.fileId = cursor.getString(cursor.getColumnIndex("file_id"));
        cloudFile.filePath = cursor.getString(cursor
                .getColumnIndex("file_path"));
        cloudFile.fileName = cursor.getString(cursor
                .getColumnIndex("file_name"));
        cloudFile.fileType = cursor.getString(cursor
                .getColumnIndex("file_type"));
        cloudFile.fileSize = cursor.getString(cursor
                .getColumnIndex("file_size"));
        cloudFile.cloudPath = cursor.getString(cursor.getColumnIndex("file_cpath"));
        cloudFile.thumbData = cursor.getString(cursor
                .getColumnIndex("thumb_data"));
        cloudFile.fileDesc = cursor.getString(cursor
                .getColumnIndex("file_desc"));
        cloudFile.fileLocal = cursor.getString(cursor
                .getColumnIndex("file_local"));
        return cloudFile;
    }


    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }


    @Override
    protected String getTable() {
        return "cloud_file";
    }
}
