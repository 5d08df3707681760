/*
 * Per-account data access for shared-file records in the file table, converting FShareFile fields
 * to ContentValues and Cursor rows to FShareFile. getInstance caches one instance per account
 * imid. The BaseDao hooks getTable, getColumns, fromCursor and toValues let the inherited helpers
 * behind findByFileId and remove work with this type.
 */
package com.baidu.hi.file.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.file.fileshare.FShareFile;

/**
 * 文件共享信息数据库存取操作类
 * 
 */
public class FShareFileDao extends BaseDao {

    private static final String[] COLUMNS = new String[] { "md5", "bmd5", "file_id", "upload_id", "url", "msg_id" };

    private FShareFileDao(String imid) {
        super(imid);
    }

    /**
     * Double-checked lookup on the cache key imid + "_FileDBUtil". The unlocked read serves the
     * common case, and the second read inside the lock keeps two threads from each creating an
     * instance. When the account has no imid (null or empty), nothing is created and null is
     * returned. reportCall runs in both cases.
     */
    public static FShareFileDao getInstance() {
        FShareFileDao fileDBUtil = null;
        String dbFlag = AccountUtil.getInstance().getImidString();
        if (dbFlag != null && !dbFlag.isEmpty()) {
            String key = dbFlag + "_FileDBUtil";
            fileDBUtil = (FShareFileDao) utilsCache.get(key);
            if (fileDBUtil == null) {
                synchronized (FShareFileDao.class) {
                    fileDBUtil = (FShareFileDao) utilsCache.get(key);
                    if (fileDBUtil == null) {
                        fileDBUtil = new FShareFileDao(dbFlag);
                        utilsCache.put(key, fileDBUtil);
                    }
                }
            }
        }
        reportCall(fileDBUtil, dbFlag, "FileDBUtil");
        return fileDBUtil;
    }

    /**
     * fileKey is stored in the md5 column and downloadUrl in bmd5. readShareFile reads them back the
     * same way, so both methods must change together.
     */
    public ContentValues toContentValues(FShareFile f) {
        ContentValues values = new ContentValues();
        values.put("md5", f.fileKey);
        values.put("bmd5", f.downloadUrl);
        values.put("file_id", f.fileId);
        values.put("upload_id", f.uploadId);
        values.put("url", f.url);
        values.put("msg_id", f.msgId);
        return values;
    }

    /**
     * A null cursor gives null; otherwise each column is read from the current row, so the caller
     * must already have moved the cursor onto a row.
     */
    public FShareFile readShareFile(Cursor cursor) {
        FShareFile record = null;
        if (cursor != null) {
            record = new FShareFile();
            record.fileKey = cursor.getString(cursor.getColumnIndex("md5"));
            record.downloadUrl = cursor.getString(cursor.getColumnIndex("bmd5"));
            record.fileId = cursor.getString(cursor.getColumnIndex("file_id"));
            record.uploadId = cursor.getString(cursor.getColumnIndex("upload_id"));
            record.url = cursor.getString(cursor.getColumnIndex("url"));
            record.msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
        }
        return record;
    }
    
    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    public void remove(FShareFile file) {
        replaceOne(file);
    }

    /**
     * fileId is passed as a bound argument rather than spliced into the SQL text.
     */
    public FShareFile findByFileId(String fileId) {
        return (FShareFile) findOneWhere("file_id =? ", new String[] {fileId});
    }

    @Override
    protected String getTable() {
        return "file";
    }

    @Override
    public Object fromCursor(Cursor cursor) {
        return readShareFile(cursor);
    }

    @Override
    public ContentValues toValues(Object entity) {
        return toContentValues((FShareFile) entity);
    }

}
